/*
 * Hooks an album into AlbumActivity through its manager's static accessors and four helper
 * classes; dialog 2 here lists genre where every other album lists year.
 */
package com.draderen.theweekndofflinealbums;

import android.content.Intent;

/**
 * Album 3: its tracks through Audio472455_PlaylistManager; dialog 2 shows the fields below.
 */
public class Audio472455 extends AlbumActivity {
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoPath;
    boolean trackInfoShown;
    String statusMessage;

    /**
     * albumName yields Audio472455, so this screen's files are Audio472455.playlist and
     * Audio472455.cache; the array ids go out only when that playlist is missing.
     */
    public Audio472455() {
        super(R.array.album3_files, R.array.album3_titles, R.array.album3_descriptions, R.array.album3_track_types);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audio472455_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audio472455_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio472455_PlaylistManager.setLoadedPlaylist(playlist);
    }

    /**
     * Called on every tap, so each tap gets its own listener; while a download runs it waits in
     * the map by url, and a second tap on the same track replaces it.
     */
    @Override
    PlaylistListener newTrackListener(AudioItem item) {
        return new AudioItemTrackListener(this, item);
    }

    @Override
    InfoCallback newInfoCallback(AudioItem item) {
        return new AudioItemInfoCallback(this, item);
    }

    @Override
    Runnable newNoInfoRunnable(AudioItem item) {
        return new AudioItemInfoRunnable(this, item);
    }

    @Override
    Runnable newFailureRunnable() {
        return new TrackInfoErrorRunnable(this);
    }

    @Override
    String[] infoLines() {
        return new String[] {infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoPath};
    }

    @Override
    String keptMessage() {
        return statusMessage;
    }
}
