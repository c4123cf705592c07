/*
 * Hands one tapped track's cached path to onTrackResult for playback and keeps error messages for
 * the status line.
 */
package com.draderen.theweekndofflinealbums;

final class Audio472459ResultListener
implements PlaylistListener {
    final AudioItem item;
    final Audio472459 outer;

    Audio472459ResultListener(Audio472459 audio472459, AudioItem audioItem) {
        this.outer = audio472459;
        this.item = audioItem;
    }

    /**
     * Reached either at once, when the file is already cached, or from the receiver once
     * DOWNLOADED arrives for this url.
     */
    @Override
    public final void onResult(PlaylistResult playlistResult) {
        this.outer.onTrackResult(this.item, playlistResult);
    }

    @Override
    public final void onStatus(String message, int code) {
        // Only codes -3 and -1 keep the message
        if (code != -3 && code != -1) {
            return;
        }
        // Each accepted message overwrites the previous one.
        this.outer.statusMessage = message;
    }
}
