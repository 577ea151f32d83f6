package com.music.reggada.one;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles AudioCacheLoader results. Only a result for service.loadingFileName is acted on, and any
 * of the three outcomes ends the load state.
 */
public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver {

	final AudioCacheService service;
	
	public AudioCacheService$AudioCacheLoaderReceiver(AudioCacheService service) {
		this.service = service;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.music.reggada.one.AudioCacheLoader.broadcast.LOADED".equals(action)) {
							
			String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
			if ( filename != null && filename.equals(service.loadingFileName)) {

				service.cacheFileName = filename;
				// The loaded map replaces the current cache. It becomes current only after the
				// load finishes, not when it is requested.
				service.cache = (AudioCacheMap)intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);
				if ( filename.equals(service.pendingFileName)) {
					service.pendingFileName = "";
				}
				// The new map has no listener until one is attached here.
				service.cache.setListener(new CacheLoadListener(this));
		
				// The loaded broadcast is sent before the load state is cleared.
				service.broadcastLoaded(filename);
				service.loading = false;
				service.loadingFileName = "";
			}
		}
	
		if ("com.music.reggada.one.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
	
			String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
			if ( filename != null && filename.equals(service.loadingFileName)) {
		
				service.broadcastCancelled(filename);
				service.loading = false;
				service.loadingFileName = "";
			}	
		}

		if ("com.music.reggada.one.AudioCacheLoader.broadcast.ERROR".equals(action)) {
	
			String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
			if ( filename != null && filename.equals(service.loadingFileName)) {
		
				service.broadcastError();
				service.loading = false;
				service.loadingFileName = "";
			}	
		}		
	}

	
}
