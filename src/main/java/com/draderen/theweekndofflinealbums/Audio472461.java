/*
 * Plugs an album into AlbumActivity through four helper classes and its manager; playlistMessage
 * is what report writes into the status view after a failed download or no network.
 */
package com.draderen.theweekndofflinealbums;

import android.content.Intent;

/**
 * Album 6: its tracks through Audio472461_PlaylistManager; dialog 2 shows the fields below.
 */
public class Audio472461 extends AlbumActivity {
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoPath;
    boolean trackInfoReady;
    String playlistMessage;

    /**
     * albumName gives Audio472461, so the cache file is Audio472461.cache and the manager is told
     * to load Audio472461.playlist once the cache service is bound.
     */
    public Audio472461() {
        super(R.array.album6_files, R.array.album6_titles, R.array.album6_descriptions, R.array.album6_track_types);
    }

    /**
     * With an action p.Audio472461.PlaylistManager.action.LOAD, managerExtra yields names such as
     * p.PlaylistManager.extra.FILENAME, and managerIntent swaps action.LOAD for EXPAND or
     * broadcast names.
     */
    @Override
    Intent createLoadIntent(String filename) {
        return Audio472461_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audio472461_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio472461_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    PlaylistListener newTrackListener(AudioItem item) {
        return new ItemPlaylistListener(this, item);
    }

    @Override
    InfoCallback newInfoCallback(AudioItem item) {
        return new ItemInfoCallback(this, item);
    }

    @Override
    Runnable newNoInfoRunnable(AudioItem item) {
        return new ItemDialogRunnable(this, item);
    }

    @Override
    Runnable newFailureRunnable() {
        return new UnableToGetInfoRunnable(this);
    }

    @Override
    String[] infoLines() {
        return new String[] {infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoPath};
    }

    @Override
    String keptMessage() {
        return playlistMessage;
    }
}
