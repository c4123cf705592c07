package com.draderen.theweekndofflinealbums;

/**
 * Gets the tags of a long-pressed track.
 */
interface InfoCallback {
    void onTrackInfo(TrackInfo info);
}
