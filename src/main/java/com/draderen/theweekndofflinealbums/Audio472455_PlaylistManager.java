/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Progress is written as a PlaylistStatus to
 * private SharedPreferences, so other components can poll it through the static getStatus, isBusy,
 * isSaving and isExpanding. A playlist that loads or expands successfully is kept in the static
 * loadedPlaylist, and expand and save read it from there. Expand therefore needs a successful
 * load, or a call to setLoadedPlaylist, first. Cancel intents are caught in onStartCommand on the
 * main thread and flag the current loader or expander, which the worker checks after each step.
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

public class Audio472455_PlaylistManager extends IntentService {

    /**
     * Actions handled in onHandleIntent; ACTION_CANCEL takes effect in onStartCommand before it is
     * queued.
     */
    public static final String ACTION_LOAD   = "com.example.theweekndofflinealbums.Audio472455.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.example.theweekndofflinealbums.Audio472455.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE   = "com.example.theweekndofflinealbums.Audio472455.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.example.theweekndofflinealbums.Audio472455.PlaylistManager.action.CANCEL";

    public static final String EXTRA_FILENAME = "com.example.theweekndofflinealbums.PlaylistManager.extra.FILENAME";
    /**
     * For a load, a value of zero or less accepts a file of any age; if the extra is absent,
     * onHandleIntent uses 86,400,000 ms, i.e. 24 hours.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.example.theweekndofflinealbums.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * All four resource-id extras are read by ACTION_EXPAND and passed straight to
     * Resources.getStringArray, defaulting to 0 when absent.
     */
    public static final String EXTRA_FILES_RES_ID = "com.example.theweekndofflinealbums.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.example.theweekndofflinealbums.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.theweekndofflinealbums.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.theweekndofflinealbums.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when EXTRA_FILENAME is not the empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.theweekndofflinealbums.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Common prefix of the action and broadcast names; the extra keys use a different prefix
     * without Audio472455.
     */
    public static String getNamePrefix() {
        return "com.example.theweekndofflinealbums.Audio472455.PlaylistManager.";
    }

    // Broadcasts
    public static final String BROADCAST_PLAYLIST_LOADED = "com.example.theweekndofflinealbums.Audio472455.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Sent when a load ends without a playlist; EXTRA_STATUS tells STALE, NOT_FOUND and
     * ERROR_LOADING apart.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.example.theweekndofflinealbums.Audio472455.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.example.theweekndofflinealbums.Audio472455.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.example.theweekndofflinealbums.Audio472455.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Carries EXTRA_STATUS, plus the filename and playlist id when they are known.
     */
    public static final String BROADCAST_ERROR = "com.example.theweekndofflinealbums.Audio472455.PlaylistManager.broadcast.ERROR";


    /**
     * Value is a PlaylistStatus constant name, as produced by name().
     */
    public static final String EXTRA_STATUS      = "com.example.theweekndofflinealbums.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.example.theweekndofflinealbums.PlaylistManager.extra.PLAYLIST_ID";

    private static final String PREFS_NAME = "com.example.theweekndofflinealbums.Audio472455.PlaylistManager";
    private static final String STATUS     = "STATUS";

