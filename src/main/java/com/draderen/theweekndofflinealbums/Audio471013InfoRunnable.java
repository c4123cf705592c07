/*
 * Fallback that fills the owner's track fields without any lookup: title and path come from the
 * item, and artist, album, year and comment are set to empty strings. The dialogs are then closed,
 * the display refreshed and dialog 2 opened, as in the info callback.
 */
package com.draderen.theweekndofflinealbums;

final class Audio471013InfoRunnable implements Runnable {
    final Audio471013 owner;
    final AudioItem item;

    Audio471013InfoRunnable(final Audio471013 audio, final AudioItem audioItem) {
        this.owner = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.hideWaitDialog();
        // Here resetSelection runs before the fields are set and before trackInfoReady becomes true.
        this.owner.resetSelection();
        this.owner.trackTitle = this.item.title;
        this.owner.trackArtist = "";
        this.owner.trackAlbum = "";
        this.owner.trackYear = "";
        this.owner.trackComment = "";
        this.owner.trackPath = this.item.path;
        this.owner.updateDisplay();
        // The flag is set only after updateDisplay has seen the new fields and just before dialog
        // 2 opens.
        this.owner.trackInfoReady = true;
        this.owner.showDialog(2);
    }
}
