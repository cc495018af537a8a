package com.syreno.diamondplatnumz.tetema.letra.musica.newmp3;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Downloads URLs into local files for AudioCacheService, one at a time on a worker thread. A
 * request without an action downloads FROM_URI to TO_PATH through a ".part" file that is renamed
 * when complete. The CANCEL action acts at once on the main thread: it drops queued requests for
 * FROM_URI and stops the running one. Every download request gets exactly one final reply,
 * DOWNLOADED, CANCELLED or ERROR, and all replies carry the request's extras. The service stops
 * itself when no request is left.
 */
public class FileDownloader extends Service {

    private static final String PREFIX = "com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.";
    private static final String EXTRA = PREFIX + "extra.";
    private static final int TIMEOUT_MILLIS = 30000;
    /**
     * Minimum time between PROGRESS replies, since each one updates a notification. The first
     * bytes received are reported at once.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Requests queued or running. Used on the main thread only.
     */
    private final ArrayList<Download> downloads = new ArrayList<>();
    private ThreadPoolExecutor executor;
    private LocalBroadcastManager broadcastManager;
    private int lastStartId;

    private final class Download implements Runnable {
        final Intent request;
        final String fromUri;
        final long timestamp;
        volatile boolean cancelled;

        Download(Intent request) {
            this.request = request;
            fromUri = request.getStringExtra(EXTRA + "FROM_URI");
            timestamp = request.getLongExtra(EXTRA + "TIMESTAMP", 0);
        }

        @Override
        public void run() {
            download(this);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Posted because downloads is used only on the main thread. The service stops
                    // once the last request is done.
                    downloads.remove(Download.this);
                    stopIfIdle();
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // One core thread and an unbounded queue: downloads run one after another in request
        // order, and executor.remove can take a queued one back out.
        executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        executor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // stopSelf(startId) is ignored once a newer start has arrived. Keeping the newest id stops
        // the service from being stopped under a fresh request.
        lastStartId = startId;
        if ((PREFIX + "FileDownloader.action.CANCEL").equals(intent.getAction())) {
            // Without TIMESTAMP every request for the URI is cancelled, since no timestamp exceeds
            // Long.MAX_VALUE.
            cancel(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getLongExtra(EXTRA + "TIMESTAMP", Long.MAX_VALUE));
        } else {
            Download download = new Download(intent);
            downloads.add(download);
            executor.execute(download);
        }
        // A CANCEL that removed the last queued request stops the service here. A running download
        // stops it from its own run().
        stopIfIdle();
        return START_NOT_STICKY;
    }

    /**
     * Cancels the requests for fromUri made up to timestamp. A queued one is taken out of the queue
     * and replied to here; the running one (no longer in the queue) stops at its next read and
     * replies itself.
     */
    private void cancel(String fromUri, long timestamp) {
        // Iterates a copy because matching entries are removed from downloads inside the loop.
        for (Download download : new ArrayList<>(downloads)) {
            if ((download.fromUri != null) && download.fromUri.equals(fromUri) && (download.timestamp <= timestamp)) {
                // Set before remove: if the worker already took the task, remove fails, and this
                // flag stops it before it starts or at its next read.
                download.cancelled = true;
                if (executor.remove(download)) {
                    broadcastManager.sendBroadcast(reply(download.request, "CANCELLED"));
                    downloads.remove(download);
                }
            }
        }
    }

    private void stopIfIdle() {
        if (downloads.isEmpty()) {
            stopSelf(lastStartId);
        }
    }

    private Intent reply(Intent request, String action) {
        Intent reply = new Intent(PREFIX + "FileDownloader.broadcast." + action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries every request extra (FROM_URI, TO_PATH, TIMESTAMP and any others), so a receiver
        // can match the reply to its request.
        reply.putExtras(request);
        return reply;
    }

    /**
     * Runs on the worker thread. Without OVERWRITE an existing TO_PATH file, which only a
     * completed download leaves, counts as downloaded. A reply whose Content-Type is listed in
     * UNACCEPTABLE_MIME_TYPES is refused with ERROR.
     */
    private void download(Download download) {
        Intent request = download.request;
        File part = null;
        HttpURLConnection connection = null;
        try {
            File target = new File(request.getStringExtra(EXTRA + "TO_PATH"));
            part = new File(target.getPath() + ".part");
            // A request cancelled after leaving the queue but before this point replies CANCELLED
            // without opening a connection.
            if (download.cancelled) {
                broadcastManager.sendBroadcast(reply(request, "CANCELLED"));
                return;
            }
            if (!request.getBooleanExtra(EXTRA + "OVERWRITE", false) && target.exists()) {
                broadcastManager.sendBroadcast(reply(request, "DOWNLOADED"));
                return;
            }
            broadcastManager.sendBroadcast(reply(request, "DOWNLOADING"));
            connection = (HttpURLConnection) new URL(download.fromUri).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + download.fromUri);
            }
            String type = connection.getContentType();
            ArrayList<String> refused = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Only the media type is compared, without parameters and lower-cased: "Audio/MPEG;
            // charset=x" is checked as "audio/mpeg". The list must therefore hold lower-case
            // types.
            if ((type != null) && (refused != null) && refused.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                throw new IOException("Unacceptable content type " + type + " for " + download.fromUri);
            }
            // -1 when the server sends no length. No PROGRESS replies are sent in that case.
            long total = connection.getContentLength();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[16384];
                long done = 0;
                long nextProgress = 0;
                int count;
                // The flag is checked only between reads, so on a stalled connection a cancel can
                // wait up to TIMEOUT_MILLIS.
                while (!download.cancelled && ((count = in.read(buffer)) != -1)) {
                    out.write(buffer, 0, count);
                    done += count;
                    long now = SystemClock.uptimeMillis();
                    // nextProgress starts at 0, so the first chunk is reported at once. After
                    // that, at most one PROGRESS goes out every 500 ms.
                    if ((total > 0) && (now >= nextProgress)) {
                        nextProgress = now + PROGRESS_INTERVAL_MILLIS;
                        Intent progress = reply(request, "PROGRESS");
                        progress.putExtra(EXTRA + "PROGRESS_BYTES", done);
                        progress.putExtra(EXTRA + "TOTAL_BYTES", total);
                        broadcastManager.sendBroadcast(progress);
                    }
                }
            }
            if (download.cancelled) {
                part.delete();
                broadcastManager.sendBroadcast(reply(request, "CANCELLED"));
            } else if (part.renameTo(target)) {
                broadcastManager.sendBroadcast(reply(request, "DOWNLOADED"));
            } else {
                throw new IOException("Unable to write " + target.getPath());
            }
        } catch (Exception e) {
            // IOException, and RuntimeException for a URI that is not http(s).
            if (part != null) {
                part.delete();
            }
            Intent error = reply(request, "ERROR");
            // getMessage can be null. toString then still gives at least the exception's class
            // name.
            error.putExtra(EXTRA + "ERROR_MESSAGE", (e.getMessage() != null) ? e.getMessage() : e.toString());
            broadcastManager.sendBroadcast(error);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
