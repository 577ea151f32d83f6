/*
 * Drives the service through start intents built by ServiceHost, each with an action and
 * EXTRA_FILENAME, and waits on the recorded broadcasts. A save followed by a load restores the
 * saved tracks and drops later ones, and a bad file gives ERROR and leaves the map alone.
 * switchCache saves the current file before loading the next, stopping saves, and a map survives a
 * Parcel round trip.
 */
package com.music.reggada.one;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Saving, loading and switching cache files through AudioCacheSaver and AudioCacheLoader.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheFileTest {

	/**
	 * The saver's own SAVED action is watched as well as the service's, since the stop test waits
	 * on the saver directly.
	 */
	private final ServiceHost host = new ServiceHost(AudioCacheService.BROADCAST_SAVED, AudioCacheService.BROADCAST_LOADED,
			AudioCacheService.BROADCAST_ERROR, AudioCacheService.BROADCAST_STATUS_CHANGE,
			"com.music.reggada.one.AudioCacheSaver.broadcast.SAVED");

	private AudioCacheService send(String action, String filename) {
		return host.start(host.cacheIntent(action)
				.putExtra(AudioCacheService.EXTRA_FILENAME, filename));
	}

	/**
	 * Leaves "u" with a path, the downloaded flag and DOWNLOADED, so isCached("u") is true.
	 */
	private void addTrack(AudioCacheService service) {
		service.setFilePath("u", "/music/u");
		service.setDownloaded("u", true);
		service.setStatus("u", CacheStatus.DOWNLOADED);
	}

	private String lastFilename(String action) {
		return host.broadcasts(action).get(host.broadcasts(action).size() - 1).getStringExtra(AudioCacheService.EXTRA_FILENAME);
	}

	@Test
	public void savedTracksComeBackOnLoad() {
		AudioCacheService service = send(AudioCacheService.ACTION_START, null);
		addTrack(service);
		// A null filename on save and an empty one on load both end up at
		// com.music.reggada.one_cache.dat, as the two filename checks show.
		send(AudioCacheService.ACTION_SAVE_CACHE, null);
		host.runUntil(() -> !host.broadcasts(AudioCacheService.BROADCAST_SAVED).isEmpty());
		assertEquals("com.music.reggada.one_cache.dat", lastFilename(AudioCacheService.BROADCAST_SAVED));
		assertTrue(host.app.getFileStreamPath("com.music.reggada.one_cache.dat").exists());

		// Changes made after the save, which the load must undo: "u" goes back to DOWNLOADED and
		// "v" is gone.
		service.setStatus("u", CacheStatus.ERROR);
		service.setStatus("v", CacheStatus.QUEUED);
		send(AudioCacheService.ACTION_LOAD_CACHE, "");
		host.runUntil(() -> !host.broadcasts(AudioCacheService.BROADCAST_LOADED).isEmpty());
		assertEquals("com.music.reggada.one_cache.dat", lastFilename(AudioCacheService.BROADCAST_LOADED));
		assertEquals("/music/u", service.getFilePath("u"));
		assertTrue(service.isCached("u"));
		assertEquals(CacheStatus.DOWNLOADED, service.getStatus("u"));
		assertFalse(service.contains("v"));

		// The loaded map still reports its status changes.
		int changes = host.broadcasts(AudioCacheService.BROADCAST_STATUS_CHANGE).size();
		service.setStatus("u", CacheStatus.READY);
		host.runUntil(() -> host.broadcasts(AudioCacheService.BROADCAST_STATUS_CHANGE).size() == changes + 1);
	}

	@Test
	public void aFileThatIsNoCacheGivesAnErrorAndKeepsTheCache() throws IOException {
		// These bytes lack the Java serialization header, so the ObjectInputStream in
		// AudioCacheLoader throws and it broadcasts ERROR instead of LOADED.
		try (FileOutputStream out = host.app.openFileOutput("bad.dat", 0)) {
			out.write("not a cache".getBytes());
		}
		AudioCacheService service = send(AudioCacheService.ACTION_START, null);
		addTrack(service);
		send(AudioCacheService.ACTION_LOAD_CACHE, "bad.dat");
		host.runUntil(() -> !host.broadcasts(AudioCacheService.BROADCAST_ERROR).isEmpty());
		assertTrue(host.broadcasts(AudioCacheService.BROADCAST_LOADED).isEmpty());
		// The track added before the failed load is still there, so the service kept its map.
		assertTrue(service.isCached("u"));
	}

	@Test
	public void switchCacheSavesTheCurrentFileAndLoadsTheOther() {
		AudioCacheService service = ((ServiceBinder) send(AudioCacheService.ACTION_START, null).onBind(new Intent())).getService();
		// a.dat does not exist yet, so it loads as an empty map.
		service.switchCache("a.dat");
		host.runUntil(() -> host.broadcasts(AudioCacheService.BROADCAST_LOADED).size() == 1);
		addTrack(service);

		service.switchCache("b.dat");
		host.runUntil(() -> host.broadcasts(AudioCacheService.BROADCAST_LOADED).size() == 2);
		// Switching to b.dat first saved the track to a.dat, then loaded the new, empty b.dat.
		assertEquals("a.dat", lastFilename(AudioCacheService.BROADCAST_SAVED));
		assertEquals("b.dat", lastFilename(AudioCacheService.BROADCAST_LOADED));
		assertFalse(service.contains("u"));

		service.switchCache("a.dat");
		host.runUntil(() -> host.broadcasts(AudioCacheService.BROADCAST_LOADED).size() == 3);
		assertEquals("b.dat", lastFilename(AudioCacheService.BROADCAST_SAVED));
		// Back on a.dat the saved track returns, after the empty map went to b.dat.
		assertTrue(service.isCached("u"));
	}

	@Test
	public void stoppingTheServiceSavesItsCache() {
		// Loading c.dat first makes it the file the stop will save to.
		send(AudioCacheService.ACTION_LOAD_CACHE, "c.dat");
		host.runUntil(() -> !host.broadcasts(AudioCacheService.BROADCAST_LOADED).isEmpty());
		addTrack(send(AudioCacheService.ACTION_START, null));
		host.stop(AudioCacheService.class);
		host.runUntil(() -> !host.broadcasts("com.music.reggada.one.AudioCacheSaver.broadcast.SAVED").isEmpty());

		AudioCacheService next = send(AudioCacheService.ACTION_LOAD_CACHE, "c.dat");
		host.runUntil(() -> host.broadcasts(AudioCacheService.BROADCAST_LOADED).size() == 2);
		assertTrue(next.isCached("u"));
	}

	@Test
	public void theMapTravelsWholeThroughAParcel() {
		AudioCacheMap map = new AudioCacheMap();
		map.updateItem("u", 30, CacheStatus.DOWNLOADING);
		Parcel parcel = Parcel.obtain();
		map.writeToParcel(parcel, 0);
		// Rewinds so CREATOR reads from the start of what was written.
		parcel.setDataPosition(0);
		AudioCacheMap copy = AudioCacheMap.CREATOR.createFromParcel(parcel);
		assertEquals(30, copy.getItem("u").progress);
		assertEquals(CacheStatus.DOWNLOADING, copy.getStatus("u"));
	}
}
