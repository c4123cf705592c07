package com.draderen.theweekndofflinealbums;

/**
 * Relays playlist results and status messages for one item to the activity.
 */
final class ItemPlaylistListener implements PlaylistListener {
	final AudioItem item;
	final Audio472461 activity;
	
	ItemPlaylistListener(final Audio472461 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onResult(final PlaylistResult playlistResult) {
		activity.onTrackResult(item, playlistResult);
	}
	
	@Override
	public final void onStatus(final String mode, final int event) {
		// Only events -3 and -1 store the message; all other events are ignored.
		if (event != -3 && event != -1) {
			return;
		}
		activity.playlistMessage = mode;
	}
}
