package com.draderen.theweekndofflinealbums;

/**
 * The tags read from a cached track file; a missing tag is empty.
 */
final class TrackInfo {
    final String artist;
    final String album;
    final String year;
    final String genre;

    TrackInfo(String artist, String album, String year, String genre) {
        this.artist = artist == null ? "" : artist;
        this.album = album == null ? "" : album;
        this.year = year == null ? "" : year;
        this.genre = genre == null ? "" : genre;
    }
}
