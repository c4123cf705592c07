package com.draderen.theweekndofflinealbums;

/**
 * A track that is ready to play: its url and the file that the offline cache holds for it.
 */
final class PlaylistResult {
    final String url;
    final String path;

    PlaylistResult(String url, String path) {
        this.url = url;
        this.path = path;
    }
}
