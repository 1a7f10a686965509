/*
 * A one-method interface; the flag says whether a task already running may be interrupted.
 */
package com.music.millindgabasongs;

/**
 * A track info fetch still running off the main thread. The screen keeps the running one so that
 * cancelling the progress dialog can stop it; AsyncTask's own cancel answers this.
 */
public interface PendingTask {
    boolean cancel(boolean mayInterruptIfRunning);
}
