/*
 * Sends ACTION_DELETE start intents for a track set up as downloaded. A real file is removed, the
 * track stays with status READY and not cached, and one DELETED broadcast carries its URI and
 * path. A missing file, an unknown track or an empty URI send no broadcast at all.
 */
package com.music.reggada.one;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class DeleteTest {

	private final ServiceHost host = new ServiceHost(AudioCacheService.BROADCAST_DELETED, AudioCacheService.BROADCAST_ERROR);

	private AudioCacheService cached(String from, File file) {
		AudioCacheService service = host.startCache();
		service.setFilePath(from, file.getPath());
		service.setDownloaded(from, true);
		service.setStatus(from, CacheStatus.DOWNLOADED);
		return service;
	}

	private void delete(String from) {
		host.start(host.cacheIntent(AudioCacheService.ACTION_DELETE)
				.putExtra(AudioCacheService.EXTRA_FROM_URI, from));
	}

	@Test
	public void deleteRemovesTheFileAndKeepsTheTrack() throws IOException {
		// A real file in the app's cache directory, so the delete can succeed.
		File file = new File(host.app.getCacheDir(), "track");
		assertTrue(file.createNewFile());
		AudioCacheService service = cached("u", file);
		delete("u");
		host.runUntil(() -> !host.broadcasts(AudioCacheService.BROADCAST_DELETED).isEmpty());

		Intent deleted = host.broadcasts.get(0);
		assertEquals("u", deleted.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
		assertEquals(file.getPath(), deleted.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		assertFalse(file.exists() || service.isCached("u"));
		assertEquals(CacheStatus.READY, service.getStatus("u"));
	}

	@Test
	public void deleteOfAMissingFileOrUnknownTrackSendsNothing() {
		// "gone" is never created; the track is still expected to end up not cached and READY.
		AudioCacheService service = cached("u", new File(host.app.getCacheDir(), "gone"));
		delete("u");
		delete("unknown");
		delete("");
		host.runUntil(() -> true);

		assertTrue(host.broadcasts.isEmpty());
		// The unknown track must not be added by the delete.
		assertFalse(service.isCached("u") || service.contains("unknown"));
		assertEquals(CacheStatus.READY, service.getStatus("u"));
	}
}
