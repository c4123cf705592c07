/*
 * Ties playlist callbacks to one item: each result is passed to the activity's onTrackResult
 * together with that item. Selected status messages are stored on the activity.
 */
package com.draderen.theweekndofflinealbums;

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
	public final void onStatus(final String message, final int code) {
		// Only codes -3 and -1 store the message; all other codes are ignored.
		if (code != -3 && code != -1) {
			return;
		}
		activity.playlistMessage = message;
	}
}
