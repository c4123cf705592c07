/*
 * Binds a playlist listener to one AudioItem of the owner. Each result goes to owner.onTrackResult
 * along with that item, and status codes -1 and -3 store their message in owner.statusMessage.
 */
package com.draderen.theweekndofflinealbums;

/**
 * Track callback bound to one audio item. Clicks forward to onTrackResult.
 */
final class Audio472452ResultListener implements PlaylistListener {
    final Audio472452 owner;
    final AudioItem item;

    Audio472452ResultListener(final Audio472452 audio, final AudioItem audioItem) {
        this.owner = audio;
        this.item = audioItem;
    }

    @Override
    public final void onResult(final PlaylistResult playlistResult) {
        this.owner.onTrackResult(this.item, playlistResult);
    }

    @Override
    public final void onStatus(final String message, final int code) {
        // Only -1 and -3 write the message; flowing on into the empty default group does nothing
        // more, and every other code is ignored.
        switch (code) {
            case -1:
            case -3: {
                this.owner.statusMessage = message;
            }
            default:
            case 0:
            case -4:
            case -2:
            case -5: {}
        }
    }
}
