/*
 * Built with an activity and an item; run writes the activity's track info fields directly and
 * opens its dialogs, so it belongs on the main thread.
 */
package com.music.millindgabasongs;

/**
 * Shows the track info dialog with only the item's own title and description.
 */
final class PlainTrackInfoRunnable implements Runnable {

	final Audio469145 activity;
	final AudioItem item;

	@Override
	public final void run()
	{
		// Shows the info dialog with only the item's title and description; here
		// prepareTrackInfoDialog runs before the fields are set.
		activity.removeDialog(3);

		 activity.clearTrackInfoViews();
		 activity.prepareTrackInfoDialog();

		activity.trackInfoTitle = item.title;
		// Fields with no source here are set to "" so nothing from an earlier track stays on
		// screen.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

	PlainTrackInfoRunnable(Audio469145 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

}
