package com.music.reggada.one;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles AudioCacheSaver results for service.savingFileName. Saved, cancelled and error all end
 * the save and start any pending load, so a switch goes ahead even when the save fails.
 */
public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver {
	
	final AudioCacheService service;
	
	public AudioCacheService$AudioCacheSaverReceiver(AudioCacheService service) {
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.music.reggada.one.AudioCacheSaver.broadcast.SAVED".equals(action)) {
	
			String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
			if ( filename != null && filename.equals(service.savingFileName)) {
		
				service.broadcastSaved(filename);
				// The save state is cleared before the pending load starts.
				service.saving = false;
				service.savingFileName = "";
				if ( service.pendingFileName != null && service.pendingFileName.length() > 0) {
					service.loadCache(service.pendingFileName);
					service.pendingFileName = ""; //set in loadcache
				}
			}
		}
	
		if ("com.music.reggada.one.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
	
			String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
			if ( filename != null && filename.equals(service.savingFileName)) {
		
				service.broadcastCancelled(filename);
				service.saving = false;
				service.savingFileName = "";
				if ( service.pendingFileName != null && service.pendingFileName.length() > 0) {
					service.loadCache(service.pendingFileName);
					service.pendingFileName = ""; //set in loadcache
				}
			}	
		}

		if ("com.music.reggada.one.AudioCacheSaver.broadcast.ERROR".equals(action)) {
	
			String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
			if ( filename != null && filename.equals(service.savingFileName)) {
		
				service.broadcastError();
				service.saving = false;
				service.savingFileName = "";
				if ( service.pendingFileName != null && service.pendingFileName.length() > 0) {
					service.loadCache(service.pendingFileName);
					service.pendingFileName = ""; //set in loadcache
				}
			}	
		}		
	}
	
}
