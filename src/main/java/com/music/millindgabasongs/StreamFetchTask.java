/*
 * Runs MediaMetadataRetriever on a background thread and delivers the TrackInfo, or null, to the
 * callback on the main thread.
 */
package com.music.millindgabasongs;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote file from its address. A file whose tags cannot be read answers
 * null.
 */
public class StreamFetchTask extends AsyncTask<String, Void, TrackInfo>
        implements PendingTask {
    private final TrackInfoCallback callback;

    public StreamFetchTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {
            // A RuntimeException from setDataSource or from building the TrackInfo makes the
            // result null.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // The catch is needed because release is declared to throw IOException. A failure
                // there is ignored so it can't replace the result.
                retriever.release();
            } catch (IOException e) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.onTrackInfo(trackInfo);
    }
}
