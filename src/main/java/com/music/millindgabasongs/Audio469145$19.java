package com.music.millindgabasongs;

import android.widget.Toast;

// Runnable

final class Audio469145$19 implements Runnable {

	final Audio469145 this$0;

	@Override
	public final void run()
	{
		this$0.removeDialog(3);

		// Dismisses dialog 3, then reports the failure in a long toast.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	Audio469145$19(Audio469145 audio469145) {
		this$0 = audio469145;
	}

}
