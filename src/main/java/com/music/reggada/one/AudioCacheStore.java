package com.music.reggada.one;

/**
 * The audio cache: each track, by its URI, with its file path, status, progress and downloaded
 * flag.
 */
public interface AudioCacheStore {
	void setListener(CacheListener listener);
	void updateItem(String file, int progress, CacheStatus status);
	boolean contains(String file);
	void setDownloaded(String file, boolean isDownloaded);
	String getFilePath(String file);
	String createFilePath(String file);
	boolean isCached(String file);
	String getTempPath(String file);
	String getCacheDirectory();
	CacheStatus getStatus(String file);
	void setFilePath(String file, String filepath);
	void setStatus(String file, CacheStatus status);
	void setProgress(String file, int progress);
	CacheItem getItem(String file);
}
