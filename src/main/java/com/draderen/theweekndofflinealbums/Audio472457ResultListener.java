/*
 * Adapts PlaylistListener for one item: results go to owner.onTrackResult with that item, and
 * status messages are stored as lastError only for codes -3 and -1.
 */
package com.draderen.theweekndofflinealbums;

final class Audio472457ResultListener implements PlaylistListener {
    final Audio472457 owner;
    final AudioItem item;
    Audio472457ResultListener(Audio472457 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(PlaylistResult result) {
        owner.onTrackResult(item, result);
    }

    @Override
    public final void onStatus(String message, int code) {
        if((code == -3) || (code == -1)) {
            owner.lastError = message;
        }
    }
}
