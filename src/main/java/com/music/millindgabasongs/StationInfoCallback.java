/*
 * Holds the activity and the item that was current when the fetch began, so the answer is shown
 * for that item. ShoutcastFetchTask calls onError before onMetadata on a failed fetch, so
 * lastBadHtml is set before the dialog opens.
 */
package com.music.millindgabasongs;

/**
 * Answers a live stream's status page fetch for the track info dialog.
 */
final class StationInfoCallback implements TrackInfoController.Callback {

	final Audio469145 activity;
	final AudioItem currentItem;

	@Override
	public final void onMetadata(TrackMetadata trackMetadata)
	{
		// The metadata is handed on together with the item captured at construction.
		activity.showTrackInfo(currentItem, trackMetadata);
	}

	@Override
	public final void onError(String uri, int errorCode)
	{
		// Only a status page that did not answer or was not one keeps the stream in lastBadHtml.
		if(errorCode == ShoutcastFetchTask.NOT_A_STATUS_PAGE || errorCode == ShoutcastFetchTask.NO_ANSWER) {
			activity.lastBadHtml = uri;
		}
	}

	StationInfoCallback(Audio469145 activity, AudioItem currentItem) {
		this.activity = activity;
		this.currentItem = currentItem;

	}

}
