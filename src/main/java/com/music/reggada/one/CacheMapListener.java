package com.music.reggada.one;

/**
 * Hands each status change of the service's map on as a STATUS_CHANGE broadcast and to the
 * listener a client gave the service.
 */
public class CacheMapListener implements CacheListener {

	final AudioCacheService service;

	public CacheMapListener(AudioCacheService service) {
		this.service = service;
	}

	@Override
	public void onStatusChange(String file, CacheStatus status) {
		service.broadcastStatusChange(file, status);
		if ( service.listener != null) {
			service.listener.onStatusChange(file, status);
		}
	}
}
