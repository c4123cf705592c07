package com.draderen.theweekndofflinealbums;

final class ItemDialogRunnable
	implements Runnable
{
	final AudioItem item;
	final Audio472461 activity;

	ItemDialogRunnable(Audio472461 audio472461, AudioItem audioItem)
	{
		super();
		activity = audio472461;
		item = audioItem;
	}

	/**
	 * Shows dialog 2 with only the item's title and path. Here resetSelection runs before
	 * trackInfoReady is set.
	 */
	@Override
	public final void run()
	{
		activity.removeDialog(3);
		activity.hideWaitDialog();
		activity.resetSelection();
		activity.infoTitle = item.title;
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoYear = "";
		activity.infoComment = "";
		activity.infoPath = item.path;
		activity.updateDisplay();
		activity.trackInfoReady = true;
		activity.showDialog(2);
	}
}
