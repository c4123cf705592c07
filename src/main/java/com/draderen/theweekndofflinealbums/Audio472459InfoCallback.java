/*
 * Fills Audio472459's dialog fields from the tags read for one track, then shows dialog 2 with
 * them.
 */
package com.draderen.theweekndofflinealbums;

final class Audio472459InfoCallback
implements InfoCallback {
    final AudioItem item;
    final Audio472459 outer;

    Audio472459InfoCallback(Audio472459 audio472459, AudioItem audioItem) {
        this.outer = audio472459;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.outer.removeDialog(3);
        this.outer.hideWaitDialog();
        this.outer.trackTitle = this.item.title;
        // A null info gives empty strings, not nulls, so dialog 2 shows blank lines for artist,
        // album and year.
        if (info != null) {
            this.outer.trackArtist = info.artist;
            this.outer.trackAlbum = info.album;
            this.outer.trackYear = info.year;
        } else {
            this.outer.trackArtist = "";
            this.outer.trackAlbum = "";
            this.outer.trackYear = "";
        }
        this.outer.trackComment = "";
        this.outer.trackDescription = this.item.description;
        // Must come after every field is set, since it freezes them into infoText and removes the
        // old dialog 2.
        this.outer.updateDisplay();
        this.outer.trackInfoShown = true;
        this.outer.resetSelection();
        this.outer.showDialog(2);
    }
}
