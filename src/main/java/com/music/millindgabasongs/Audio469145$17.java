package com.music.millindgabasongs;

// TrackInfoCallback

final class Audio469145$17 implements TrackInfoCallback {

	final Audio469145 this$0;
	final AudioItem val$aii;

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		// The fetch is over, as in showTrackInfo. Dialog 3 is dismissed before dialog 2 is shown.
		this$0.metadataTask = null;
		this$0.gettingTrackItem = null;
		this$0.removeDialog(3);
		this$0.clearTrackInfoViews();
		this$0.trackInfoTitle = val$aii.title;
		// A null result still shows the dialog, with artist, album and year blanked; title and
		// description always come from the item.
		if(trackinfo != null) {
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$aii.description;
		this$0.refreshTrackInfoViews();
		this$0.showingTrackInfo = true;
		// Fields are set and views refreshed before the dialog is prepared and shown.
		this$0.prepareTrackInfoDialog();
		this$0.showDialog(2);
	}

	Audio469145$17(Audio469145 audio469145, AudioItem audioitem) {
		this$0 = audio469145;
		val$aii = audioitem;
	}

}
