package com.draderen.theweekndofflinealbums;

/**
 * Fallback when no track info is available. It fills the same fields as the load callback, leaving
 * all metadata empty.
 */
final class Audio472452$18 implements Runnable {
    final Audio472452 owner;
    final AudioItem val$audioItem;

    Audio472452$18(final Audio472452 audio, final AudioItem audioItem) {
        this.owner = audio;
        this.val$audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Audio472452.access$5300(this.owner);
        // Here access$5500 runs before the fields are set and before trackInfoReady becomes true.
        Audio472452.access$5500(this.owner);
        this.owner.trackTitle = this.val$audioItem.title;
        this.owner.trackArtist = "";
        this.owner.trackAlbum = "";
        this.owner.trackYear = "";
        this.owner.trackComment = "";
        this.owner.trackPath = this.val$audioItem.path;
        Audio472452.access$5100(this.owner);
        this.owner.trackInfoReady = true;
        this.owner.showDialog(2);
    }
}
