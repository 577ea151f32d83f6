package com.music.reggada.one;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Turns FileDownloader broadcasts into cache statuses and this service's own broadcasts. URIs that
 * are null, empty or not in the cache are ignored.
 */
public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver {

	final AudioCacheService service;
	
	public AudioCacheService$FileDownloaderReceiver(AudioCacheService service) {
		this.service = service;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		String action = intent.getAction();
		
		// The actions are distinct, so only one branch runs even though the first test is not part
		// of the else-if chain.
		if ("com.music.reggada.one.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
			String from = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
			if ( from != null && from.length() > 0 && service.cache.contains(from)) {
				String to = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
				service.cache.setStatus(from, CacheStatus.DOWNLOADING);
				service.broadcastDownloading(from,to);
			}
		}
		if ("com.music.reggada.one.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
			String from = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
			if ( from != null && from.length() > 0 && service.cache.contains(from)) {
				String to = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
				// The downloaded flag is set before the status changes to DOWNLOADED.
				service.cache.setDownloaded(from, true);
				service.cache.setStatus(from, CacheStatus.DOWNLOADED);
				boolean autoplay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
				service.broadcastDownloaded(from,to, autoplay);
			}
		} else if ("com.music.reggada.one.FileDownloader.broadcast.CANCELLED".equals(action)) {
			String from = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
			if ( from != null && from.length() > 0 && service.cache.contains(from)) {
				// A cancelled download only updates the status, and no broadcast is sent.
				service.cache.setStatus(from, CacheStatus.CANCELLED); 
			}
		} else if ("com.music.reggada.one.FileDownloader.broadcast.ERROR".equals(action)) {
			String from = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
			if ( from != null && from.length() > 0 && service.cache.contains(from)) {
				service.cache.setStatus(from, CacheStatus.ERROR);
				String error = intent.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE);
				if ( error != null && error.length() > 0) {
					service.broadcastError(from, error);
				} else {
					// Without a message, the generic error broadcast is sent with an empty file.
					service.broadcastError();
				}
			}
		}
		
	}
	

	
}
