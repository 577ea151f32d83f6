package com.music.reggada.one;

/**
 * The state of one track in the audio cache.
 */
public enum CacheStatus {
	NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR
}
