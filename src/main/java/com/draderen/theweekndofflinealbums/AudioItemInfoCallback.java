/*
 * Fills the owner's info fields for one audio item from a track-info result and opens dialog 2
 * after closing dialog 3 and the wait dialog; a null result leaves artist, album and genre empty.
 */
package com.draderen.theweekndofflinealbums;

	final class AudioItemInfoCallback implements InfoCallback {

final Audio472455 owner;
final AudioItem item;

AudioItemInfoCallback(Audio472455 owner, AudioItem item) {
this.owner = owner;
this.item = item;
}

@Override
public final void onTrackInfo(TrackInfo trackInfo) {
owner.removeDialog(3);
owner.hideWaitDialog();
owner.infoTitle = item.title;
if (trackInfo != null) {
	owner.infoArtist = trackInfo.artist;
	owner.infoAlbum = trackInfo.album;
	owner.infoGenre = trackInfo.genre;
} else {
	owner.infoArtist = "";
	owner.infoAlbum = "";
	owner.infoGenre = "";
}
owner.infoComment = "";
owner.infoPath = item.path;
owner.updateDisplay();
owner.trackInfoShown = true;
owner.resetSelection();
owner.showDialog(2);
}
}
