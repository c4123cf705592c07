/*
 * Runs a background service that loads, expands and saves a playlist on one worker thread, taking
 * commands as intents and reporting results as local broadcasts inside the app process. Each
 * request passes through onHandleIntent, which stores a PlaylistStatus in a private
 * shared-preferences file before and after the work. The static helpers read that file, so other
 * components can tell whether loading, expanding or saving is under way. The current playlist sits
 * in a static field shared with the rest of the package, and a successful load or expansion
 * replaces it before its broadcast goes out. Cancel requests are caught in onStartCommand on the
 * main thread, so they can reach the loader or expander the worker thread is still running.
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

public class Audio472457_PlaylistManager extends IntentService {
    /**
     * Prefix for the intent actions handled and broadcast by PlaylistManager
     */
    public static String getActionPrefix() {
        return "com.sampledev.theweekndofflinealbums.Audio472457.PlaylistManager.";
    }

    private static final String ACTION_PREFIX
            = getActionPrefix();

    public static final String ACTION_LOAD_PLAYLIST
            = ACTION_PREFIX + "action.LOAD";

    public static final String ACTION_EXPAND_PLAYLIST
            = ACTION_PREFIX + "action.EXPAND";

    public static final String ACTION_CANCEL
            = ACTION_PREFIX + "action.CANCEL";

    public static final String ACTION_SAVE_PLAYLIST
            = ACTION_PREFIX + "action.SAVE";

    /**
     * Broadcast actions share the action prefix plus "broadcast.", so they can never equal one of
     * the command actions above.
     */
    private static final String BROADCAST_ACTION_PREFIX
            = ACTION_PREFIX + "broadcast.";

    public static final String BROADCAST_ACTION_ERROR
            = BROADCAST_ACTION_PREFIX + "ERROR";

    public static final String BROADCAST_ACTION_PLAYLIST_LOADED
            = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";

    public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED
            = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED
            = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";

    public static final String BROADCAST_ACTION_PLAYLIST_SAVED
            = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";

    private static final String EXTRA_PREFIX =
            "com.sampledev.theweekndofflinealbums.PlaylistManager";

    public static final String EXTRA_FILENAME
            = EXTRA_PREFIX + ".extra.FILENAME";

    public static final String EXTRA_MAX_AGE_MILLISECS
            = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";

    public static final String EXTRA_FILES_RES_ID
            = EXTRA_PREFIX + ".extra.FILES_RES_ID";

    public static final String EXTRA_TITLES_RES_ID
            = EXTRA_PREFIX + ".extra.TITLES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID
            = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID
            = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";

    public static final String EXTRA_SAVE_AFTER_EXPANDING
            = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";

    public static final String EXTRA_STATUS
            = EXTRA_PREFIX + ".extra.STATUS";

    public static final String EXTRA_PLAYLIST_ID
            = EXTRA_PREFIX + ".extra.PLAYLIST_ID";

    /**
     * One day in milliseconds: 24*60*60*1000 = 86,400,000, which still fits in an int before it is
     * widened to long. It applies only when a load intent carries no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS =
            24*60*60*1000;

    /**
     * Name of the private preferences file that holds the last status, so the status outlives this
     * service instance.
     */
    private static final String SP_PLAYLIST_MANAGER =
            "com.sampledev.theweekndofflinealbums.Audio472457.PlaylistManager";

    private static final String SP_STATUS = "STATUS";

    /**
     * Static, so it is shared by every service instance in the process and outlives onDestroy; the
     * package reaches it through getPlaylist and setPlaylist.
     */
    private static Playlist playlist;

    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * changes these fields on the worker thread.
     */
    private volatile PlaylistStatus status
            = PlaylistStatus.UNKNOWN;

    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    private volatile boolean cancelled;

    public Audio472457_PlaylistManager() {
        // IntentService uses this string to name its worker thread.
        super("Audio472457_PlaylistManager");
    }

    @SuppressWarnings({"SameParameterValue"})
    static Intent createLoadIntent(Context context, String filename) {

        Intent result =
                new Intent(ACTION_LOAD_PLAYLIST, null, context,
                        Audio472457_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so a playlist loaded
        // through this intent is never reported STALE.
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    /**
     * Returns the playlist only if the file opens without failure or cancellation and is fresh
     * enough. Otherwise it returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        PlaylistStatus statusOnError;

        // Stored in the field before open() so a cancel from onStartCommand can mark this loader
        // while it runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before open() so that the time spent reading does not add to
                // the measured age.
                long nowAsMillis = System.currentTimeMillis();

                loader.open(this,filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long playlistAgeMillis
                            = nowAsMillis - loader.timestamp;
                    // Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms old, the age
                    // exceeds the limit and the result is STALE with a null playlist. A timestamp
                    // in the future gives a negative age and is also STALE.
                    if (maxAgeMillis > 0
                            && (playlistAgeMillis < 0
                            || playlistAgeMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is notified before onHandleIntent sends its broadcast.
                        AudioService.onPlaylistLoaded(result);

                    }
                }
                // If the loader was cancelled, no status is set here, and the stored status stays
                // LOADING.
                statusOnError = loader.isFailed() ? PlaylistStatus.ERROR_LOADING : null;
            } catch (FileNotFoundException ex) {
                // A missing file is its own status, so receivers can treat it as "no saved
                // playlist yet" rather than as a read failure.
                statusOnError = PlaylistStatus.NOT_FOUND;
            } catch (IOException ex) {
                ex.printStackTrace();
                statusOnError = PlaylistStatus.ERROR_LOADING;
            }
            if (statusOnError != null) {
                setStatus(statusOnError);
            }
        }
        return result;
    }

    /**
     * Reads the persisted status, not the field, so it works from any context without a running
     * service. It returns UNKNOWN when nothing has been stored. A stored string that names no
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper ctxWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sp
                = ctxWrapper.getSharedPreferences(
                SP_PLAYLIST_MANAGER,
                Context.MODE_PRIVATE);
        if (sp != null
                && sp.contains(SP_STATUS)) {
            String s
                    = sp.getString(
                    SP_STATUS, PlaylistStatus.UNKNOWN.name());
            result
                    = PlaylistStatus.valueOf(s);
        }
        return result;
    }

    static void setPlaylist(Playlist plst) {

        Audio472457_PlaylistManager.playlist = plst;
    }

    /**
     * Writes plst to filename through a loader that wraps it. It broadcasts PLAYLIST_SAVED on
     * success, and ERROR_SAVING through broadcastError on a null playlist, a null or empty name,
     * or an IOException.
     */
    private void savePlaylist(Playlist plst,
                              String filename) {
        boolean success = plst != null
                && filename != null
                && !"".equals(filename);

        if (success) {
            setStatus(PlaylistStatus.SAVING);

            // Kept in the loader field so onDestroy sees it; while status is SAVING, onDestroy
            // leaves this loader alone.
            loader = new Playlist.PlaylistLoader(plst);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sets the field first, then commits to preferences synchronously, so the static readers see
     * the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus pls) {
        status = pls;
        SharedPreferences sp
                = getSharedPreferences(SP_PLAYLIST_MANAGER,
                Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor e = sp.edit();
            if (e != null) {
                e.putString(SP_STATUS, pls.name());
                e.commit();
            }
        }
    }

    /**
     * Takes its status extra from the current field, so callers must call setStatus before calling
     * this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ACTION_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }

    static Playlist getPlaylist() {
        return playlist;
    }

    /**
     * The static checks below read the persisted status only, so a stale value from a process that
     * ended mid-work is reported as it was stored.
     */
    static boolean isExpanding(ContextWrapper ctxWrapper) {
        return readStatus(ctxWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctxWrapper) {
        PlaylistStatus s = readStatus(ctxWrapper);
        return s == PlaylistStatus.LOADING
                || s == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctxWrapper) {
        PlaylistStatus s = readStatus(ctxWrapper);
        return s == PlaylistStatus.SAVING
                || s == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set once here; every broadcast in this class goes through this manager and stays inside
        // the app process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Lifecycle method called when the service is destroyed.
     * Here we cancel any PlaylistLoader or PlaylistExpander
     * that is still in progress.
     */
    @Override
    public void onDestroy() {
        // A save in progress is not marked cancelled on destroy; a loading loader or a running
        // expander is.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {

                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {

                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Called on the worker thread, one intent at a time in arrival order, after onStartCommand has
     * already handled any cancel.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null) {
            return;
        }

        String action = intent.getAction();
        if (ACTION_LOAD_PLAYLIST.equals(action)) {

            // Set before the filename is checked, so isLoadingOrExpanding reports true from the
            // moment this request starts.
            setStatus(PlaylistStatus.LOADING);
            String f = intent.getStringExtra(EXTRA_FILENAME);
            long maxAge = intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS,
                    DEFAULT_MAX_AGE_MILLISECS);
            if (f == null || "".equals(f)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(f, null);
                return;
            }
            Playlist lp = loadPlaylist(f, maxAge);
            // If a cancel flag was set on the service, loader or expander, the outcome is reported
            // as CANCELLED_LOADING, even if a playlist was loaded.
            if (!cancelled
                    && (loader == null || !loader.isCancelled())
                    && (expander == null || !expander.isCancelled())) {
                // The status extra lets receivers tell NOT_FOUND, STALE and ERROR_LOADING apart.
                if (lp == null) {

                    Intent i = new Intent();
                    i.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(EXTRA_STATUS, status.name());
                    i.putExtra(EXTRA_FILENAME, f);
                    broadcastManager.sendBroadcast(i);
                } else {
                    if (lp != null) {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);

                        // Stored before the broadcast, so a receiver that calls getPlaylist gets
                        // this playlist.
                        playlist = lp;

                        i.putExtra(EXTRA_FILENAME, f);
                        i.putExtra(EXTRA_PLAYLIST_ID, lp.id);
                        broadcastManager.sendBroadcast(i);
                    }
                }
            } else {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(f, null);
            }
        } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
            // Expansion works on the playlist most recently loaded or expanded; it fails at once
            // if there is none.
            setStatus(PlaylistStatus.EXPANDING);
            Playlist pl = playlist;
            if (pl == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // The id is kept before expansion so that every error broadcast below names the
            // playlist the request started from.
            String pid = pl.id;
            Playlist expandedPlaylist = null;
            // Each extra is a string-array resource id; the four arrays are passed together to
            // addTracks.
            int fileNamesResId
                    = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int infoTitlesResId
                    = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId
                    = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int typesResId
                    = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String f = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename turns saving off. A null filename with the flag set still yields
            // true, and savePlaylist then reports ERROR_SAVING.
            boolean save = !"".equals(f) && intent.getBooleanExtra(
                    EXTRA_SAVE_AFTER_EXPANDING, false);
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, pl.id);
                return;
            } else {
                if (pl != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // Stored in the field before addTracks() so a cancel arriving mid-expansion
                        // can reach it.
                        expander = new Playlist.PlaylistExpander(pl.id, pl.name);
                        if (expander != null) {
                            String[] fileNames
                                    = res.getStringArray(fileNamesResId);
                            String[] infoTitles
                                    = res.getStringArray(infoTitlesResId);
                            String[] descriptions
                                    = res.getStringArray(descriptionsResId);
                            String[] trackTypes
                                    = res.getStringArray(typesResId);
                            // The new playlist copies these fields from the source playlist; only
                            // the track list comes from the resource arrays.
                            expander.author = pl.author;
                            expander.copyright = pl.copyright;
                            expander.description = pl.description;
                            expander.artwork = pl.artwork;
                            expandedPlaylist = expander.addTracks(fileNames, infoTitles, descriptions, trackTypes).build();
                        }
                    }
                }
            }
            // Checked after addTracks() because a cancel can arrive while it runs.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, pid);
            } else {
                if (expandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, pid);
                } else {

                    // Order matters: status, then AudioService, then the static field and
                    // broadcast, then the optional save. The save moves status on to SAVING and
                    // then to SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);

                    // Receives the expanded playlist.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null) {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);

                        playlist = expandedPlaylist;

                        i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(i);
                    }
                    if (save) {
                        savePlaylist(expandedPlaylist, f);
                    }
                }
            }
        } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
            // savePlaylist sets SAVING again for valid input; for invalid input it goes straight
            // to ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            Playlist pl = playlist;
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(pl, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {

                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {

                    expander.cancel();
                }
                // Asks the service to stop; the CANCEL intent is still passed to super and reaches
                // onHandleIntent, which ignores it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
