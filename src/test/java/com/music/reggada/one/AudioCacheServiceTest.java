/*
 * Runs AudioCacheService under Robolectric through ServiceHost. One test checks that starting it
 * registers one receiver each for the downloader's DOWNLOADED, the saver's SAVED and the loader's
 * LOADED broadcasts. The other binds to the service, uses the store methods on a track and checks
 * the values read back, the client listener's calls and the STATUS_CHANGE broadcasts.
 */
package com.music.reggada.one;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	private final ServiceHost host = new ServiceHost(AudioCacheService.BROADCAST_STATUS_CHANGE);

	private BroadcastReceiver receiverFor(String action) {
		// Asking for exactly one match means a receiver registered twice, or not at all, fails the
		// test.
		List<BroadcastReceiver> receivers = shadowOf(host.app).getReceiversForIntent(new Intent(action).addCategory(Intent.CATEGORY_DEFAULT));
		assertEquals(1, receivers.size());
		return receivers.get(0);
	}

	@Test
	public void startRegistersTheThreeReceivers() {
		host.startCache();
		assertTrue(receiverFor("com.music.reggada.one.FileDownloader.broadcast.DOWNLOADED") instanceof AudioCacheService.FileDownloaderReceiver);
		assertTrue(receiverFor("com.music.reggada.one.AudioCacheSaver.broadcast.SAVED") instanceof AudioCacheService.AudioCacheSaverReceiver);
		assertTrue(receiverFor("com.music.reggada.one.AudioCacheLoader.broadcast.LOADED") instanceof AudioCacheService.AudioCacheLoaderReceiver);
	}

	@Test
	public void boundClientSetsAndReadsTracksAndHearsStatusChanges() {
		AudioCacheService service = ((ServiceBinder) host.startCache().onBind(new Intent())).getService();
		List<String> heard = new ArrayList<>();
		service.setListener((file, status) -> heard.add(file + "=" + status));

		// The path must sit directly in the cache directory, and a second call for the same track
		// must give a different one.
		String path = service.createFilePath("u");
		assertEquals(service.getCacheDirectory(), new File(path).getParent());
		assertNotEquals(path, service.createFilePath("u"));
		service.setFilePath("u", path);
		service.setDownloaded("u", true);
		service.updateItem("u", 40, CacheStatus.DOWNLOADING);
		service.setStatus("u", CacheStatus.DOWNLOADED);
		// Two broadcasts are expected: the status set inside updateItem and the one from
		// setStatus; setting the path or the downloaded flag sends none.
		host.runUntil(() -> host.broadcasts.size() == 2);

		assertEquals(path, service.getFilePath("u"));
		assertTrue(service.contains("u") && service.isCached("u"));
		assertEquals(40, service.getItem("u").progress);
		assertEquals(CacheStatus.DOWNLOADED, service.getStatus("u"));
		assertEquals(List.of("u=DOWNLOADING", "u=DOWNLOADED"), heard);
		// Index 1 is the later change, DOWNLOADED.
		Intent change = host.broadcasts.get(1);
		assertEquals("u", change.getStringExtra(AudioCacheService.EXTRA_FILE));
		assertEquals("DOWNLOADED", change.getStringExtra(AudioCacheService.EXTRA_STATUS));

		// A track the cache does not hold reads as empty and is not added by reading.
		assertEquals("", service.getFilePath("x"));
		assertEquals(CacheStatus.NONE, service.getStatus("x"));
		assertFalse(service.isCached("x") || service.contains("x"));
		// Setting a status alone adds the track, but it is not cached until downloaded.
		service.setStatus("y", CacheStatus.QUEUED);
		assertTrue(service.contains("y"));
		assertFalse(service.isCached("y"));
	}
}
