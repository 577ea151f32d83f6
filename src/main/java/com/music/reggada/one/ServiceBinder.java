package com.music.reggada.one;

import android.os.Binder;

/**
 * Given to clients that bind to AudioCacheService.
 */
public class ServiceBinder extends Binder {

	private final AudioCacheService service;

	public ServiceBinder(AudioCacheService service) {
		this.service = service;
	}

	public AudioCacheService getService() {
		return service;
	}
}
