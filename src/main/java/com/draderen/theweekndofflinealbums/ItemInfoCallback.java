/*
 * Fills the activity's track-info fields from the clicked item and the looked-up TrackInfo, then
 * shows dialog 2. It closes dialog 3 and the wait dialog first. Null info leaves artist, album and
 * year blank, and the comment is always cleared.
 */
package com.draderen.theweekndofflinealbums;

final class ItemInfoCallback
	implements InfoCallback
{
	final AudioItem item;
	final Audio472461 activity;

	ItemInfoCallback(Audio472461 audio472461, AudioItem audioItem)
	{
		super();
		activity = audio472461;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		activity.removeDialog(3);
		activity.hideWaitDialog();
		activity.infoTitle = item.title;
		if (info == null)
		{
			activity.infoArtist = "";
			activity.infoAlbum = "";
			activity.infoYear = "";
		}
		else
		{
			activity.infoArtist = info.artist;
			activity.infoAlbum = info.album;
			activity.infoYear = info.year;
		}
		activity.infoComment = "";
		activity.infoPath = item.path;
		activity.updateDisplay();
		// This flag is set before resetSelection runs, the reverse of ItemDialogRunnable.
		activity.trackInfoReady = true;
		activity.resetSelection();
		activity.showDialog(2);
	}
}
