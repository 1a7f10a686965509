/*
 * A Runnable bound to one activity, for the case where a track info fetch fails before it starts.
 */
package com.music.millindgabasongs;

import android.widget.Toast;

/**
 * Closes the progress dialog of a track info fetch that could not start.
 */
final class TrackInfoErrorRunnable implements Runnable {

	/**
	 * The activity whose dialog is removed and which hosts the toast; set once in the constructor.
	 */
	final Audio469145 activity;

	@Override
	public final void run()
	{
		activity.removeDialog(3);

		// Dismisses dialog 3, then reports the failure in a long toast.
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	TrackInfoErrorRunnable(Audio469145 activity) {
		this.activity = activity;
	}

}
