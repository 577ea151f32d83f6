/*
 * Serves fixed responses from a local HttpServer and drives downloads two ways. Some intents go
 * straight to FileDownloader with a source URI and a target path; ACTION_DOWNLOAD intents go to
 * AudioCacheService, which picks the path in its cache directory. Each test waits on broadcasts
 * recorded by ServiceHost. It then checks the files on disk, the broadcast extras, the order of
 * STATUS_CHANGE statuses and the request counter, which shows when no request was made.
 */
package com.music.reggada.one;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Downloads from a server on 127.0.0.1: FileDownloader on its own, and through AudioCacheService.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

	/**
	 * Prefix of FileDownloader's own broadcast actions; the suffixes used here are DOWNLOADING,
	 * PROGRESS, DOWNLOADED and ERROR.
	 */
	private static final String FD = "com.music.reggada.one.FileDownloader.broadcast.";
	private static final byte[] TRACK = "not really an mp3, but bytes all the same".getBytes(StandardCharsets.UTF_8);
	private static HttpServer server;
	/**
	 * Counts every request the server gets; a test reads it before and after to show a download
	 * was skipped.
	 */
	private static final AtomicInteger requests = new AtomicInteger();

	private final ServiceHost host = new ServiceHost(FD + "DOWNLOADING", FD + "PROGRESS", FD + "DOWNLOADED", FD + "ERROR",
			AudioCacheService.BROADCAST_DOWNLOADING, AudioCacheService.BROADCAST_DOWNLOADED, AudioCacheService.BROADCAST_ERROR,
			AudioCacheService.BROADCAST_ALREADY_IN_CACHE, AudioCacheService.BROADCAST_STATUS_CHANGE);

	@BeforeClass
	public static void serve() throws IOException {
		// Port 0 lets the system choose a free port, which url() reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			requests.incrementAndGet();
			String path = exchange.getRequestURI().getPath();
			try (OutputStream out = exchange.getResponseBody()) {
				if (path.equals("/missing")) {
					// 404 with length -1 sends no body; HttpUtils.openConnection turns it into an
					// IOException naming the code.
					exchange.sendResponseHeaders(404, -1);
				} else if (path.equals("/page")) {
					// hasUnacceptableContentType cuts the charset parameter off at ';', so the
					// type compared is "text/html".
					exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
					exchange.sendResponseHeaders(200, 4);
					out.write("<p/>".getBytes(StandardCharsets.UTF_8));
				} else if (path.equals("/slow.mp3")) {
					// Streams until the client goes away, ten seconds at most.
					exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
					// Length 0 means a chunked body of unknown length, so the download has to be
					// cancelled to end early.
					exchange.sendResponseHeaders(200, 0);
					for (int i = 0; i < 1000; i++) {
						out.write(new byte[1024]);
						out.flush();
						Thread.sleep(10);
					}
				} else {
					exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
					// A fixed length lets the PROGRESS broadcast report the total as TRACK.length.
					exchange.sendResponseHeaders(200, TRACK.length);
					out.write(TRACK);
				}
			} catch (IOException | InterruptedException e) {
				// The client stopped reading.
			}
		});
		server.start();
	}

	@AfterClass
	public static void stop() {
		server.stop(0);
	}

	private static String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/**
	 * Starts FileDownloader directly, bypassing the service.
	 */
	private Intent downloader(String from, String to) {
		return new Intent(host.app, FileDownloader.class)
				.putExtra(AudioCacheService.EXTRA_FROM_URI, from).putExtra(AudioCacheService.EXTRA_TO_PATH, to);
	}

	/**
	 * Goes through the service, which chooses the target path itself.
	 */
	private void download(String from, boolean overwrite) {
		host.start(host.cacheIntent(AudioCacheService.ACTION_DOWNLOAD)
				.putExtra(AudioCacheService.EXTRA_FROM_URI, from).putExtra(AudioCacheService.EXTRA_OVERWRITE, overwrite)
				.putExtra(AudioCacheService.EXTRA_AUTOPLAY, true));
	}

	/**
	 * STATUS_CHANGE statuses in the order they were broadcast.
	 */
	private List<String> statuses() {
		List<String> found = new ArrayList<>();
		for (Intent intent : host.broadcasts(AudioCacheService.BROADCAST_STATUS_CHANGE)) {
			found.add(intent.getStringExtra(AudioCacheService.EXTRA_STATUS));
		}
		return found;
	}

	@Test
	public void fileDownloaderSavesIntoAFolderUnderTheGuessedName() throws IOException {
		File folder = host.app.getCacheDir();
		// The target is a folder, so the file takes its name, track.mp3, from the end of the URL
		// path.
		host.start(downloader(url("/music/track.mp3"), folder.getPath()).putExtra(AudioCacheService.EXTRA_AUTOPLAY, true));
		host.runUntil(() -> !host.broadcasts(FD + "DOWNLOADED").isEmpty());

		File file = new File(folder, "track.mp3");
		assertArrayEquals(TRACK, Files.readAllBytes(file.toPath()));
		Intent progress = host.broadcasts(FD + "PROGRESS").get(0);
		// The total comes from the Content-Length the server sent.
		assertEquals(TRACK.length, progress.getLongExtra("com.music.reggada.one.extra.TOTAL_BYTES", 0));
		assertEquals(file.getPath(), host.broadcasts(FD + "DOWNLOADING").get(0).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		Intent done = host.broadcasts(FD + "DOWNLOADED").get(0);
		assertEquals(url("/music/track.mp3"), done.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
		assertEquals(file.getPath(), done.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		assertTrue(done.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
	}

	@Test
	public void fileDownloaderKeepsAnExistingFileWithoutOverwrite() throws IOException {
		File file = new File(host.app.getCacheDir(), "kept.mp3");
		Files.write(file.toPath(), new byte[] {1});
		int before = requests.get();
		// A file is already there and there is no overwrite: DOWNLOADED must still come, with the
		// file and the request count both unchanged.
		host.start(downloader(url("/kept.mp3"), file.getPath()).putExtra(AudioCacheService.EXTRA_OVERWRITE, false));
		host.runUntil(() -> !host.broadcasts(FD + "DOWNLOADED").isEmpty());
		assertArrayEquals(new byte[] {1}, Files.readAllBytes(file.toPath()));
		assertEquals(before, requests.get());
	}

	@Test
	public void fileDownloaderReportsErrors() {
		ArrayList<String> html = new ArrayList<>(List.of("text/html"));
		File page = new File(host.app.getCacheDir(), "page");
		// Three failures, whose errors the test expects in the order they are started: a type
		// listed as unacceptable, a 404, and an intent with no target path.
		host.start(downloader(url("/page"), page.getPath()).putStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES, html));
		File missing = new File(host.app.getCacheDir(), "missing");
		host.start(downloader(url("/missing"), missing.getPath()));
		host.start(new Intent(host.app, FileDownloader.class).putExtra(AudioCacheService.EXTRA_FROM_URI, url("/a.mp3")));
		host.runUntil(() -> host.broadcasts(FD + "ERROR").size() == 3);

		List<Intent> errors = host.broadcasts(FD + "ERROR");
		assertEquals("Unacceptable content-type.", errors.get(0).getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE));
		assertTrue(errors.get(1).getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).contains("404"));
		assertEquals(host.app.getString(R.string.error_invalid_parameters), errors.get(2).getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE));
		// Neither failed download may leave a file behind.
		assertFalse(page.exists() || missing.exists());
		assertTrue(host.broadcasts(FD + "DOWNLOADED").isEmpty());
	}

	@Test
	public void serviceDownloadsATrackOnceUnlessToldToOverwrite() throws IOException {
		AudioCacheService service = host.startCache();
		String from = url("/track.mp3");
		download(from, false);
		host.runUntil(() -> !host.broadcasts(AudioCacheService.BROADCAST_DOWNLOADED).isEmpty());

		String path = service.getFilePath(from);
		assertEquals(service.getCacheDirectory(), new File(path).getParent());
		assertArrayEquals(TRACK, Files.readAllBytes(new File(path).toPath()));
		assertTrue(service.isCached(from));
		// QUEUED, DOWNLOADING, DOWNLOADED is the whole status sequence of a first download.
		assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses());
		assertEquals(path, host.broadcasts(AudioCacheService.BROADCAST_DOWNLOADING).get(0).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		assertTrue(host.broadcasts(AudioCacheService.BROADCAST_DOWNLOADED).get(0).getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));

		int before = requests.get();
		// A second request without overwrite is answered from the cache: ALREADY_IN_CACHE, status
		// READY and no new request.
		download(from, false);
		host.runUntil(() -> !host.broadcasts(AudioCacheService.BROADCAST_ALREADY_IN_CACHE).isEmpty());
		assertEquals(CacheStatus.READY, service.getStatus(from));
		assertEquals(before, requests.get());

		// Overwriting downloads again into a new random path from createFilePath.
		download(from, true);
		host.runUntil(() -> host.broadcasts(AudioCacheService.BROADCAST_DOWNLOADED).size() == 2);
		assertNotEquals(path, service.getFilePath(from));
		assertArrayEquals(TRACK, Files.readAllBytes(new File(service.getFilePath(from)).toPath()));

		// An empty source is refused before any service is started.
		assertFalse(service.startDownload("", false, false));
		assertNull(shadowOf(host.app).peekNextStartedService());
	}

	@Test
	public void serviceRefusesAPageInsteadOfAudio() {
		AudioCacheService service = host.startCache();
		// No unacceptable types are given by the test, yet the page must be refused. The ERROR
		// broadcast names the track, and its status turns ERROR.
		download(url("/page"), false);
		host.runUntil(() -> !host.broadcasts(AudioCacheService.BROADCAST_ERROR).isEmpty());

		Intent error = host.broadcasts(AudioCacheService.BROADCAST_ERROR).get(0);
		assertEquals(url("/page"), error.getStringExtra(AudioCacheService.EXTRA_FILE));
		assertEquals("Unacceptable content-type.", error.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE));
		assertEquals(CacheStatus.ERROR, service.getStatus(url("/page")));
		assertFalse(service.isCached(url("/page")));
	}

	@Test
	public void cancelStopsARunningDownload() {
		AudioCacheService service = ((ServiceBinder) host.startCache().onBind(new Intent())).getService();
		String from = url("/slow.mp3");
		download(from, false);
		// Waits for the first PROGRESS so the transfer is under way and the partial file exists at
		// the track's path.
		host.runUntil(() -> !host.broadcasts(FD + "PROGRESS").isEmpty());
		File partial = new File(service.getFilePath(from));
		assertTrue(partial.exists());

		service.cancelDownload(from);
		// Cancelling must leave the track CANCELLED and the partial file gone; HttpUtils.download
		// deletes a file it did not finish once its listener is cancelled.
		host.runUntil(() -> service.getStatus(from) == CacheStatus.CANCELLED && !partial.exists());
		assertTrue(host.broadcasts(AudioCacheService.BROADCAST_DOWNLOADED).isEmpty());
	}
}
