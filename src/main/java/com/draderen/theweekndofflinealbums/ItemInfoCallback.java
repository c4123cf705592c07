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

	/**
	 * A null info blanks artist, album and year. Title and path always come from the item, and the
	 * comment is always cleared.
	 */
	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		activity.removeDialog(3);
		Audio472461.access$5300(activity);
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
		Audio472461.access$5100(activity);
		// This flag is set before access$5500 runs, the reverse of ItemDialogRunnable.
		activity.trackInfoReady = true;
		Audio472461.access$5500(activity);
		activity.showDialog(2);
	}
}
