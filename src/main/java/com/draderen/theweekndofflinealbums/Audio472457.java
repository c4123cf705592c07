/*
 * Wires an album into AlbumActivity through its manager's getPlaylist and setPlaylist; its dialog
 * 2 ends with trackUrl where the others end with a path or description, and its status text comes
 * from lastError.
 */
package com.draderen.theweekndofflinealbums;

import android.content.Intent;

/**
 * Album 4: its tracks through Audio472457_PlaylistManager; dialog 2 shows the fields below.
 */
public class Audio472457 extends AlbumActivity {
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackComment;
    String trackUrl;
    boolean updated;
    String lastError;

    public Audio472457() {
        super(R.array.album4_files, R.array.album4_titles, R.array.album4_descriptions, R.array.album4_track_types);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audio472457_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audio472457_PlaylistManager.getPlaylist();
    }

    /**
     * expandAlbum stores a new Playlist here, named Audio472457 with the screen title, before it
     * sends EXPAND.
     */
    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio472457_PlaylistManager.setPlaylist(playlist);
    }

    @Override
    PlaylistListener newTrackListener(AudioItem item) {
        return new Audio472457ResultListener(this, item);
    }

    @Override
    InfoCallback newInfoCallback(AudioItem item) {
        return new Audio472457InfoCallback(this, item);
    }

    /**
     * Used when the cache service has no file for the track, so no tags can be read.
     */
    @Override
    Runnable newNoInfoRunnable(AudioItem item) {
        return new Audio472457InfoRunnable(this, item);
    }

    /**
     * Used when MediaMetadataRetriever throws a RuntimeException while opening the file or reading
     * tags.
     */
    @Override
    Runnable newFailureRunnable() {
        return new Audio472457ErrorRunnable(this);
    }

    @Override
    String[] infoLines() {
        return new String[] {trackTitle, trackArtist, trackAlbum, trackYear, trackComment, trackUrl};
    }

    @Override
    String keptMessage() {
        return lastError;
    }
}
