package com.draderen.theweekndofflinealbums;

final class Audio472457InfoCallback implements InfoCallback {
    final Audio472457 owner;
    final AudioItem item;
    Audio472457InfoCallback(Audio472457 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    @Override
    public final void onTrackInfo(TrackInfo result) {
        // Clears the dialog state before the display and dialog 2 are shown.
        owner.removeDialog(3);
        owner.hideWaitDialog();
        owner.trackTitle = item.title;
        // A null result blanks artist, album and year rather than keeping the previous track's
        // values.
        if(result != null) {
            owner.trackArtist = result.artist;
            owner.trackAlbum = result.album;
            owner.trackYear = result.year;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        // Always blank here; this callback never supplies a comment.
        owner.trackComment = "";
        owner.trackUrl = item.url;
        // All fields are set before updateDisplay, so it reads the new track.
        owner.updateDisplay();
        owner.updated = true;
        owner.resetSelection();
        owner.showDialog(2);
    }
}
