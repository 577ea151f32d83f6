package com.music.reggada.one;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Acts as an {@link IntentService}. Initiate an asynchronous download by
 * calling {@link android.content.Context#startService(Intent)}.
 * <p>
 * If desired, include the following extras in the intent:
 * <ul>
 * <li><code>com.music.reggada.one.extra.ACCEPT_HEADER</code>: The <code>Accept</code>
 * header to supply, if any.</li>
 * <li><code>com.music.reggada.one.extra.UNACCEPTABLE_MIME_TYPES</code>: A
 * <code>String ArrayList</code> of mime types that should not be downloaded.</li>
 * <li><code>com.music.reggada.one.extra.OVERWRITE</code>: A <code>boolean</code>
 * indicating whether an existing file can be overwritten. If this value is not
 * passed in, it defaults to <code>true</code>.</li>
 * </ul>
 */
public class FileDownloader extends IntentService {
    /**
     * Written on the main thread by onStartCommand and onDestroy and read on the IntentService
     * worker thread, hence volatile. Nothing resets it, so once set, every later intent handled by
     * this instance reports cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Holds the uri of the intent being handled so that a CANCEL intent arriving on the main
     * thread can be matched against it.
     */
    private volatile String sourceUri;
    volatile ProgressListener currentTask;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Downloads the file at the specified uri to the given path, holding a
     * wifi lock while the download runs.
     *
     * @param sourceUri the url of the file to download.
     * @param destinationPath the path of the file to download to. If this
     *            is an existing directory, the filename determined from the
     *            uri will be used. An exception will be thrown if the
     *            filename cannot be determined in such cases.
     * @param acceptHeader value to supply for the <code>Accept</code> header,
     *            or <code>null</code>.
     * @param unacceptableMimeTypes a collection of mime types that should
     *            make the download fail if the server returns one.
     * @param allowOverwrite whether the file can be overwritten if it already
     *            exists.
     * @return the downloaded file, or <code>null</code> if a file could not be
     *         downloaded.
     * @throws IllegalArgumentException if a filename could not be determined
     *             from the source Uri.
     */
   private File downloadFile(String sourceUri, String destinationPath, String acceptHeader, Collection unacceptableMimeTypes, boolean allowOverwrite) {
        // abandon if no url or path
        if (sourceUri == null || destinationPath == null) {
            return null;
        }

        File destinationFile = new File(destinationPath);
        // A directory destination takes the name guessed from the uri, e.g. a uri ending in
        // "/track.mp3" saves to "<dir>/track.mp3".
        if (destinationFile.isDirectory()) {
            // use guessed filename
            String filename = URLUtil.guessFileName(sourceUri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            destinationFile = new File(destinationFile, filename);
        }

        // abandon if the caller doesn't want us to overwrite an existing file
        // and we already have one
        if (!allowOverwrite && destinationFile.exists()) {
            // The existing file is returned without any request, so the caller treats it as a
            // finished download.
            return destinationFile;
        }
   WifiManager wifi = (WifiManager)getSystemService(Context.WIFI_SERVICE);
   WifiManager.WifiLock wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL, "AppKit-FileDownloader");
   try {
        if (wifiLock != null) {
        // With reference counting off, the single release in the finally block frees the lock
        // however many times it was acquired.
        wifiLock.setReferenceCounted(false);
        try
        {
          wifiLock.acquire();
        }
        catch (UnsupportedOperationException e)
        {
          // A failed acquire is only logged, so the download goes ahead without the lock.
          e.printStackTrace();
        }
        }
        // Tell the UI that we're downloading the file, then download it.
        String filename = destinationFile.getAbsolutePath();
        broadcastDownloading(sourceUri, filename);

        // A new listener for each download, so a cancel reaches only the transfer that is running
        // now.
        currentTask = new ProgressListener(this, sourceUri);
        try {
            HttpURLConnection conn = HttpUtils.openConnection(sourceUri, acceptHeader, null, 30 * 1000, 60 * 1000);
            if (conn != null) {
                if (unacceptableMimeTypes != null && HttpUtils.hasUnacceptableContentType(conn, unacceptableMimeTypes)) {
                    // Thrown as an IOException so that it takes the same path as a network
                    // failure: an ERROR broadcast and a null result.
                    throw new FileNotFoundException("Unacceptable content-type.");
                }

                HttpUtils.download(conn, destinationFile, currentTask);
            }
            return destinationFile;
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(sourceUri, e.getMessage());
            return null;
        }
    } finally {
      if (wifiLock != null)
      {
        // Release only when held, so an acquire that failed above does not lead to releasing a
        // lock that was never taken.
        if (wifiLock.isHeld()) {
          wifiLock.release();
        }
      }
    }
  }

    private void broadcastDownloading(String sourceUri, String path) {
        Intent i = new Intent();
        i.setAction("com.music.reggada.one.FileDownloader.broadcast.DOWNLOADING");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.music.reggada.one.extra.FROM_URI", sourceUri);
        i.putExtra("com.music.reggada.one.extra.TO_PATH", path);
        sendBroadcast(i);
    }

    private void broadcastCancelled(String sourceUri) {
        Intent i = new Intent();
        i.setAction("com.music.reggada.one.FileDownloader.broadcast.CANCELLED");
        i.putExtra("com.music.reggada.one.extra.FROM_URI", sourceUri);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(i);
    }

    private void broadcastError(String sourceUri, String errorMessage) {
        Intent i = new Intent();
        i.setAction("com.music.reggada.one.FileDownloader.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.music.reggada.one.extra.FROM_URI", sourceUri);
        i.putExtra("com.music.reggada.one.extra.ERROR_MESSAGE", errorMessage);
        sendBroadcast(i);
    }
 /**
  * Receivers tell downloads apart by FROM_URI.
  */
 final void broadcastProgress(String sourceUri, long progress, long total) {
        Intent i = new Intent();
        i.setAction("com.music.reggada.one.FileDownloader.broadcast.PROGRESS");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.music.reggada.one.extra.FROM_URI", sourceUri);
        i.putExtra("com.music.reggada.one.extra.PROGRESS_BYTES", progress);
        i.putExtra("com.music.reggada.one.extra.TOTAL_BYTES", total);
        sendBroadcast(i);
    }

    @Override
    public void onDestroy() {
        // flag cancellation so a running download stops.
        this.cancelled = true;
        if (currentTask != null) {
            // Sets the flag on the listener as well, so the running download also sees the cancel.
            currentTask.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ("com.music.reggada.one.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        sourceUri = intent.getStringExtra("com.music.reggada.one.extra.FROM_URI");
        String destinationPath = intent.getStringExtra("com.music.reggada.one.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.music.reggada.one.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.music.reggada.one.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwriting is allowed unless the caller passes false.
        boolean overwrite = intent.getBooleanExtra("com.music.reggada.one.extra.OVERWRITE", true);

        if (sourceUri == null || destinationPath == null) {
            broadcastError(sourceUri, getString(R.string.error_invalid_parameters));
            return;
        }

        File f = downloadFile(sourceUri, destinationPath, acceptHeader, unacceptableMimeTypes, overwrite);
        // Checked after the download returns, so a cancel sends CANCELLED instead of DOWNLOADED
        // even when a file came back. When the result is null and nothing was cancelled, the ERROR
        // broadcast has already gone out.
        if (cancelled) {
            broadcastCancelled(sourceUri);
        } else if (f != null) {
            boolean autoPlay = intent.getBooleanExtra("com.music.reggada.one.extra.AUTOPLAY", false);
            String path = f.getAbsolutePath();
            Intent i = new Intent();
            i.setAction("com.music.reggada.one.FileDownloader.broadcast.DOWNLOADED");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra("com.music.reggada.one.extra.FROM_URI", sourceUri);
            i.putExtra("com.music.reggada.one.extra.TO_PATH", path);
            // AUTOPLAY (default false) is not used here. It is handed back to receivers unchanged.
            i.putExtra("com.music.reggada.one.extra.AUTOPLAY", autoPlay);
            sendBroadcast(i);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.music.reggada.one.FileDownloader.action.CANCEL")) {
                // set cancel flag if no uri is specified or the uri specified matches ours.
                String uri = intent.getStringExtra("com.music.reggada.one.extra.FROM_URI");
                // && binds tighter than ||, so a missing uri cancels whatever is running, an empty
                // uri cancels nothing, and any other uri cancels only on an exact match.
                if (uri == null || uri.length() > 0 && uri.equals(sourceUri)) {
                    this.cancelled = true;
                    if (currentTask != null) {
                        currentTask.cancelled = true;
                    }
                    // stop the service.
                    stopSelf();
                }
            }
        }
        // The CANCEL intent is still passed on to the superclass, as every other intent is, so that
        // the service stops once its queue is done; onHandleIntent skips it.
        return super.onStartCommand(intent, flags, startId);
    }
}
