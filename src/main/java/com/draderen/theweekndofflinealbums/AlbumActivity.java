package com.draderen.theweekndofflinealbums;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * What the six album screens share: the cover above the album's track list, the playlist from the
 * screen's own PlaylistManager, offline play through AudioCacheService and AudioService, and the
 * track info dialog (2) behind its wait dialog (3). Each screen creates its own listener, info
 * callback and Runnables, which write the screen's own fields.
 */
abstract class AlbumActivity extends Activity {
    private static final String CACHE = "com.example.theweekndofflinealbums.AudioCache.broadcast.";
    private static final String CACHE_EXTRA = "com.example.theweekndofflinealbums.extra.";

    private final int filesResId;
    private final int titlesResId;
    private final int descriptionsResId;
    private final int trackTypesResId;
    AudioCacheService cacheService;
    ArrayAdapter<AudioItem> adapter;
    TextView statusView;
    /** The text of dialog 2, made by updateDisplay from the screen's fields. */
    String infoText = "";
    /** Listeners of tapped tracks whose files are being downloaded, by url. */
    private final Map<String, PlaylistListener> waiting = new HashMap<String, PlaylistListener>();
    private String failedUrl;

    AlbumActivity(int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
        this.filesResId = filesResId;
        this.titlesResId = titlesResId;
        this.descriptionsResId = descriptionsResId;
        this.trackTypesResId = trackTypesResId;
    }

    /** The LOAD intent of the screen's PlaylistManager. */
    abstract Intent createLoadIntent(String filename);

    abstract Playlist getCurrentPlaylist();

    abstract void setCurrentPlaylist(Playlist playlist);

    abstract PlaylistListener newTrackListener(AudioItem item);

    abstract InfoCallback newInfoCallback(AudioItem item);

    /** Runs when the track has no cached file to read tags from. */
    abstract Runnable newNoInfoRunnable(AudioItem item);

    /** Runs when the tags can't be read. */
    abstract Runnable newFailureRunnable();

    /** The lines of dialog 2, from the screen's fields. */
    abstract String[] infoLines();

    /** The message that the screen's listeners keep for codes -1 and -3. */
    abstract String keptMessage();

    /** The playlist and cache files of this screen, and the id of its playlist. */
    final String albumName() {
        return getClass().getSimpleName();
    }

    private Intent managerIntent(String action) {
        Intent load = createLoadIntent(albumName() + ".playlist");
        return new Intent(load.getAction().replace("action.LOAD", action)).setComponent(load.getComponent());
    }

    /** The managers' extras share one prefix, without the album's part of the action prefix. */
    private String managerExtra(String name) {
        return createLoadIntent("").getAction().replaceFirst("Audio\\d+\\.PlaylistManager\\.action\\.LOAD$",
            "PlaylistManager.extra." + name);
    }

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = ((LocalBinder<AudioCacheService>) binder).getService();
            cacheService.switchFile(albumName() + ".cache");
            startService(createLoadIntent(albumName() + ".playlist"));
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String url = intent.getStringExtra(CACHE_EXTRA + "FROM_URI");
            if (action.endsWith(".PLAYLIST_NOT_LOADED")) {
                expandAlbum();
            } else if (action.endsWith(".PLAYLIST_LOADED") || action.endsWith(".PLAYLIST_EXPANDED")) {
                showTracks(getCurrentPlaylist());
            } else if (action.equals(CACHE + "DOWNLOADED") && waiting.containsKey(url)) {
                waiting.remove(url).onResult(
                    new PlaylistResult(url, intent.getStringExtra(CACHE_EXTRA + "TO_PATH")));
            } else if (action.equals(CACHE + "STATUS_CHANGE")
                && CacheItem.Status.ERROR.name().equals(intent.getStringExtra(CACHE_EXTRA + "STATUS"))) {
                // the ERROR that follows carries the message
                failedUrl = intent.getStringExtra(CACHE_EXTRA + "FILE");
            } else if (action.equals(CACHE + "ERROR") && waiting.containsKey(failedUrl)) {
                String message = intent.getStringExtra(CACHE_EXTRA + "ERROR_MESSAGE");
                report(waiting.remove(failedUrl), TextUtils.isEmpty(message)
                    ? getString(R.string.download_failed) : message, -1);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.album);
        statusView = findViewById(R.id.status);
        adapter = new ArrayAdapter<AudioItem>(this, android.R.layout.simple_list_item_1);
        ListView tracks = findViewById(R.id.tracks);
        tracks.setAdapter(adapter);
        tracks.setOnItemClickListener((parent, view, position, id) -> playTrack(adapter.getItem(position)));
        tracks.setOnItemLongClickListener((parent, view, position, id) -> {
            showTrackInfo(adapter.getItem(position));
            return true;
        });
        IntentFilter filter = new IntentFilter();
        for (String result : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED"}) {
            filter.addAction(managerIntent("broadcast." + result).getAction());
        }
        for (String result : new String[] {"DOWNLOADED", "STATUS_CHANGE", "ERROR"}) {
            filter.addAction(CACHE + result);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
    }

