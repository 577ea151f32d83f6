package com.music.reggada.one;

/**
 * The listener of a map that a load brought in; its status changes reach the service as those of
 * the first map do.
 */
public class CacheLoadListener extends CacheMapListener {

	public CacheLoadListener(AudioCacheService.AudioCacheLoaderReceiver receiver) {
		super(receiver.service);
	}
}
