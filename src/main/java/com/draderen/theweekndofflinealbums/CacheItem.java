package com.draderen.theweekndofflinealbums;

/**
 * One entry of an audio cache: the download's status, the local path, whether the file is on
 * disk, and an int value that callers may set.
 */
public final class CacheItem {
    public enum Status { QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY }

    Status status = Status.READY;
    String path = "";
    boolean exists;
    int value;

    /** A new entry with nothing downloaded. */
    static CacheItem empty() {
        return new CacheItem();
    }
}