    /**
     * Static, so it outlives a single service instance and is shared with package code through the
     * getter and setter; written by the worker after a successful load or expansion.
     */
    private static Playlist loadedPlaylist;

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Last status this instance set; broadcasts read this field rather than going back to the
     * preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Returns UNKNOWN when nothing has been stored yet; stored values come from setStatus via
     * name(), so valueOf maps them back to the constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if((prefs != null) && prefs.contains(STATUS)) {
            String statusString = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(statusString);
        }
        return result;
    }
    /**
     * commit() writes synchronously on the worker thread, so a getStatus call made after this
     * returns sees the new value.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if(prefsEditor != null) {
                prefsEditor.putString(STATUS, playlistStatus.name());
                prefsEditor.commit();
            }
        }
    }
    /**
     * True only while a load or an expansion is under way; SAVING does not count.
     */
    static boolean isBusy(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return ((playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING));
    }

    /**
     * EXPANDING counts as saving as well as SAVING itself.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return ((playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Set on the main thread and read on the worker thread; nothing in this class clears it again
     * for the life of the instance.
     */
    private volatile boolean cancelled;
    /**
     * Holds the current operation so onStartCommand and onDestroy can cancel it from another
     * thread; savePlaylist also replaces it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;


    private LocalBroadcastManager broadcaster;

    @Override
    public void onCreate() {
        super.onCreate();
        // Local broadcasts stay inside the app process.
        broadcaster = LocalBroadcastManager.getInstance(Audio472455_PlaylistManager.this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread while the worker may be busy with an earlier request, which is
        // what lets a cancel interrupt it. The intent is still handed to super and queued, but
        // onHandleIntent does nothing for it.
        if(intent != null) {
            if(ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if(loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if(expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A max age of 0 makes the load accept the file whatever its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(ACTION_LOAD, null, context, Audio472455_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }


    public Audio472455_PlaylistManager() {
        // Name given to the worker thread.
        super("Audio472455_PlaylistManager");
    }

    /**
     * Returns a playlist only if the file opens, the loader is neither cancelled nor failed, and
     * the age check passes. Otherwise it returns null and sets the status to STALE, ERROR_LOADING
     * or NOT_FOUND. After a cancel the status stays LOADING and the caller detects the
     * cancellation.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if(loader != null) {
            try {
                // The age is measured from the time this load started.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                if((!loader.isCancelled()) && (!loader.isFailed())) {
                    // The age test reads as maxAge <= 0 || (0 <= age <= maxAge). Example: with
                    // maxAge 86,400,000 and a file saved 172,800,000 ms ago, the playlist is STALE
                    // and null is returned; a timestamp in the future gives a negative age, which
                    // is also STALE unless maxAge <= 0.
                    long age = now - loader.timestamp;
                    // A max age of zero or less means any age is accepted
                    if((maxAgeMillis <= 0L) || (age >= 0) && (age <= maxAgeMillis)) {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears about the playlist here, before onHandleIntent
                        // broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if(loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfX) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // to produce NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioX) {
                ioX.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    @Override
    public void onDestroy() {
        // Cancel a running load unless a save is in progress; always cancel a running expansion
        if(status != PlaylistStatus.SAVING) {
            // savePlaylist also works through this loader field, so it is skipped while SAVING to
            // avoid marking a save as cancelled.
            if((loader != null) && (loader.isPending() || loader.isRunning())) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if((expander != null) && (expander.isPending() || expander.isRunning())) expander.cancel();
        super.onDestroy();
    }

    /**
     * Puts the current status in the intent so receivers can tell which operation failed; null
     * filename or id are left out.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            i.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(i);
    }

    /**
     * Rejects a null playlist and a null or empty filename with ERROR_SAVING. Otherwise it writes
     * through a new loader and broadcasts SAVED, or ERROR with ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Set before writing, so onDestroy leaves the loader running during the save.
        setStatus(PlaylistStatus.SAVING);

        Intent i;
        // Replacing the field means cancels from now on target the saving loader instead of any
        // earlier load.
        loader = new Playlist.PlaylistLoader(playlist);
        if(loader == null) return;
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            i = new Intent();
            i.setAction(BROADCAST_PLAYLIST_SAVED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(i);
        } catch (IOException ioX) {
            ioX.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            i = new Intent();
            i.setAction(BROADCAST_ERROR);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra(EXTRA_FILENAME, filename);
            i.putExtra(EXTRA_STATUS, status.name());
            broadcaster.sendBroadcast(i);
        }

    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if(intent != null) {
            Intent i;
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                Playlist playlist = null;
                // Persisted before validation, so isBusy reports true at once.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                }
                // See if we were cancelled while loading
                if(cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && (expander.isCancelled()))) {
                    // Reached after any cancel, even one that arrived after loadPlaylist set FRESH
                    // and notified AudioService; the status becomes CANCELLED_LOADING and an error
                    // is broadcast instead of LOADED.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast so a receiver calling getLoadedPlaylist gets
                        // this playlist.
                        loadedPlaylist = playlist;
                        i.putExtra(EXTRA_FILENAME, filename);
                        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(i);
                    }
                } else {
                    // Example: a stale file leaves status STALE, which is sent here with the
                    // filename.
                    i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(EXTRA_STATUS, status.name());
                    i.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(i);
                }
            }

            else if(ACTION_EXPAND.equals(action)) {
                // While EXPANDING, isBusy, isSaving and isExpanding all return true.
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the result of an earlier load; with none loaded it fails
                // immediately.
                Playlist playlist = loadedPlaylist;
                if(playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Captured up front so the cancellation and error broadcasts below can name the
                // playlist.
                String playlistId = playlist.id;
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename gets past this check, but savePlaylist later rejects it with
                // ERROR_SAVING.
                boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expanded = null;
                // A cancel that arrived before expansion began stops here without building
                // anything.
                if(cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if(playlist != null) {
                    Resources resources = getResources();
                    if(resources != null) {
                        // The expander starts from the loaded playlist's id, title and metadata,
                        // and then takes the four resource arrays together.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if(expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.description = playlist.description;
                            expander.imageUrl = playlist.imageUrl;
                            expander.author = playlist.author;
                            expander.link = playlist.link;
                            expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // See if we were cancelled while expanding
                if((expander != null) && expander.isCancelled()) {
                    // A cancelled expansion discards its result, so loadedPlaylist keeps the
                    // unexpanded playlist.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if(expanded != null) {
                    // Order: status, AudioService, loadedPlaylist, broadcast, then the optional
                    // save, which moves the status on to SAVING and then SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expanded);
                    if(expanded != null) {
                        i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // A later ACTION_SAVE now writes the expanded version.
                        loadedPlaylist = expanded;
                        i.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        broadcaster.sendBroadcast(i);
                    }
                    if(saveAfterExpanding) {
                        savePlaylist(expanded, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }

            else if(ACTION_SAVE.equals(action)) {
                // Saves whatever loadedPlaylist holds; if nothing is loaded, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = loadedPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }

            else if(ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }
}
