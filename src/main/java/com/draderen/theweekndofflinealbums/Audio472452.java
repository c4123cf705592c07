/*
 * Connects an album to AlbumActivity: the base class reads its manager intents and loaded playlist
 * here and asks for new helpers on every tap, and those helpers fill the fields that infoLines and
 * keptMessage return.
 */
package com.draderen.theweekndofflinealbums;

import android.content.Intent;

/**
 * Album 2: its tracks through Audio472452_PlaylistManager; dialog 2 shows the fields below.
 */
public class Audio472452 extends AlbumActivity {
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackComment;
    String trackPath;
    boolean trackInfoReady;
    String statusMessage;

    /**
     * AlbumActivity puts these four ids into the EXPAND intent, sent only after the manager
     * reports no saved playlist.
     */
    public Audio472452() {
        super(R.array.album2_files, R.array.album2_titles, R.array.album2_descriptions, R.array.album2_track_types);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audio472452_PlaylistManager.createLoadIntent(this, filename);
    }

    /**
     * Read once the manager broadcasts PLAYLIST_LOADED or PLAYLIST_EXPANDED; showTracks walks its
     * tracks to fill the list.
     */
    @Override
    Playlist getCurrentPlaylist() {
        return Audio472452_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio472452_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    PlaylistListener newTrackListener(AudioItem item) {
        return new Audio472452ResultListener(this, item);
    }

    @Override
    InfoCallback newInfoCallback(AudioItem item) {
        return new Audio472452InfoCallback(this, item);
    }

    @Override
    Runnable newNoInfoRunnable(AudioItem item) {
        return new Audio472452InfoRunnable(this, item);
    }

    @Override
    Runnable newFailureRunnable() {
        return new Audio472452ErrorRunnable(this);
    }

    @Override
    String[] infoLines() {
        return new String[] {trackTitle, trackArtist, trackAlbum, trackYear, trackComment, trackPath};
    }

    /**
     * report puts this into the status view right after onStatus, so it shows the message the
     * listener just stored for code -1 or -3.
     */
    @Override
    String keptMessage() {
        return statusMessage;
    }
}