    @Override
    protected void onStart() {
        super.onStart();
        bindService(new Intent(this, AudioCacheService.class), connection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        unbindService(connection);
        cacheService = null;
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onDestroy();
    }

    /** No saved playlist: the album's own becomes current and is expanded from its arrays, then saved. */
    private void expandAlbum() {
        setCurrentPlaylist(new Playlist(albumName(), getTitle().toString()));
        startService(managerIntent("action.EXPAND")
            .putExtra(managerExtra("FILES_RES_ID"), filesResId)
            .putExtra(managerExtra("TITLES_RES_ID"), titlesResId)
            .putExtra(managerExtra("DESCRIPTIONS_RES_ID"), descriptionsResId)
            .putExtra(managerExtra("TRACK_TYPES_RES_ID"), trackTypesResId)
            .putExtra(managerExtra("FILENAME"), albumName() + ".playlist")
            .putExtra(managerExtra("SAVE_AFTER_EXPANDING"), true));
    }

    private void showTracks(Playlist playlist) {
        adapter.clear();
        for (Playlist.Track track : playlist.tracks) {
            String url = getString(R.string.album_server) + track.file;
            adapter.add(new AudioItem(track.title, track.description, url,
                cacheService == null ? "" : cacheService.getAudioPath(url)));
        }
    }

    private void playTrack(AudioItem item) {
        PlaylistListener listener = newTrackListener(item);
        String path = cacheService.getAudioPath(item.url);
        if (cacheService.hasAudioFile(item.url) && new File(path).exists()) {
            listener.onResult(new PlaylistResult(item.url, path));
        } else if (cacheService.download(item.url)) {
            waiting.put(item.url, listener);
        } else {
            report(listener, getString(R.string.no_network), -3);
        }
    }

    private void report(PlaylistListener listener, String message, int code) {
        listener.onStatus(message, code);
        statusView.setText(keptMessage());
    }

    /** Plays the track's cached file. */
    void onTrackResult(AudioItem item, PlaylistResult result) {
        item.path = result.path;
        AudioService.play(this, result.path);
        statusView.setText(getString(R.string.playing, item.title));
    }

    /** Reads the track's tags off the main thread, behind the wait dialog. */
    private void showTrackInfo(AudioItem item) {
        showDialog(3);
        final boolean cached = cacheService.hasAudioFile(item.url);
        final String path = cacheService.getAudioPath(item.url);
        new Thread(() -> {
            if (!cached) {
                runOnUiThread(newNoInfoRunnable(item));
                return;
            }
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(path);
                TrackInfo info = new TrackInfo(
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));
                runOnUiThread(() -> newInfoCallback(item).onTrackInfo(info));
            } catch (RuntimeException ex) {
                runOnUiThread(newFailureRunnable());
            } finally {
                try {
                    retriever.release();
                } catch (IOException ex) {
                    // nothing more to free
                }
            }
        }).start();
    }

    /** The lookup is over; its wait dialog is gone. */
    void hideWaitDialog() {
        removeDialog(3);
    }

    /** No track stays selected in the list. */
    void resetSelection() {
        ((ListView) findViewById(R.id.tracks)).clearChoices();
    }

    /** Dialog 2 shows the fields as they are now; the next showDialog(2) makes it anew. */
    void updateDisplay() {
        infoText = TextUtils.join("\n", infoLines());
        removeDialog(2);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 3) {
            return new AlertDialog.Builder(this).setMessage(R.string.reading_track_info)
                .setCancelable(false).create();
        }
        return new AlertDialog.Builder(this).setTitle(R.string.track_info).setMessage(infoText)
            .setPositiveButton(android.R.string.ok, null).create();
    }
}
