/*
 * Ties one album to AlbumActivity, which gets its manager's intents and playlist here and asks for
 * new helpers on each tap or long press; the helpers write the fields below, which infoLines and
 * keptMessage hand back.
 */
package com.draderen.theweekndofflinealbums;

import android.content.Intent;

/**
 * Album 1: its tracks through Audio471013_PlaylistManager; dialog 2 shows the fields below.
 */
public class Audio471013 extends AlbumActivity {
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackComment;
    String trackPath;
    boolean trackInfoReady;
    String statusMessage;

    /**
     * The four array ids are sent to the manager only inside the EXPAND intent, which goes out
     * when no saved playlist exists.
     */
    public Audio471013() {
        super(R.array.album1_files, R.array.album1_titles, R.array.album1_descriptions, R.array.album1_track_types);
    }

    /**
     * AlbumActivity rewrites this action into the manager's other actions and extra names, so it
     * must end in Audio, digits, then .PlaylistManager.action.LOAD.
     */
    @Override
    Intent createLoadIntent(String filename) {
        return Audio471013_PlaylistManager.newLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audio471013_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio471013_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    PlaylistListener newTrackListener(AudioItem item) {
        return new Audio471013ResultListener(this, item);
    }

    @Override
    InfoCallback newInfoCallback(AudioItem item) {
        return new Audio471013InfoCallback(this, item);
    }

    @Override
    Runnable newNoInfoRunnable(AudioItem item) {
        return new Audio471013InfoRunnable(this, item);
    }

    @Override
    Runnable newFailureRunnable() {
        return new Audio471013ErrorRunnable(this);
    }

    @Override
    String[] infoLines() {
        // updateDisplay joins these with newlines, in this order, as the text of dialog 2.
        return new String[] {trackTitle, trackArtist, trackAlbum, trackYear, trackComment, trackPath};
    }

    @Override
    String keptMessage() {
        return statusMessage;
    }
}
