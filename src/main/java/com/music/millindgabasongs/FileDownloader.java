/*
 * Requests queue in IntentService order and run one at a time in onHandleIntent. A CANCEL is
 * recorded in cancelTimes by onStartCommand as soon as it arrives, and a running download checks
 * isCancelled between buffer reads. Every result goes out through LocalBroadcastManager with the
 * request's own extras copied in, so listeners can match broadcasts to requests. Partial files are
 * deleted on cancel or I/O error.
 */
package com.music.millindgabasongs;

import android.app.IntentService;
import android.content.Intent;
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
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads EXTRA_FROM_URI over HTTP to EXTRA_TO_PATH, one request at a time, sending
 * EXTRA_ACCEPT_HEADER and refusing a response whose content type is listed in
 * EXTRA_UNACCEPTABLE_MIME_TYPES. It broadcasts DOWNLOADING, PROGRESS (PROGRESS_BYTES,
 * TOTAL_BYTES), then DOWNLOADED, CANCELLED or ERROR (ERROR_MESSAGE); each broadcast carries the
 * request's extras (FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY, AUTOPLAY_INTENT).
 * onHandleIntent runs on a worker thread while onStartCommand runs on the main thread, so CANCEL
 * is handled there to reach a download that is running or still queued.
 */
public class FileDownloader extends IntentService {

    /**
     * Its FROM_URI and TIMESTAMP extras pick which requests are cancelled.
     */
    private static final String ACTION_CANCEL = "com.music.millindgabasongs.FileDownloader.action.CANCEL";

    private static final String BROADCAST_BASE = "com.music.millindgabasongs.FileDownloader.broadcast.";

    private static final String EXTRA_FROM_URI = "com.music.millindgabasongs.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.music.millindgabasongs.extra.TO_PATH";
    private static final String EXTRA_TIMESTAMP = "com.music.millindgabasongs.extra.TIMESTAMP";
    private static final String EXTRA_ACCEPT_HEADER = "com.music.millindgabasongs.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.music.millindgabasongs.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = "com.music.millindgabasongs.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.music.millindgabasongs.extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = "com.music.millindgabasongs.extra.ERROR_MESSAGE";

    /**
     * Least time between PROGRESS broadcasts; the first chunk always sends one, since lastProgress
     * starts at 0.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /**
     * Time of the latest CANCEL per address. A cancel stops every request of that address made
     * (EXTRA_TIMESTAMP) at or before it, so a later download of the same address still runs.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while
        // earlier downloads are still running.
        if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            if(fromUri != null) {
                // Without a TIMESTAMP the cancel takes the current time. Example: requests made at
                // 100 and 300 with a cancel at 200: the first is stopped and the second runs.
                cancelTimes.put(fromUri, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
            }
        }
        // The cancel intent still goes to the queue, where onHandleIntent ignores it.
        return(super.onStartCommand(intent, flags, startId));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        // A request without a timestamp counts as made at 0, so any cancel of its address stops
        // it.
        long requestTime = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        // A request cancelled while it waited in the queue reports CANCELLED without connecting.
        if(isCancelled(fromUri, requestTime)) {
            broadcast(intent, "CANCELLED");
            return;
        }
        broadcast(intent, "DOWNLOADING");

        File file = new File(intent.getStringExtra(EXTRA_TO_PATH));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection)new URL(fromUri).openConnection();
            // 15 s to connect and 30 s between reads; a timeout arrives as an IOException and ends
            // in ERROR.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if(accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any final status other than 200 ends the request with ERROR before a file is opened.
            if(code != HttpURLConnection.HTTP_OK) {
                broadcastError(intent, getString(R.string.download_http_error, code,
                        connection.getResponseMessage()));
                return;
            }
            // "text/html; charset=utf-8" is compared as "text/html".
            String type = connection.getContentType();
            type = type != null ? type.split(";")[0].trim().toLowerCase(Locale.US) : "";
            ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            // The refused list must hold lower-case types without parameters, the form type was
            // reduced to above.
            if(refused != null && refused.contains(type)) {
                broadcastError(intent, getString(R.string.download_refused_type, type));
                return;
            }
            // An unknown length (-1) becomes 0, so PROGRESS then reports TOTAL_BYTES as 0.
            long total = Math.max(connection.getContentLength(), 0);

            // The folder is made when missing; a path that cannot be written fails in
            // FileOutputStream and ends in ERROR.
            file.getParentFile().mkdirs();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            boolean cancelled = false;
            try {
                byte[] buffer = new byte[8192];
                long done = 0;
                long lastProgress = 0;
                int count;
                while((count = in.read(buffer)) != -1) {
                    // Checked before each chunk is written, so a cancel takes effect within one
                    // read of at most 8192 bytes.
                    if(isCancelled(fromUri, requestTime)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    long now = System.currentTimeMillis();
                    // Example: chunks at 0, 200 and 600 ms send PROGRESS at the first and the
                    // third; the last bytes get no PROGRESS of their own, and DOWNLOADED follows
                    // instead.
                    if(now - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgress = now;
                        Intent progress = newBroadcast(intent, "PROGRESS");
                        progress.putExtra(EXTRA_PROGRESS_BYTES, done);
                        progress.putExtra(EXTRA_TOTAL_BYTES, total);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                    }
                }
            } finally {
                // Runs on cancel and on read errors alike, before the file is deleted.
                out.close();
                in.close();
            }
            if(cancelled) {
                // The partial file is not kept.
                file.delete();
                broadcast(intent, "CANCELLED");
            } else {
                broadcast(intent, "DOWNLOADED");
            }
        } catch(IOException ioe) {
            // A failed transfer leaves no partial file behind; the message is the exception's
            // toString.
            file.delete();
            broadcastError(intent, ioe.toString());
        } finally {
            if(connection != null) {
                connection.disconnect();
            }
        }
    }

    private boolean isCancelled(String fromUri, long requestTime) {
        Long cancelTime = fromUri != null ? cancelTimes.get(fromUri) : null;
        // Example: a cancel at 500 stops a request made at 500 or earlier, but not one made at
        // 501.
        return(cancelTime != null && cancelTime >= requestTime);
    }

    /**
     * A broadcast with all extras of the request.
     */
    private Intent newBroadcast(Intent request, String name) {
        Intent bcast = new Intent(BROADCAST_BASE + name);
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every extra of the request, AUTOPLAY_INTENT included, into the broadcast.
        bcast.putExtras(request);
        return(bcast);
    }

    private void broadcast(Intent request, String name) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(newBroadcast(request, name));
    }

    private void broadcastError(Intent request, String message) {
        Intent bcast = newBroadcast(request, "ERROR");
        bcast.putExtra(EXTRA_ERROR_MESSAGE, message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(bcast);
    }
}
