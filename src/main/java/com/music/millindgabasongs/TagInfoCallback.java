/*
 * Runs on the main thread when StreamFetchTask finishes. It writes straight into the activity's
 * fetch state, track info fields and dialogs, then opens the info dialog.
 */
package com.music.millindgabasongs;

/**
 * Answers a file's tag fetch for the track info dialog.
 */
final class TagInfoCallback implements TrackInfoCallback {

	final Audio469145 activity;
	final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// The fetch is over, as in showTrackInfo. Dialog 3 is dismissed before dialog 2 is shown.
		activity.metadataTask = null;
		activity.gettingTrackItem = null;
		activity.removeDialog(3);
		activity.clearTrackInfoViews();
		activity.trackInfoTitle = item.title;
		// A null result still shows the dialog, with artist, album and year blanked; title and
		// description always come from the item.
		if(trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// The station field is blanked so no station text from an earlier stream stays in the
		// dialog.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshTrackInfoViews();
		activity.showingTrackInfo = true;
		// Fields are set and views refreshed before the dialog is prepared and shown.
		activity.prepareTrackInfoDialog();
		activity.showDialog(2);
	}

	TagInfoCallback(Audio469145 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

}
