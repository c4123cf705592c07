package com.draderen.theweekndofflinealbums;

/**
 * One track as an album screen lists it: its url on the album server and its path in the cache.
 */
final class AudioItem {
    final String title;
    final String description;
    final String url;
    String path;

    AudioItem(String title, String description, String url, String path) {
        this.title = title;
        this.description = description;
        this.url = url;
        this.path = path;
    }

    /** The text of the item's row. */
    @Override
    public String toString() {
        return title;
    }
}
