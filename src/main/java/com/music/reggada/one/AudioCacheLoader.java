package com.music.reggada.one;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.HashMap;

/**
 * Reads the app's private file EXTRA_FILENAME into an AudioCacheMap and broadcasts LOADED with
 * EXTRA_FILENAME and EXTRA_AUDIO_CACHE. A file that does not exist yet loads as an empty map; one
 * that is not a cache gives ERROR with EXTRA_FILENAME.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		Intent i = new Intent();
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		try {
			AudioCacheMap cache = new AudioCacheMap();
			if ( getFileStreamPath(filename).exists()) {
				try (ObjectInputStream in = new ObjectInputStream(openFileInput(filename))) {
					cache = new AudioCacheMap((HashMap<String, CacheItem>) in.readObject());
				}
			}
			i.setAction("com.music.reggada.one.AudioCacheLoader.broadcast.LOADED");
			i.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, cache);
		} catch (IOException | ClassNotFoundException | RuntimeException e) {
			e.printStackTrace();
			i.setAction("com.music.reggada.one.AudioCacheLoader.broadcast.ERROR");
		}
		sendBroadcast(i);
	}
}
