/*
 * Connects an album to AlbumActivity; unlike the others its dialog 2 ends with the track's
 * description, and its helpers set trackInfoShown once that dialog is filled.
 */
package com.draderen.theweekndofflinealbums;

import android.content.Intent;

/**
 * Album 5: its tracks through Audio472459_PlaylistManager; dialog 2 shows the fields below.
 */
public class Audio472459 extends AlbumActivity {
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackComment;
    String trackDescription;
    boolean trackInfoShown;
    String statusMessage;

    /**
     * Sent to the manager, with FILENAME Audio472459.playlist and SAVE_AFTER_EXPANDING true, when
     * no saved playlist exists.
     */
    public Audio472459() {
        super(R.array.album5_files, R.array.album5_titles, R.array.album5_descriptions, R.array.album5_track_types);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audio472459_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audio472459_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio472459_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    PlaylistListener newTrackListener(AudioItem item) {
        return new Audio472459ResultListener(this, item);
    }

    /**
     * Built inside runOnUiThread after the worker thread reads the tags, so the callback writes
     * the fields on the UI thread.
     */
    @Override
    InfoCallback newInfoCallback(AudioItem item) {
        return new Audio472459InfoCallback(this, item);
    }

    @Override
    Runnable newNoInfoRunnable(AudioItem item) {
        return new Audio472459InfoRunnable(this, item);
    }

    @Override
    Runnable newFailureRunnable() {
        return new Audio472459ErrorRunnable(this);
    }

    /**
     * updateDisplay joins these six with newlines into dialog 2's text and drops the old dialog so
     * the next showDialog(2) rebuilds it.
     */
    @Override
    String[] infoLines() {
        return new String[] {trackTitle, trackArtist, trackAlbum, trackYear, trackComment, trackDescription};
    }

    @Override
    String keptMessage() {
        return statusMessage;
    }
}
