/*
 * doInBackground tries every path even after one fails and returns false if any delete failed;
 * onPostExecute hands that result to the callback when one was given.
 */
package com.music.millindgabasongs;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files at the given paths off the main thread and reports on the main thread whether
 * every one of them was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleteFinished(boolean result);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for(String path : paths) {
            // A path that does not exist also counts as a failure, since File.delete returns false
            // for it.
            if(!new File(path).delete()) {
                deleted = false;
            }
        }
        return(deleted);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if(callback != null) {
            callback.onDeleteFinished(result);
        }
    }
}
