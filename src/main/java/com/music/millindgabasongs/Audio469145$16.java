package com.music.millindgabasongs;

// TrackInfoController.Callback

final class Audio469145$16 implements TrackInfoController.Callback {

	final Audio469145 this$0;
	final AudioItem val$currentItem;

	@Override
	public final void onMetadata(TrackMetadata trackmetadata)
	{
		Audio469145 audio469145 = this$0;
		AudioItem audioitem = val$currentItem;
		// The metadata is handed on together with the item captured at construction.
		audio469145.showTrackInfo(audioitem, trackmetadata);
	}

	@Override
	public final void onError(String html, int errorCode)
	{
		// Only error codes -3 and -1 keep the HTML in lastBadHtml; every other code is ignored.
		if(errorCode != -3 && errorCode != -1) {
		} else {
			this$0.lastBadHtml = html;
		}
	}

	Audio469145$16(Audio469145 audio469145, AudioItem audioitem) {
		this$0 = audio469145;
		val$currentItem = audioitem;

	}

}
