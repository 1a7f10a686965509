/*
 * Saves a registered cache map in the background. onStartCommand puts the service in the
 * foreground with a low-importance notification. onHandleIntent then fetches the map with
 * AudioCacheService.getCacheMap, writes it with writeTemp, and renames the temporary file over the
 * cache file unless onDestroy has set cancelled. AudioCacheUpdater shares writeTemp and
 * foregroundNotification, so both services use the same file format, temporary naming and
 * notification channel. The outcome goes out as a local broadcast whose action is BROADCAST_BASE
 * plus the result word.
 */
package com.music.millindgabasongs;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map that AudioCacheService registered under EXTRA_FILENAME to that file in the app's
 * private files. The map goes to a temporary file first, which replaces the cache file only when
 * it is complete. Answers with a local broadcast carrying EXTRA_FILENAME: SAVED, CANCELLED when
 * the service was stopped during the save (the old file stays), or ERROR. AudioCacheService
 * starts it as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    private static final String BROADCAST_BASE = "com.music.millindgabasongs.AudioCacheSaver.broadcast.";

    private static final String EXTRA_FILENAME = "com.music.millindgabasongs.extra.FILENAME";

    /**
     * The notification channel that AudioCacheService creates for its downloads.
     */
    private static final String CHANNEL_ID = "audio_cache";

    /**
     * Set on the main thread by onDestroy, read by the worker before it replaces the file.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Writes acm in the cache file format to a new temporary file in the app's private files and
     * returns it; the caller renames it over the cache file.
     */
    static File writeTemp(Context context, String fileName, AudioCacheMap acm) throws IOException {
        // createTempFile puts a random part between the prefix and .tmp, so two writers never
        // share a temp file. The prefix must have at least three characters, or createTempFile
        // throws IllegalArgumentException.
        File temp = File.createTempFile(fileName, ".tmp", context.getFilesDir());
        OutputStream out = new FileOutputStream(temp);
        try {
            acm.writeTo(out);
        } finally {
            out.close();
        }
        return(temp);
    }

    /**
     * The notification a foreground cache service shows while it works.
     */
    static Notification foregroundNotification(Context context, int textId) {
        // Notification channels exist only from Android O on. Creating a channel with an id that
        // already exists does not add a second one, so this can run on every start.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            ((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE))
                    .createNotificationChannel(channel);
        }
        // Below Android O the builder ignores the channel id.
        return(new NotificationCompat.Builder(context, CHANNEL_ID)
                .setContentTitle(context.getString(textId))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOnlyAlertOnce(true)
                .build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so this must come promptly on Android O and later.
        startForeground(R.id.audio_cache_saver_notification,
                foregroundNotification(this, R.string.audio_cache_saving));
        // The parent implementation queues the intent for the worker thread, where onHandleIntent
        // runs.
        return(super.onStartCommand(intent, flags, startId));
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent == null) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // The map comes from the service's registry, not from the intent. A name with no
        // registered map leaves the result as ERROR, and the file is not touched.
        AudioCacheMap acm = AudioCacheService.getCacheMap(fileName);
        String result = "ERROR";
        if(acm != null) {
            try {
                File temp = writeTemp(this, fileName, acm);
                // Checked after the write but before the rename, so a stop never replaces the old
                // file. The finished temp file is deleted instead.
                if(cancelled) {
                    temp.delete();
                    result = "CANCELLED";
                } else if(temp.renameTo(getFileStreamPath(fileName))) {
                    result = "SAVED";
                } else {
                    // A failed rename keeps the old file, removes the temp file and reports ERROR.
                    temp.delete();
                }
            } catch(IOException ioe) {
                // Any write error also ends in ERROR.
                ioe.printStackTrace();
            }
        }
        Intent bcast = new Intent(BROADCAST_BASE + result);
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtra(EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(bcast);
    }
}
