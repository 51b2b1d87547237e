/*
 * Downloads one URL per queued intent into a file on the worker thread, and reports each stage as
 * a local broadcast that carries the caller's extras back. onHandleIntent reads the extras and
 * calls downloadToFile, which resolves the target file, holds a Wi-Fi lock and runs HttpDownloader
 * with a ProgressListener; onHandleIntent then sends the finished, cancelled or error broadcast. A
 * cancel intent is handled in onStartCommand on the main thread, where it sets the volatile
 * cancelled flags on the service and the current listener. onCreate must run before any broadcast,
 * since every broadcast goes through broadcastManager.
 */
package com.mivorio.dev663676.app797303;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * Uri and timestamp of the running download are written by the worker thread and read by
     * onStartCommand to match cancel requests, so they are volatile.
     */
    private volatile String downloadUri;
    private volatile long timestamp;
    /**
     * Set by a matching cancel or by onDestroy, and never reset within this instance.
     */
    private volatile boolean cancelled;

    /**
     * Replaced for each download; onStartCommand and onDestroy set its flag directly.
     */
    ProgressListener progressListener;

    LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the target file on success, or at once when it exists and overwrite is false.
     * Returns null when from or to is null, or after an IOException, which it reports as an error
     * broadcast. An IllegalArgumentException thrown for an unguessable name reaches the caller.
     */
    private File downloadToFile(String from, String to, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {

        if (from == null || to == null) return null;

        File f = new File(to);
        // When to names a directory, the file name is guessed from the URL; for example,
        // "/sdcard/Download" with a URL ending in "/a.pdf" gives "/sdcard/Download/a.pdf".
        if (f.isDirectory()) {
            // Try to determine a filename
            String filename = URLUtil.guessFileName(from, null, null);
            if (filename != null) {
                f = new File(f, filename);
            } else {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
        }

        // No DOWNLOADING broadcast is sent in this case, so callers see only the completion
        // broadcast from onHandleIntent.
        if (!overwrite && f.exists()) {
            // File exists and overwrite is not set, just return it
            return f;
        }

        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // A full Wi-Fi lock keeps the radio up during the transfer. Because it is not
        // reference-counted, the single release in finally frees it.
        WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try {
            if (wifiLock != null) {
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            String path = f.getAbsolutePath();
            // Broadcast download starting to any observers
            Intent startIntent = new Intent();
            startIntent.setAction(BROADCAST_DOWNLOADING);
            startIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The caller's extras are copied first, so the from and to extras written below
            // override any keys of the same name.
            if (intent != null) {
                startIntent.putExtras(intent.getExtras());
            }
            startIntent.putExtra(EXTRA_FROM_URI, from);
            startIntent.putExtra(EXTRA_TO_PATH, path);
            broadcastManager.sendBroadcast(startIntent);

            // The listener is stored in a field before the transfer, so a cancel that arrives
            // mid-download can set its flag. The copied intent supplies the extras for progress
            // broadcasts.
            progressListener = new ProgressListener(from, new Intent(intent));

            // Do the actual download
            HttpDownloader.download(from, f, acceptHeader, unacceptableMimeTypes, progressListener);

            // If the download returns without throwing, f comes back even after a cancel;
            // onHandleIntent checks cancelled before it reports completion.
            return f;
        } catch (IOException e) {
            // The IOException becomes an ERROR broadcast and a null result.
            e.printStackTrace();
            broadcastError(from, e.getMessage(), intent);
        } finally {
            // The isHeld check skips release when the acquire above failed.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        return null;
    }

    /**
     * Turns HttpDownloader callbacks into PROGRESS broadcasts for one download. Its own flag stops
     * the broadcasts and is returned from onProgress, while isCancelled reads the service's flag.
     */
    final class ProgressListener implements HttpDownloader.ProgressCallback {
        /**
         * Written from the main thread by onStartCommand and onDestroy.
         */
        volatile boolean cancelled;
        private String uri;
        /**
         * Zero until onContentLength reports a size.
         */
        private long totalBytes;
        private Intent originalIntent;

        ProgressListener(String uri, Intent intent) {
            this.uri = uri;
            originalIntent = intent;
        }

        // Report progress every 5% of the total, but at least every 2 MB
        @Override
        public final int getProgressStep() {
            // For example, a 100 MB total gives 5 MB steps, while 10 MB gives 512 KB, so the 2 MB
            // floor wins. Before onContentLength runs, totalBytes is 0 and the step is 2 MB.
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final boolean onProgress(long bytes) {
            if (!cancelled) {
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PROGRESS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) {
                    intent.putExtras(originalIntent.getExtras());
                }
                intent.putExtra(EXTRA_FROM_URI, uri);
                intent.putExtra(EXTRA_PROGRESS_BYTES, bytes);
                intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);

                broadcastManager.sendBroadcast(intent);
            }
            return cancelled;
        }

        /** The service's flag, which a cancel sets even before this listener exists. */
        @Override
        public final boolean isCancelled() {
            return FileDownloader.this.cancelled;
        }

        @Override
        public final void onContentLength(long total) {
            totalBytes = total;
        }
    }

    /**
     * Sends CANCELLED with the caller's extras and the uri. Both onStartCommand and onHandleIntent
     * call it.
     */
    private void broadcastCancelled(String downloadUri, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, downloadUri);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The message may be null when the exception had none.
     */
    private void broadcastError(String downloadUri, String errorMessage, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, downloadUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);

        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before any intent is handled, because every broadcast uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Both flags are set, so a download still running on the worker thread sees the stop
        // through isCancelled or through the return value of onProgress.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // downloadUri and timestamp go into the volatile fields so that onStartCommand can match
        // cancel requests against the running download.
        final String downloadUri = intent.getStringExtra(EXTRA_FROM_URI);
        this.downloadUri = downloadUri;
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        final String to = intent.getStringExtra(EXTRA_TO_PATH);
        final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // overwrite is true when the extra is missing.
        final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (downloadUri != null && to != null) {
            File file = downloadToFile(downloadUri, to, acceptHeader, unacceptableMimeTypes, overwrite, intent);

            // A cancel takes precedence over a result: even when a file came back, only CANCELLED
            // is sent.
            if (cancelled) {
                broadcastCancelled(downloadUri, intent);
                return;
            }

            // A null file means an error broadcast was already sent, so nothing more is sent here.
            if (file != null) {
                Intent completeIntent = new Intent();
                completeIntent.setAction(BROADCAST_DOWNLOADED);
                completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    completeIntent.putExtras(intent.getExtras());
                }
                completeIntent.putExtra(EXTRA_FROM_URI, downloadUri);
                completeIntent.putExtra(EXTRA_TO_PATH, file.getAbsolutePath());

                broadcastManager.sendBroadcast(completeIntent);
            }
            return;
        }

        // Reached when either the uri or the target path is missing.
        broadcastError(downloadUri, getString(R.string.error_invalid_parameters), intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals(ACTION_CANCEL)) {
                    final String downloadUri = intent.getStringExtra(EXTRA_FROM_URI);
                    final long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                    boolean good = true;
                    // A cancel stamped earlier than the current download targets an older request
                    // and is ignored, and a 0 on either side turns the check off. For example, a
                    // cancel at 100 against a current 200 is skipped, while a cancel at 200 or 0
                    // is honoured.
                    if (timestamp != 0 && this.timestamp != 0 && timestamp < this.timestamp) {
                        // cancel timestamp older than current, skip
                        good = false;
                    }
                    // A cancel with no uri stops whatever is running. Otherwise the uri must be
                    // non-empty and equal the current one, so "" never cancels.
                    if (downloadUri == null || (downloadUri.length() > 0 && downloadUri.equals(this.downloadUri) && good)) {
                        cancelled = true;
                        if (progressListener != null) {
                            progressListener.cancelled = true;
                        }
                        broadcastCancelled(this.downloadUri, intent);
                        // Stopping the service leads to onDestroy, which sets the flags again.
                        stopSelf();
                    }
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Action names of the local broadcasts, each sent with CATEGORY_DEFAULT.
     */
    public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev663676.app797303.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_PROGRESS = "com.mivorio.dev663676.app797303.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev663676.app797303.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev663676.app797303.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev663676.app797303.FileDownloader.broadcast.ERROR";
    /**
     * Action of a cancel request; onStartCommand picks it out.
     */
    public static final String ACTION_CANCEL = "com.mivorio.dev663676.app797303.FileDownloader.action.CANCEL";
    /**
     * Extra keys. The caller's own extras are copied into broadcasts alongside these keys.
     */
    public static final String EXTRA_FROM_URI = "com.mivorio.dev663676.app797303.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.mivorio.dev663676.app797303.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev663676.app797303.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev663676.app797303.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev663676.app797303.extra.OVERWRITE";
    public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev663676.app797303.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev663676.app797303.extra.TOTAL_BYTES";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev663676.app797303.extra.ERROR_MESSAGE";
    /**
     * Used only to discard cancels older than the current download, with 0 meaning unset.
     */
    public static final String EXTRA_TIMESTAMP = "com.mivorio.dev663676.app797303.extra.TIMESTAMP";
}
