/*
 * Applies one download result to a cache file in the background. onHandleIntent takes the map from
 * AudioCacheService's registry, else reads it with AudioCacheLoader.read, else starts an empty
 * one. It then marks the key downloaded under the file's base name and saves through
 * AudioCacheSaver.writeTemp plus a rename. The foreground notification and the cancelled flag work
 * as in AudioCacheSaver. Only a SAVED broadcast carries the path and autoplay extras.
 */
package com.music.millindgabasongs;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download in a cache file other than the one AudioCacheService has open. SET_DOWNLOADED
 * marks EXTRA_KEY downloaded at EXTRA_PATH in the map of EXTRA_AUDIO_CACHE_FILENAME (the registered
 * one, else the file's, else a new one) and saves that file. It broadcasts SAVED with KEY, PATH,
 * AUTOPLAY and AUTOPLAY_INTENT, else CANCELLED (stopped during the save; the old file stays) or
 * ERROR with KEY. AudioCacheService starts it as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String ACTION_SET_DOWNLOADED = "com.music.millindgabasongs.AudioCacheUpdater.action.SET_DOWNLOADED";

    private static final String BROADCAST_BASE = "com.music.millindgabasongs.AudioCacheUpdater.broadcast.";

    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.music.millindgabasongs.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.music.millindgabasongs.extra.KEY";
    private static final String EXTRA_PATH = "com.music.millindgabasongs.extra.PATH";
    private static final String EXTRA_AUTOPLAY = "com.music.millindgabasongs.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.music.millindgabasongs.extra.AUTOPLAY_INTENT";

    /**
     * Set on the main thread by onDestroy, read by the worker before it replaces the file.
     */
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so this must come promptly on Android O and later.
        startForeground(R.id.audio_cache_updater_notification,
                AudioCacheSaver.foregroundNotification(this, R.string.audio_cache_updating));
        return(super.onStartCommand(intent, flags, startId));
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents with any other action are dropped without a broadcast.
        if(intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String cacheFile = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        String result = "ERROR";
        try {
            // A registered map is changed in place, so the service's live map gets the update as
            // well as the file.
            AudioCacheMap acm = AudioCacheService.getCacheMap(cacheFile);
            if(acm == null) {
                try {
                    acm = AudioCacheLoader.read(this, cacheFile);
                } catch(FileNotFoundException fnfe) {
                    // With no delete listener, evictions in this map delete files without telling
                    // anyone.
                    acm = new AudioCacheMap(AudioCacheService.cacheSize(), null);
                }
            }
            // Every map keeps its files in the same cache folder, so the name locates the file.
            acm.setFileName(key, AudioCacheService.baseName(path));
            // The name is set first, then the flag, then the state. Each of the last two notifies
            // the map's status listener when its value changes.
            acm.setDownloaded(key, true);
            acm.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            // The map is written even if nothing changed, so the file always matches the map after
            // a request.
            File temp = AudioCacheSaver.writeTemp(this, cacheFile, acm);
            if(cancelled) {
                temp.delete();
                result = "CANCELLED";
            } else if(temp.renameTo(getFileStreamPath(cacheFile))) {
                result = "SAVED";
            } else {
                temp.delete();
            }
        } catch(IOException ioe) {
            ioe.printStackTrace();
        }
        Intent bcast = new Intent(BROADCAST_BASE + result);
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtra(EXTRA_KEY, key);
        // ERROR and CANCELLED carry only the key.
        if("SAVED".equals(result)) {
            bcast.putExtra(EXTRA_PATH, path);
            bcast.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
            // The Parcelable is forwarded as is, and no extra is set when it is absent.
            Parcelable autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            if(autoPlayIntent != null) {
                bcast.putExtra(EXTRA_AUTOPLAY_INTENT, autoPlayIntent);
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(bcast);
    }
}
