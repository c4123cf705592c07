/*
 * Fills the owner's track fields from the item's title and URL only, blanking artist, album, year
 * and comment. It then dismisses dialog 3 and the wait dialog, refreshes the display, marks it
 * updated and shows dialog 2.
 */
package com.draderen.theweekndofflinealbums;

final class Audio472457InfoRunnable implements Runnable {
    final Audio472457 owner;
    final AudioItem item;
    Audio472457InfoRunnable(Audio472457 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.hideWaitDialog();
        owner.resetSelection();
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackComment = "";
        owner.trackUrl = item.url;
        owner.updateDisplay();
        owner.updated = true;
        owner.showDialog(2);
    }
}
