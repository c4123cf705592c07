/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast whose action starts with getActionPrefix(). LOAD
 * reads a stored playlist through a PlaylistLoader and can reject it by age. EXPAND builds a new
 * playlist from the current one plus four string-array resources and can chain into a save, while
 * SAVE writes the current playlist. The latest loaded or expanded playlist sits in a static field,
 * and each status change is committed to shared preferences so static helpers can check progress
 * from any context. CANCEL is handled on the main thread in onStartCommand by flagging the running
 * loader and expander.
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

public class Audio472459_PlaylistManager
  extends IntentService
{
  /**
   * Static, so it outlives each service instance. Set after a successful load or expansion, and
   * read by the EXPAND and SAVE actions.
   */
  private static Playlist currentPlaylist = null;
  private LocalBroadcastManager broadcastManager;
  /**
   * Written by onStartCommand on the main thread and read on the worker thread, so the field is
   * volatile.
   */
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistLoader loader;
  /**
   * In-memory copy of the status that setStatus also persists. broadcastError and the not-loaded
   * broadcast read it for their STATUS extra.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Audio472459_PlaylistManager()
  {
    super("Audio472459_PlaylistManager");
  }
  
  static Intent createLoadIntent(Context context, String fileName)
  {
    // The action equals getActionPrefix() + "action.LOAD", so onHandleIntent sends it to the load
    // branch.
    Intent intent = new Intent("com.example.theweekndofflinealbums.Audio472459.PlaylistManager.action.LOAD", null, context, Audio472459_PlaylistManager.class);
    intent.putExtra("com.example.theweekndofflinealbums.PlaylistManager.extra.FILENAME", fileName);
    // A max age of 0 turns off the staleness check in loadPlaylist, which applies only when the
    // max age is above zero. An intent without this extra gets 86400000 ms (24 hours) in
    // onHandleIntent instead.
    intent.putExtra("com.example.theweekndofflinealbums.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  /**
   * Returns null when the file is missing, unreadable, stale, cancelled or failed. A cancelled read
   * leaves the status unchanged; a failed one is ERROR_LOADING.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    this.loader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (this.loader != null)
    {
      PlaylistStatus failure;
      try
      {
        // The time is taken before the file is opened, so time spent reading does not count toward
        // the playlist's age.
        long now = System.currentTimeMillis();
        this.loader.open(this, fileName);
        if (!this.loader.isCancelled() && !this.loader.isFailed())
        {
          long age = now - this.loader.timestamp;
          // A stored playlist older than the allowed age (or dated in the future) is not used
          if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis))
          {
            setStatus(PlaylistStatus.STALE);
            return null;
          }
          playlist = this.loader.createPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService is told before returning. onHandleIntent then stores the playlist as
          // current and broadcasts it.
          AudioService.onPlaylistLoaded(playlist);
          return playlist;
        }
        if (this.loader.isFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
      }
      catch (FileNotFoundException notFound)
      {
        failure = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
        failure = PlaylistStatus.ERROR_LOADING;
      }
      // Both exception paths end here, and the returned playlist is still null.
      setStatus(failure);
    }
    return playlist;
  }
  
  static PlaylistStatus readStatus(ContextWrapper wrapper)
  {
    // Uses the same preferences file and key that setStatus writes. The stored value is an enum
    // name.
    SharedPreferences preferences = wrapper.getSharedPreferences("com.example.theweekndofflinealbums.Audio472459.PlaylistManager", Context.MODE_PRIVATE);
    if (preferences != null && preferences.contains("STATUS"))
    {
      return PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return PlaylistStatus.UNKNOWN;
  }
  
  public static String getActionPrefix()
  {
    return "com.example.theweekndofflinealbums.Audio472459.PlaylistManager.";
  }
  
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }
  
  private void savePlaylist(Playlist playlist, String fileName) {
    // A null playlist or a null or empty file name skips the write and falls through to
    // ERROR_SAVING below.
    if (playlist != null && fileName != null && !"".equals(fileName))
    {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null) {
        return;
      }
      try
      {
        this.loader.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.example.theweekndofflinealbums.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
        return;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
      }
    }
    // Reached for invalid input or after an IOException. The error broadcast carries the file
    // name, even when it is null.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }
  
  /**
   * commit writes synchronously, so readStatus in another component sees the new value once this
   * returns. broadcastError reads the status, so this must be called before it.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    status = newStatus;
    SharedPreferences sharedPreferences = getSharedPreferences("com.example.theweekndofflinealbums.Audio472459.PlaylistManager", Context.MODE_PRIVATE);
    if (sharedPreferences != null)
    {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null)
      {
        editor.putString("STATUS", newStatus.name());
        editor.commit();
      }
    }
  }
  
  private void broadcastError(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction(getActionPrefix() + "broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    // Carries whatever status was set last, which is why callers set the error status first.
    intent.putExtra("com.example.theweekndofflinealbums.PlaylistManager.extra.STATUS", status.name());
    if (fileName != null) {
      intent.putExtra("com.example.theweekndofflinealbums.PlaylistManager.extra.FILENAME", fileName);
    }
    if (playlistId != null) {
      intent.putExtra("com.example.theweekndofflinealbums.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }
  
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper wrapper) {
    return readStatus(wrapper) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus currentStatus = readStatus(wrapper);
    return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
  }
  
  static boolean isSavingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus currentStatus = readStatus(wrapper);
    return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    // The broadcast manager is needed by every action. onHandleIntent runs only after onCreate.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // A save in progress is not flagged as cancelled, so its write can finish. A pending or
    // running load is marked CANCELLED.
    if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning()))
    {
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if (this.expander != null && (this.expander.isRunning() || this.expander.isPending()))
    {
      this.expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ((getActionPrefix() + "action.LOAD").equals(action))
      {
        // LOADING is persisted before the extras are read, so isLoadingOrExpanding returns true
        // for the whole read.
        setStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra("com.example.theweekndofflinealbums.PlaylistManager.extra.FILENAME");
        long maxAgeMillis = intent.getLongExtra("com.example.theweekndofflinealbums.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if (fileName != null && !"".equals(fileName))
        {
          Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
          // Cancellation through the service flag, the loader or the expander turns the result
          // into CANCELLED_LOADING, even if a playlist was read.
          if (!this.cancelled && (this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled()))
          {
            if (playlist != null)
            {
              Intent loadedIntent = new Intent();
              loadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
              loadedIntent.addCategory("android.intent.category.DEFAULT");
              // Stored before broadcasting, so a receiver that calls getCurrentPlaylist gets the
              // new playlist.
              currentPlaylist = playlist;
              loadedIntent.putExtra("com.example.theweekndofflinealbums.PlaylistManager.extra.FILENAME", fileName);
              loadedIntent.putExtra("com.example.theweekndofflinealbums.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              broadcastManager.sendBroadcast(loadedIntent);
              return;
            }
            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
            notLoadedIntent.addCategory("android.intent.category.DEFAULT");
            // The STATUS extra holds whatever loadPlaylist left, such as STALE, NOT_FOUND or
            // ERROR_LOADING.
            notLoadedIntent.putExtra("com.example.theweekndofflinealbums.PlaylistManager.extra.STATUS", this.status.name());
            notLoadedIntent.putExtra("com.example.theweekndofflinealbums.PlaylistManager.extra.FILENAME", fileName);
            broadcastManager.sendBroadcast(notLoadedIntent);
            return;
          }
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(fileName, null);
          return;
        }
        // Reached when the file name extra is missing or empty.
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(fileName, null);
        return;
      }
      if ((getActionPrefix() + "action.EXPAND").equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // Expansion starts from the static current playlist. Without an earlier load or
        // setCurrentPlaylist, it ends in ERROR_EXPANDING with no playlist id.
        Playlist original = currentPlaylist;
        if (original != null)
        {
          String playlistId = original.id;
          boolean saveAfterExpanding = false;
          // Each id must name a string-array resource. The four arrays are passed together to
          // addTracks.
          int filesResId = intent.getIntExtra("com.example.theweekndofflinealbums.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.example.theweekndofflinealbums.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.example.theweekndofflinealbums.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.example.theweekndofflinealbums.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String fileName = intent.getStringExtra("com.example.theweekndofflinealbums.PlaylistManager.extra.FILENAME");
          // A null file name passes this check, and savePlaylist then reports ERROR_SAVING.
          if (!"".equals(fileName) && intent.getBooleanExtra("com.example.theweekndofflinealbums.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
          {
            saveAfterExpanding = true;
          }
          Playlist expanded;
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, original.id);
            expanded = null;
            return;
          }
          else if (original != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              // The original's metadata is copied onto the expander before the tracks are added
              // and the playlist is built.
              this.expander = new Playlist.PlaylistExpander(original.id, original.name);
              if (this.expander != null)
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                this.expander.title = original.title;
                this.expander.artist = original.artist;
                this.expander.description = original.description;
                this.expander.artwork = original.artwork;
                expanded = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
              }
              else
              {
                expanded = null;
              }
            }
            else
            {
              expanded = null;
            }
          }
          else
          {
            expanded = null;
          }
          // Checked before the result, so a cancel that arrives during the build wins over a built
          // playlist.
          if (this.expander != null && this.expander.isCancelled())
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          if (expanded != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(expanded);
            Intent expandedIntent = new Intent();
            expandedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
            expandedIntent.addCategory("android.intent.category.DEFAULT");
            // Stored before broadcasting, for the same reason as in the load branch.
            currentPlaylist = expanded;
            expandedIntent.putExtra("com.example.theweekndofflinealbums.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
            broadcastManager.sendBroadcast(expandedIntent);
            // The save runs after the EXPANDED broadcast, so the status moves from EXPANDED to
            // SAVING, then to SAVED or ERROR_SAVING.
            if (saveAfterExpanding)
            {
              savePlaylist(expanded, fileName);
              return;
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
          return;
        }
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      if ((getActionPrefix() + "action.SAVE").equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        // Saves the static current playlist. If it is null, the result is ERROR_SAVING.
        savePlaylist(currentPlaylist, intent.getStringExtra("com.example.theweekndofflinealbums.PlaylistManager.extra.FILENAME"));
        return;
      }
      // Cancellation is handled in onStartCommand
      (getActionPrefix() + "action.CANCEL").equals(action);
    }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // This runs on the main thread while onHandleIntent may be busy, so it flags the running work
    // directly instead of waiting in the queue.
    if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
      this.cancelled = true;
      if (this.loader != null)
      {
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      // stopSelf leads to onDestroy, which cancels the loader and expander again if they are still
      // active.
      stopSelf();
    }
    // The CANCEL intent is still queued and reaches onHandleIntent, where it does nothing.
    return super.onStartCommand(intent, flags, startId);
  }
}
