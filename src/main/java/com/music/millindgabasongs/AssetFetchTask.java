/*
 * Reads a track's embedded tags off the main thread. The caller executes the task with one
 * AssetFileDescriptor. doInBackground runs MediaMetadataRetriever over that descriptor's slice of
 * the file and builds a TrackInfo. onPostExecute hands the result, or null on failure, to the
 * callback on the main thread.
 */
package com.music.millindgabasongs;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads the tags of a file in the app from the descriptor the screen opened for it, and closes
 * that descriptor. A file whose tags cannot be read answers null.
 */
public class AssetFetchTask extends AsyncTask<AssetFileDescriptor, Void, TrackInfo>
        implements PendingTask {
    private final TrackInfoCallback callback;

    public AssetFetchTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... afds) {
        // The task reads exactly one descriptor, the first one passed to execute.
        AssetFileDescriptor afd = afds[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {
            // Offset and length select the asset's bytes within the larger file the descriptor
            // points into.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Runs on success and failure alike, so the retriever is released and the descriptor
            // closed even when null is returned.
            try {
                retriever.release();
                afd.close();
            } catch (IOException e) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.onTrackInfo(trackInfo);
    }
}
