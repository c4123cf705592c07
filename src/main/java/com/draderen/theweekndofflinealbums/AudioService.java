/*
 * Plays one cached track at a time. play starts the service with a PLAY intent that carries a file
 * path. onStartCommand releases any current MediaPlayer, then prepares and starts a new one on
 * that path. The two playlist callbacks only store the latest playlist in a static field that
 * every instance shares.
 */
package com.draderen.theweekndofflinealbums;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;

/**
 * The app's audio service: keeps the playlist that the playlist managers tell it of, and plays a
 * cached track file with the platform's MediaPlayer.
 */
public class AudioService extends Service {
    static final String ACTION_PLAY = "com.draderen.theweekndofflinealbums.AudioService.action.PLAY";
    static final String EXTRA_PATH = "com.draderen.theweekndofflinealbums.AudioService.extra.PATH";

    private static volatile Playlist sPlaylist;
    MediaPlayer player;

    static void onPlaylistLoaded(Playlist playlist) {
        sPlaylist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist) {
        sPlaylist = playlist;
    }

    static void play(Context context, String path) {
        context.startService(new Intent(ACTION_PLAY, null, context, AudioService.class)
            .putExtra(EXTRA_PATH, path));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
            // Releasing first makes a new tap stop the track that was playing rather than play
            // both.
            if (player != null) {
                player.release();
            }
            player = new MediaPlayer();
            try {
                player.setDataSource(intent.getStringExtra(EXTRA_PATH));
                // prepare is synchronous on the service's main thread. A missing or unreadable
                // file ends in the catch and is only logged.
                player.prepare();
                player.start();
            } catch (IOException ex) {
                Log.e("AudioService", "Unable to play " + intent.getStringExtra(EXTRA_PATH), ex);
            }
        }
        // The system does not restart the service with a null intent after its process is killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
