package com.music.reggada.one;

/**
 * Told by the cache each time a track's status is set.
 */
public interface CacheListener {
	void onStatusChange(String file, CacheStatus status);
}
