package com.music.reggada.one;

/**
 * The audio cache: each track, by its URI, with its file path, status, progress and downloaded
 * flag.
 */
public interface AudioCacheStore {
	void setListener(CacheListener listener);
	void updateItem(String filepath, int progress, CacheStatus status);
	boolean contains(String filepath);
	void setDownloaded(String filepath, boolean isDownloaded);
	String getFilePath(String filepath);
	String createFilePath(String filepath);
	boolean isCached(String filepath);
	String getTempPath(String filepath);
	String getCacheDirectory();
	CacheStatus getStatus(String filepath);
	void setFilePath(String file, String filepath);
	void setStatus(String file, CacheStatus status);
	void setProgress(String file, int progress);
	CacheItem getItem(String file);
}
