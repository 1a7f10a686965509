package com.music.millindgabasongs;

// Runnable

final class Audio469145$18 implements Runnable {

	final Audio469145 this$0;
	final AudioItem val$aii;

	@Override
	public final void run()
	{
		// Shows the info dialog with only the item's title and description; here
		// prepareTrackInfoDialog runs before the fields are set.
		this$0.removeDialog(3);

		 this$0.clearTrackInfoViews();
		 this$0.prepareTrackInfoDialog();

		this$0.trackInfoTitle = val$aii.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$aii.description;
		this$0.refreshTrackInfoViews();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}

	Audio469145$18(Audio469145 audio469145, AudioItem audioitem) {
		this$0 = audio469145;
		val$aii = audioitem;
	}

}
