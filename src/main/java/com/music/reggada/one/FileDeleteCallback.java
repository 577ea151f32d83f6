/*
 * Ends a FileDeleteTask deletion. On success the track stays in the map as not downloaded and
 * READY, and its URI and path are broadcast; on failure a file error is broadcast.
 */
package com.music.reggada.one;

/**
 * Told by FileDeleteTask whether a cached track's file was deleted.
 */
public class FileDeleteCallback {

	final AudioCacheService service;
	final String from;
	final String path;

	public FileDeleteCallback(AudioCacheService service, String from, String path) {
		this.service = service;
		this.from = from;
		this.path = path;
	}

	void onDeleted(boolean deleted) {
		if ( deleted) {
			service.setDownloaded(from, false);
			service.setStatus(from, CacheStatus.READY);
			service.broadcastDeleted(from, path);
		} else {
			service.broadcastFileError(from);
		}
	}
}
