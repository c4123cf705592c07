package com.draderen.theweekndofflinealbums;

/**
 * Follows one tapped track: onResult once its file is in the offline cache, onStatus when it can't
 * be had (code -1: the download failed, -3: no network).
 */
interface PlaylistListener {
    void onResult(PlaylistResult result);

    void onStatus(String message, int code);
}
