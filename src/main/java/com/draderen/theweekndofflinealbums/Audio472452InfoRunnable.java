package com.draderen.theweekndofflinealbums;

/**
 * Fallback when no track info is available. It fills the same fields as the load callback, leaving
 * all metadata empty.
 */
final class Audio472452InfoRunnable implements Runnable {
    final Audio472452 owner;
    final AudioItem item;

    Audio472452InfoRunnable(final Audio472452 audio, final AudioItem audioItem) {
        this.owner = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Audio472452.access$5300(this.owner);
        // Here access$5500 runs before the fields are set and before trackInfoReady becomes true.
        Audio472452.access$5500(this.owner);
        this.owner.trackTitle = this.item.title;
        this.owner.trackArtist = "";
        this.owner.trackAlbum = "";
        this.owner.trackYear = "";
        this.owner.trackComment = "";
        this.owner.trackPath = this.item.path;
        Audio472452.access$5100(this.owner);
        this.owner.trackInfoReady = true;
        this.owner.showDialog(2);
    }
}
