package com.music.reggada.one;

import java.io.Serializable;

/**
 * One track of the audio cache: its file, status, progress and whether the file is downloaded.
 */
public class CacheItem implements Serializable {

	private static final long serialVersionUID = 1L;

	public String filePath = "";
	public CacheStatus status = CacheStatus.NONE;
	public int progress;
	public boolean downloaded;

	/**
	 * The item for a track the cache does not hold.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
