/*
 * Shows dialog 2 for a track with no cached file, with title and description set and the tag lines
 * left empty.
 */
package com.draderen.theweekndofflinealbums;

final class Audio472459InfoRunnable
implements Runnable {
    final AudioItem item;
    final Audio472459 outer;

    Audio472459InfoRunnable(Audio472459 audio472459, AudioItem audioItem) {
        this.outer = audio472459;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.hideWaitDialog();
        this.outer.resetSelection();
        this.outer.trackTitle = this.item.title;
        this.outer.trackArtist = "";
        this.outer.trackAlbum = "";
        this.outer.trackYear = "";
        this.outer.trackComment = "";
        this.outer.trackDescription = this.item.description;
        // Runs after all six fields are set, so the rebuilt dialog 2 shows this track and not the
        // previous one.
        this.outer.updateDisplay();
        this.outer.trackInfoShown = true;
        this.outer.showDialog(2);
    }
}
