/*
 * Stores each track's CacheItem under its string key. Setters go through item(), which adds an
 * entry on first use. Getters go through getItem(), which returns a new empty item without storing
 * it, so reading never adds a track. Only setStatus tells the listener. The HashMap itself is what
 * travels in parcels and, through AudioCacheSaver and AudioCacheLoader, in files.
 */
package com.music.reggada.one;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;
import java.util.UUID;

/**
 * The audio cache as a map from each track's URI to its CacheItem. A setter adds a track the map
 * does not hold yet; reads of an unknown track give "", false, NONE or CacheItem.empty(). The
 * items travel in intents as a Parcelable and are stored in files as a serialized HashMap.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {

	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	/**
	 * Package-visible so AudioCacheSaver can serialize it; the constructor keeps the given map,
	 * not a copy.
	 */
	final HashMap<String, CacheItem> items;
	private CacheListener listener;

	public AudioCacheMap() {
		this(new HashMap<String, CacheItem>());
	}

	AudioCacheMap(HashMap<String, CacheItem> items) {
		this.items = items;
	}

	/**
	 * A first setProgress("u", 5) on an empty map stores a new item (path "", status NONE) and
	 * sets its progress, so contains("u") turns true.
	 */
	private CacheItem item(String file) {
		CacheItem item = items.get(file);
		if ( item == null) {
			item = new CacheItem();
			items.put(file, item);
		}
		return item;
	}

	@Override
	public void setListener(CacheListener listener) {
		this.listener = listener;
	}

	/**
	 * Progress goes in before the status, so the listener already sees the new progress.
	 */
	@Override
	public void updateItem(String file, int progress, CacheStatus status) {
		setProgress(file, progress);
		setStatus(file, status);
	}

	@Override
	public boolean contains(String file) {
		return items.containsKey(file);
	}

	@Override
	public void setDownloaded(String file, boolean isDownloaded) {
		item(file).downloaded = isDownloaded;
	}

	@Override
	public String getFilePath(String file) {
		return getItem(file).filePath;
	}

	/**
	 * Ignores the track and stores nothing: each call gives a new random name under the cache
	 * directory.
	 */
	@Override
	public String createFilePath(String file) {
		return new File(getCacheDirectory(), UUID.randomUUID().toString()).getPath();
	}

	@Override
	public boolean isCached(String file) {
		return getItem(file).downloaded;
	}

	/**
	 * An empty path stays empty; "/dir/abc" gives "/dir/abc.tmp".
	 */
	@Override
	public String getTempPath(String file) {
		String path = getFilePath(file);
		return path.length() == 0 ? "" : path + ".tmp";
	}

	@Override
	public String getCacheDirectory() {
		return new File(Environment.getExternalStorageDirectory(), "com.music.reggada.one/audio").getPath();
	}

	@Override
	public CacheStatus getStatus(String file) {
		return getItem(file).status;
	}

	@Override
	public void setFilePath(String file, String filepath) {
		item(file).filePath = filepath;
	}

	@Override
	public void setStatus(String file, CacheStatus status) {
		item(file).status = status;
		if ( listener != null) {
			listener.onStatusChange(file, status);
		}
	}

	@Override
	public void setProgress(String file, int progress) {
		item(file).progress = progress;
	}

	@Override
	public CacheItem getItem(String file) {
		CacheItem item = items.get(file);
		return item != null ? item : CacheItem.empty();
	}

	/* Parcelable */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Only the items are written, so a copy made by CREATOR has no listener until setListener is
	 * called on it.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeSerializable(items);
	}

	public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
		@SuppressWarnings("unchecked")
		@Override
		public AudioCacheMap createFromParcel(Parcel source) {
			return new AudioCacheMap((HashMap<String, CacheItem>) source.readSerializable());
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
