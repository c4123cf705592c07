/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. The playlist that has been loaded or expanded is
 * kept in a static field, so later EXPAND and SAVE requests work on it. Every step records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences, and the static helpers
 * read it back from there. A CANCEL intent is caught in onStartCommand on the main thread: it
 * raises a flag and cancels the active loader or expander, and onHandleIntent checks both after
 * doing its work.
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

public class Audio471013_PlaylistManager extends IntentService
{
    /**
     * Cancel requests are acted on in onStartCommand when they arrive, not in turn on the worker
     * thread.
     */
    static final String ACTION_CANCEL = "com.sampledev.theweekndofflinealbums.Audio471013.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.sampledev.theweekndofflinealbums.Audio471013.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = "com.sampledev.theweekndofflinealbums.Audio471013.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.sampledev.theweekndofflinealbums.Audio471013.PlaylistManager.action.SAVE";
    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.sampledev.theweekndofflinealbums.Audio471013.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_ACTION_PLAYLIST_LOADED = "com.sampledev.theweekndofflinealbums.Audio471013.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.sampledev.theweekndofflinealbums.Audio471013.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_ACTION_PLAYLIST_SAVED = "com.sampledev.theweekndofflinealbums.Audio471013.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ACTION_PLAYLIST_STATUS_ERROR = "com.sampledev.theweekndofflinealbums.Audio471013.PlaylistManager.broadcast.ERROR";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.sampledev.theweekndofflinealbums.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME = "com.sampledev.theweekndofflinealbums.PlaylistManager.extra.FILENAME";
    static final String EXTRA_FILES_RES_ID = "com.sampledev.theweekndofflinealbums.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.sampledev.theweekndofflinealbums.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID = "com.sampledev.theweekndofflinealbums.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.sampledev.theweekndofflinealbums.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.sampledev.theweekndofflinealbums.PlaylistManager.extra.STATUS";
    static final String EXTRA_TITLES_RES_ID = "com.sampledev.theweekndofflinealbums.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.sampledev.theweekndofflinealbums.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String PREFERENCES_NAME = "com.sampledev.theweekndofflinealbums.Audio471013.PlaylistManager";
    /**
     * Set in onCreate; every broadcast in this class goes through it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread. It is only ever
     * set to true, so once a cancel arrives, later LOAD and EXPAND requests handled by this
     * instance report a cancelled status.
     */
    private volatile boolean cancelled;
    /**
     * Each EXPAND request replaces the expander, and each load or save replaces the loader.
     * onStartCommand and onDestroy cancel whichever object is current.
     */
    private volatile Playlist.PlaylistExpander mExpander;
    private volatile Playlist.PlaylistLoader mLoader;
    /**
     * Static, so it is shared across service instances and with callers of getCurrentPlaylist and
     * setCurrentPlaylist. It is replaced only after a successful load or expand.
     */
    private static Playlist sCurrentPlaylist = null;
    /**
     * Only setStatus writes this value, and it copies the same value into preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    public Audio471013_PlaylistManager() {
        super("Audio471013_PlaylistManager");
    }
    
    /**
     * A max age of 0 turns off the staleness check in loadPlaylist. An intent built without this
     * extra gets the one-day default in onHandleIntent instead.
     */
    static Intent newLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio471013_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Returns null whenever nothing was restored: stale, missing, unreadable, cancelled or failed.
     * The cancelled case leaves the status unchanged; a failure is ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;
        // A fresh loader for every call, stored in the field so that a cancel arriving while the
        // file is opened reaches this load.
        mLoader = new Playlist.PlaylistLoader();
        if (mLoader != null)
        {
            try
            {
                // The clock is read before open. Age is therefore measured from the moment the
                // request started, not from when reading ended.
                long timeNow = System.currentTimeMillis();
                // Load saved playlist, and get time file/playlist was created.
                mLoader.open(this, filename);
                // If the load was cancelled and did not fail, neither branch runs and the status
                // stays at LOADING as set by onHandleIntent.
                if (!mLoader.isCancelled() && !mLoader.isFailed())
                {
                    // Example: with a max age of 86,400,000 ms and a timestamp 90,000,000 ms old,
                    // the age exceeds the limit and the result is STALE. A timestamp in the future
                    // gives a negative age, which is also STALE.
                    long ageMillis = timeNow - mLoader.timestamp;
                    // Is saved playlist file too old?
                    if ((maxAgeMillis > 0)
                        && ((ageMillis < 0) || (ageMillis > maxAgeMillis)))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        // Restore the playlist.
                        playlist = mLoader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist before onHandleIntent makes it
                        // current and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (mLoader.isFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException fnfex)
            {
                // This catch must come before the IOException catch, because FileNotFoundException
                // is a subclass and would otherwise be taken by the broader handler.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioex) { ioex.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    /**
     * Reads the name that setStatus stored and gives UNKNOWN when no status has ever been written.
     * valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = contextWrapper.getSharedPreferences(
                PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (pref != null && pref.contains("STATUS"))
        {
            String storedStatus = pref.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(storedStatus);
        }
        return status;
    }
    
    /**
     * The shared prefix of the action, broadcast and preferences names. The extra keys use a
     * shorter prefix and do not start with it.
     */
    public static String getActionPrefix() {
        return "com.sampledev.theweekndofflinealbums.Audio471013.PlaylistManager.";
    }
    
    static void setCurrentPlaylist(Playlist pl) {
        sCurrentPlaylist = pl;
    }
    
    /**
     * A null playlist, a null or empty filename, or an IOException from the loader all end in the
     * tail below: ERROR_SAVING plus an error broadcast carrying the filename, which may be null.
     * Only a completed save broadcasts PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist pl, String filename) {
        if (pl != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            mLoader = new Playlist.PlaylistLoader(pl);
            if (mLoader != null) {
                try {
                    mLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent localIntent = new Intent();
                    localIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
                    localIntent.addCategory("android.intent.category.DEFAULT");
                    localIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(localIntent);
                    // The return skips the error tail, which every other path reaches.
                    return;
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    /**
     * commit writes synchronously, so a readStatus call made right afterwards from another
     * component sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences pref = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (pref != null)
        {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null)
            {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }
    
    /**
     * Sends the current status name as EXTRA_STATUS, so callers must call setStatus first, and
     * every caller here does. The filename and playlist id extras are added only when they are
     * non-null.
     */
    private void broadcastError(String filename, final String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ACTION_PLAYLIST_STATUS_ERROR);
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(localIntent);
    }
    
    static Playlist getCurrentPlaylist() {
        return sCurrentPlaylist;
    }
    
    /**
     * These helpers read the persisted status, so any component with a ContextWrapper can check
     * progress without a reference to the service.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        return (readStatus(ctx) == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }
    
    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }
        
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // Halt any outstanding playlist file operation, but not while saving.
        if (status != PlaylistStatus.SAVING) {
            // A loader running a save is left alone. Otherwise, a running or pending loader is
            // marked cancelled by writing its state directly.
            if ((mLoader != null) && (mLoader.isRunning() || mLoader.isPending()))
            {
                mLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // Halt any outstanding expansion.
        if ((mExpander != null) && (mExpander.isRunning() || mExpander.isPending()))
        {
            mExpander.cancel();
        }
        super.onDestroy();
    }
    
    // phương thức này được gọi trên luồng worker sau khi onStartCommand ().
    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A null intent is ignored.
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                String playlistId = null;
                final String filename;
                // LOADING is stored before the extras are read, so even a rejected request passes
                // through LOADING on its way to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                Intent broadcastIntent;
                filename = intent
                    .getStringExtra(Audio471013_PlaylistManager.EXTRA_FILENAME);
                // The one-day default (86,400,000 ms) applies only when the extra is missing;
                // newLoadIntent always puts 0.
                final long maxAgeMillis = intent.getLongExtra(Audio471013_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                    86400000L); // default max: 1 day

                if ((filename == null) || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    Playlist pl = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after the load. A cancel that arrives mid-load turns
                    // even a restored playlist into CANCELLED_LOADING. The expander checked here
                    // is whatever an earlier EXPAND left behind. playlistId is always null on this
                    // path.
                    if (cancelled || ((mLoader != null) && mLoader.isCancelled()) ||
                        ((mExpander != null) && mExpander.isCancelled()))
                    {
                        // We've been cancelled; send error broadcast.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, playlistId);
                    } else if(pl!=null) {
                        if(pl!=null) {
                            // Send playlist-loaded broadcast.
                            broadcastIntent = new Intent();
                            broadcastIntent
                                .setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                            broadcastIntent.addCategory("android.intent.category.DEFAULT");
                            // The playlist becomes current before the broadcast, so receivers that
                            // call getCurrentPlaylist get the new one.
                            sCurrentPlaylist = pl;
                            broadcastIntent.putExtra(Audio471013_PlaylistManager.EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Load-playlist failure; send not-loaded-error broadcast.
                        broadcastIntent = new Intent();
                        // EXTRA_STATUS tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory("android.intent.category.DEFAULT");
                        broadcastIntent
                            .putExtra(Audio471013_PlaylistManager.EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }
            else
            if (ACTION_CANCEL.equals(action)) {
                // Do any cancel-handling in onStartCommand.
            } else
            if (ACTION_EXPAND.equals(action)) {
                String playlistId = null;
                Playlist pl = null;
                Intent broadcastIntent;
                // EXPANDING is stored first, so isExpanding and the combined checks return true
                // for the whole request.
                setStatus(PlaylistStatus.EXPANDING);
                // A local snapshot of the static field. The expansion and the later id use one
                // playlist even if setCurrentPlaylist is called meanwhile.
                final Playlist current = sCurrentPlaylist;
                if (current != null) {
                    playlistId = current.id;
                    // Each of the four array resource ids defaults to 0 when absent, and
                    // getStringArray cannot resolve 0. Callers must supply all four.
                    int expandFilesResId = intent.getIntExtra(
                            Audio471013_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    int expandTitlesResId = intent.getIntExtra(
                            Audio471013_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    int expandDescResId = intent.getIntExtra(
                            Audio471013_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,
                            0);
                    int expandTypesResId = intent.getIntExtra(
                            Audio471013_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID,
                            0);

                    final String filename = intent
                            .getStringExtra(EXTRA_FILENAME);
                    // Only an empty string turns saving off here. A null filename passes this
                    // test, so saving depends only on the boolean extra, and savePlaylist then
                    // rejects the null name with ERROR_SAVING.
                    boolean savePl = !"".equals(filename);
                    if (savePl) {
                        savePl = intent.getBooleanExtra(
                                Audio471013_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING,
                                false);
                    }
                    // 'cancelled' is set in onStartCommand.
                    if (cancelled) {
                        // A cancel raised before expansion ends the request at once, with no
                        // expander created.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        return;
                    } else if (current != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Expand the playlist.
                            mExpander = new Playlist.PlaylistExpander(current.id, current.name);
                            if(mExpander != null){
                                String[] files = resources.getStringArray(expandFilesResId);
                                String[] titles = resources.getStringArray(expandTitlesResId);
                                String[] descriptions = resources.getStringArray(expandDescResId);
                                String[] trackTypes = resources.getStringArray(expandTypesResId);
                                // Copy the playlist fields needed for expanding.
                                mExpander.baseDir = current.baseDir;
                                mExpander.filesDir = current.filesDir;
                                mExpander.cacheDir = current.cacheDir;
                                mExpander.expandedFilename = current.expandedFilename;
                                // Files, titles, descriptions and track types are added in one
                                // call, and build returns the new playlist. A null result leads to
                                // ERROR_EXPANDING below.
                                pl = mExpander
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // After expansion...
                    if ((mExpander != null) && mExpander.isCancelled()) {
                        // We've been cancelled; send error broadcast.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (pl != null) {
                        // EXPANDED is stored before AudioService is told and before the broadcast.
                        // A following save then moves the status on to SAVING and then SAVED or
                        // ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        // The service receives the expanded playlist, which becomes current just
                        // below.
                        AudioService.onPlaylistExpanded(pl);

                        // Set expanded playlist as current playlist.
                        if (pl != null) {
                            broadcastIntent = new Intent();
                            broadcastIntent
                                .setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory("android.intent.category.DEFAULT");
                            sCurrentPlaylist = pl;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save runs after the expanded broadcast, so receivers get
                        // PLAYLIST_EXPANDED before PLAYLIST_SAVED or the save error.
                        if (savePl) {
                            // IMPORTANT: save and broadcast will be handled/consolidated in savePlaylist method.
                            savePlaylist(pl, filename);
                        }
                    } else {
                        // Expand-playlist failure; send not-expand-error broadcast.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // No current playlist to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is also set again inside savePlaylist. A null current playlist goes
                // straight to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(sCurrentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread, before the intent is queued, so a cancel can reach a
        // loader or expander while the worker thread is still busy with it.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            // Mark the service as cancelled.
            cancelled = true;
            // Halt any outstanding playlist file operation.
            if (mLoader != null){
                mLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            // Halt any outstanding expansion.
            if (mExpander != null) {
                mExpander.cancel();
            }
            // The intent is still passed to super afterwards and queued like any other. If it
            // reaches onHandleIntent, it is a no-op there.
            stopSelf();
        } 
        return super.onStartCommand(intent, flags, startId);
    }
}
