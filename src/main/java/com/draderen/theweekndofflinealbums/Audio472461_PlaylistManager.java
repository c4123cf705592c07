/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. Each job records its progress as a
 * PlaylistStatus, both in a field and in private shared preferences under the key "STATUS", so the
 * static readStatus helpers let other components ask whether a job is running. A loaded or
 * expanded playlist is kept in the static currentPlaylist, which expand and save then read as
 * their input, so a load or setCurrentPlaylist must come first for those to have anything to work
 * on. Cancel requests arrive through onStartCommand on the main thread, which flags and cancels
 * the active loader or expander while onHandleIntent is still busy.
 */
package com.draderen.theweekndofflinealbums;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio472461_PlaylistManager extends IntentService {

    /**
     * Preferences file holding the last status written by updateStatus and read by readStatus.
     */
    private static final String PREFS_NAME = "com.example.theweekndofflinealbums.Audio472461.PlaylistManager";

    private static final String ACTION_LOAD = "com.example.theweekndofflinealbums.Audio472461.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.example.theweekndofflinealbums.Audio472461.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.example.theweekndofflinealbums.Audio472461.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.example.theweekndofflinealbums.Audio472461.PlaylistManager.action.CANCEL";

    /**
     * Outcome actions sent through LocalBroadcastManager, so only receivers registered in this
     * app's process get them.
     */
    private static final String ACTION_ERROR = "com.example.theweekndofflinealbums.Audio472461.PlaylistManager.broadcast.ERROR";
    private static final String ACTION_PLAYLIST_SAVED = "com.example.theweekndofflinealbums.Audio472461.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_LOADED = "com.example.theweekndofflinealbums.Audio472461.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.example.theweekndofflinealbums.Audio472461.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.example.theweekndofflinealbums.Audio472461.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Extra keys; EXTRA_FILENAME is read from request intents and also put on outgoing broadcasts.
     */
    private static final String EXTRA_FILENAME = "com.example.theweekndofflinealbums.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.example.theweekndofflinealbums.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_STATUS = "com.example.theweekndofflinealbums.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.example.theweekndofflinealbums.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.example.theweekndofflinealbums.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.example.theweekndofflinealbums.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.theweekndofflinealbums.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.theweekndofflinealbums.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.theweekndofflinealbums.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static, so the playlist outlives a service instance that is destroyed once its queue is
     * empty; load and expand replace it.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcaster;

    /**
     * These are written on the worker thread and read on the main thread in onStartCommand and
     * onDestroy, hence volatile. The status field starts as UNKNOWN in each instance, while the
     * preferences keep the last value across instances.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Nothing clears this, so once set, every later load or expand request handled by the same
     * instance reports cancellation.
     */
    private volatile boolean cancelled;

    public Audio472461_PlaylistManager() {
        super("Audio472461_PlaylistManager");
    }

    public static String getPrefix() {
        return "com.example.theweekndofflinealbums.Audio472461.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * Returns UNKNOWN when no status has been stored yet. Enum.valueOf throws
     * IllegalArgumentException on a string that is not a constant name; in this code the stored
     * values only come from name() in updateStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = cw.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist; a load intent without this
     * extra gets a one-day limit instead.
     */
    static Intent createLoadIntent(Context context, String pathname) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio472461_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, pathname);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);  // No age limit.
        return intent;
    }

    /**
     * The field is set first, then the preference is written with commit(), which blocks the
     * worker thread until the value is stored, so readStatus sees it once this returns.
     */
    private void updateStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status name tells receivers which failure happened, for example NOT_FOUND,
     * ERROR_LOADING, CANCELLED_LOADING or ERROR_SAVING.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Returns a playlist only when the file opens, the loader is neither cancelled nor failed, and
     * the file is not stale; otherwise it returns null with the status set to STALE, NOT_FOUND or
     * ERROR_LOADING, or left at LOADING after a cancel. The loader goes into the field so
     * onStartCommand and onDestroy can cancel it mid-read.
     */
    private Playlist loadPlaylist(String pathname, long maxAgeMillisecs) {
        Playlist result = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long start = System.currentTimeMillis();
                loader.open(this, pathname);
                // If open() ends cancelled, null is returned and the status is left as the caller
                // set it (LOADING); if it failed, the status is ERROR_LOADING.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = start - loader.timestamp;
                    // Example: with maxAgeMillisecs 86,400,000 and a timestamp 90,000,000 ms
                    // before start, age exceeds the limit and the result is STALE; a timestamp
                    // later than start gives a negative age, which also counts as stale.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        updateStatus(PlaylistStatus.STALE);
                    } else {
                        // AudioService hears about the new playlist here, before onHandleIntent
                        // stores it and sends the loaded broadcast.
                        result = loader.createPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if (loader.isFailed()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * A null playlist, or a null or empty filename, goes straight to ERROR_SAVING with an error
     * broadcast. Success returns early, so only bad input or an IOException reaches the code after
     * the if block.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            updateStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) { return; }
            try {
                loader.save(this, filename);
                updateStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(ACTION_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(intent);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }

        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is left running, so destroying the service does
        // not cancel a save in progress; an unfinished expander is always cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) { return; }

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) { // LOADING requested
            updateStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The one-day default applies only when the intent carries no max-age extra.
            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    86400000L); // One day.
            if (filename != null && !"".equals(filename)) {
                Playlist result = loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation is checked before the result, so a cancel that lands after the file
                // was read still reports CANCELLED_LOADING and drops the playlist. The expander
                // test also looks at any expander left from an earlier request handled by this
                // instance.
                if (cancelled ||
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (result != null) {
                    if (result != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast, so a receiver calling getCurrentPlaylist
                        // sees the new playlist.
                        currentPlaylist = result;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // Reached with status STALE, NOT_FOUND or ERROR_LOADING, since cancellation
                    // was handled above; the status name goes into the broadcast.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
            } else {
                // A missing or empty filename counts as a load error.
                updateStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        } else if (ACTION_EXPAND.equals(action)) { // EXPANDING requested
            updateStatus(PlaylistStatus.EXPANDING);

            boolean saveAfterExpanding = false;

            // Works on a snapshot of the shared playlist; with none loaded, ERROR_EXPANDING is
            // broadcast without a filename or id.
            Playlist playlist = currentPlaylist;
            Playlist expandedPlaylist = null;
            String playlistID = null;

            if (playlist != null) {
                playlistID = playlist.id;

                // Callers must supply all four array ids; a missing one reads as 0, which is not a
                // resource id that getStringArray can resolve.
                int filenamesResID =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResID =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResID =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int tracktypesResID =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                // Only an empty filename disables saving; a null one still reads the flag, and
                // savePlaylist then reports ERROR_SAVING.
                if (!"".equals(filename)) {
                    saveAfterExpanding =
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }

                Resources resources;
                // Checks for a cancel that arrived before any expansion work started.
                if (cancelled) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null &&
                        (resources = getResources()) != null &&
                        (expander = new Playlist.PlaylistExpander(playlist.id, playlist.name)) != null) {
                    String files[] = resources.getStringArray(filenamesResID);
                    String titles[] = resources.getStringArray(titlesResID);
                    String descriptions[] = resources.getStringArray(descriptionsResID);
                    String tracktypes[] = resources.getStringArray(tracktypesResID);
                    expander.title = playlist.title;
                    expander.artist = playlist.artist;
                    expander.description = playlist.description;
                    expander.album = playlist.album;
                    expandedPlaylist = expander.addTracks(files, titles, descriptions, tracktypes).build();
                }

                // A cancel during expansion wins over any built playlist, which is then discarded.
                if (expander != null && expander.isCancelled()) { // Playlist expansion has been cancelled?
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistID);
                } else if (expandedPlaylist != null) {
                    updateStatus(PlaylistStatus.EXPANDED);
                    // AudioService is notified before currentPlaylist is replaced and the expanded
                    // broadcast is sent.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    Intent broadcastIntent = new Intent();
                    if (expandedPlaylist != null) {
                        broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                    // The status then moves from EXPANDED to SAVING and ends as SAVED or
                    // ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistID);
                }
            } else {
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again when its inputs are valid, or ERROR_SAVING when they
            // are not.
            updateStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand().
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Runs on the main thread, so it can act while onHandleIntent is blocked on a load or
            // expand. It marks the loader cancelled directly, cancels the expander, and stops the
            // service, which also triggers the cancel checks in onDestroy.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still passed to the superclass, which queues it for onHandleIntent;
        // there it matches the cancel branch and does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}
