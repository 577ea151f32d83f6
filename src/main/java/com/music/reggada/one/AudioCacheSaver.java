/*
 * Serializes the items of the cache map in the intent to a private app file, replacing what it
 * held. Only after the stream is closed does it broadcast SAVED, or ERROR, with the filename;
 * AudioCacheLoader reads such files back.
 */
package com.music.reggada.one;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the AudioCacheMap in EXTRA_AUDIO_CACHE to the app's private file EXTRA_FILENAME, then
 * broadcasts SAVED, or ERROR when it fails, with EXTRA_FILENAME.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		// With no cache extra this is null, and cache.items throws a NullPointerException that is
		// caught below, giving ERROR.
		AudioCacheMap cache = intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);
		String action = "com.music.reggada.one.AudioCacheSaver.broadcast.SAVED";
		try (ObjectOutputStream out = new ObjectOutputStream(openFileOutput(filename, MODE_PRIVATE))) {
			out.writeObject(cache.items);
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			action = "com.music.reggada.one.AudioCacheSaver.broadcast.ERROR";
		}
		Intent i = new Intent();
		i.setAction(action);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		sendBroadcast(i);
	}
}
