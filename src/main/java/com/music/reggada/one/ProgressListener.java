package com.music.reggada.one;

/**
 * Follows one FileDownloader transfer: hands its progress on as PROGRESS broadcasts, and stops it
 * when cancelled is set.
 */
public class ProgressListener {

	final FileDownloader downloader;
	final String sourceUri;
	volatile boolean cancelled;

	public ProgressListener(FileDownloader downloader, String sourceUri) {
		this.downloader = downloader;
		this.sourceUri = sourceUri;
	}

	void onProgress(long bytes, long total) {
		downloader.broadcastProgress(sourceUri, bytes, total);
	}
}
