/*
 * Opens dialog 2 for one audio item with only its title and path filled in, clearing artist,
 * album, genre and comment after closing dialog 3 and the wait dialog.
 */
package com.draderen.theweekndofflinealbums;

	final class AudioItemInfoRunnable implements Runnable {

final Audio472455 owner;
final AudioItem item;

AudioItemInfoRunnable(Audio472455 owner, AudioItem item) {
this.owner = owner;
this.item = item;
}

@Override
public final void run() {
owner.removeDialog(3);
owner.hideWaitDialog();
owner.resetSelection();
owner.infoTitle = item.title;
owner.infoArtist = "";
owner.infoAlbum = "";
owner.infoGenre = "";
owner.infoComment = "";
owner.infoPath = item.path;
owner.updateDisplay();
owner.trackInfoShown = true;
owner.showDialog(2);
}
}
