/*
 * Receives the lookup result for one AudioItem and copies it onto the owner's track fields, then
 * refreshes the display and opens dialog 2. The item supplies the title and path, the TrackInfo
 * supplies artist, album and year, and the comment is always cleared.
 */
package com.draderen.theweekndofflinealbums;

final class Audio471013InfoCallback implements InfoCallback {
    final Audio471013 owner;
    final AudioItem item;

    Audio471013InfoCallback(final Audio471013 audio, final AudioItem audioItem) {
        this.owner = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.hideWaitDialog();
        this.owner.trackTitle = this.item.title;
        // A null result still leads to dialog 2, with the item's title and path and empty artist,
        // album and year.
        if (trackInfo != null) {
            this.owner.trackArtist = trackInfo.artist;
            this.owner.trackAlbum = trackInfo.album;
            this.owner.trackYear = trackInfo.year;
        } else {
            this.owner.trackArtist = "";
            this.owner.trackAlbum = "";
            this.owner.trackYear = "";
        }
        this.owner.trackComment = "";
        this.owner.trackPath = this.item.path;
        this.owner.updateDisplay();
        // trackInfoReady becomes true only after every field is written and the display refreshed,
        // and before resetSelection and showDialog run.
        this.owner.trackInfoReady = true;
        this.owner.resetSelection();
        this.owner.showDialog(2);
    }
}
