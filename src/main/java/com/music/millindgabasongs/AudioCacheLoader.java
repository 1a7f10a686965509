/*
 * Loads a saved cache file in the background. onHandleIntent reads the file through read, which
 * parses it with AudioCacheMap.readFrom at the service's current cache size. It registers the
 * result unless onDestroy has set cancelled, then announces the outcome as a local broadcast whose
 * action is BROADCAST_BASE plus the result word. IntentService handles intents one at a time on
 * its worker thread, so cancelled is the only state shared with the main thread.
 */
package com.music.millindgabasongs;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file EXTRA_FILENAME from the app's private files into a new map and registers it
 * with AudioCacheService.registerMap before broadcasting LOADED. Otherwise it broadcasts
 * FILE_NOT_FOUND, ERROR, or CANCELLED when the service was stopped during the read (nothing is
 * registered then). Every broadcast carries EXTRA_FILENAME and EXTRA_MERGE_AND_DELETE as they
 * came.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * Receivers match on this prefix followed by LOADED, FILE_NOT_FOUND, ERROR or CANCELLED.
     */
    private static final String BROADCAST_BASE = "com.music.millindgabasongs.AudioCacheLoader.broadcast.";

    private static final String EXTRA_FILENAME = "com.music.millindgabasongs.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.music.millindgabasongs.extra.MERGE_AND_DELETE";

    /**
     * Set on the main thread by onDestroy, read by the worker before it registers the map.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Reads the cache file fileName from the app's private files. A missing file throws
     * FileNotFoundException.
     */
    static AudioCacheMap read(Context context, String fileName) throws IOException {
        InputStream in = context.openFileInput(fileName);
        try {
            // The limit applies while reading. Records beyond cacheSize are dropped oldest first,
            // and the files they name are deleted, so a file of 12 records read with a limit of 10
            // loses its first 2.
            return(AudioCacheMap.readFrom(in, AudioCacheService.cacheSize()));
        } finally {
            // Closed in finally, so a parse error still releases the file.
            in.close();
        }
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // With no intent there is no file name, so nothing is read or broadcast.
        if(intent == null) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        try {
            AudioCacheMap acm = read(this, fileName);
            // The map was read in full but a stop came meanwhile, so it is discarded instead of
            // registered.
            if(cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheService.registerMap(fileName, acm);
                result = "LOADED";
            }
        } catch(FileNotFoundException fnfe) {
            result = "FILE_NOT_FOUND";
        } catch(IOException ioe) {
            ioe.printStackTrace();
            result = "ERROR";
        }
        Intent bcast = new Intent(BROADCAST_BASE + result);
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtra(EXTRA_FILENAME, fileName);
        // Echoed from the request, false when absent, for the receiver to act on.
        bcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(bcast);
    }
}
