/*
 * Runs playlist loading, expanding and saving as queued background work, one intent at a time, and
 * reports each outcome as a local broadcast. LOAD reads a playlist file through a PlaylistLoader
 * and checks its age; EXPAND adds tracks from four string-array resources to the loaded playlist
 * through a PlaylistExpander and can then save it; SAVE writes the loaded playlist to a file. The
 * result sits in a static field shared with the package, and each status change goes both to a
 * field and to private preferences, so other components can query it through the static helpers. A
 * CANCEL intent is caught before queuing and flags the loader and expander so work in progress
 * stops.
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

	public class Audio472452_PlaylistManager extends IntentService {

private LocalBroadcastManager broadcastManager;
/**
 * The worker thread writes these, while the main thread reads or cancels them in onStartCommand
 * and onDestroy, so they are volatile.
 */
private volatile Playlist.PlaylistExpander playlistExpander;
private volatile Playlist.PlaylistLoader playlistLoader;
private volatile boolean cancelled;
/**
 * Holds the last value passed to setStatus; broadcasts put its name in the STATUS extra.
 */
private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
/**
 * Static, so it outlives a single service instance; LOAD and EXPAND replace it, and EXPAND and
 * SAVE read it.
 */
private static Playlist loadedPlaylist;

static Playlist getLoadedPlaylist() {
return loadedPlaylist;
}

static void setLoadedPlaylist(Playlist playlist) {
loadedPlaylist = playlist;
}

public Audio472452_PlaylistManager() {
super("Audio472452_PlaylistManager");
}

public static String getActionPrefix() {
return "com.example.theweekndofflinealbums.Audio472452.PlaylistManager.";
}

/**
 * Reads the value setStatus stores in the same preferences file; if no STATUS key has been stored
 * yet, the result is UNKNOWN.
 */
static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.example.theweekndofflinealbums.Audio472452.PlaylistManager", Context.MODE_PRIVATE);

if (sharedPreferences != null) {
	if (sharedPreferences.contains("STATUS")) {
		playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
	}
}

return playlistStatus;
}

static boolean isExpanding(ContextWrapper contextWrapper) {
	return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
}

static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
	PlaylistStatus playlistStatus = getStatus(contextWrapper);
	return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
}

/**
 * EXPANDING also counts as loading here.
 */
static boolean isLoading(ContextWrapper contextWrapper) {
	PlaylistStatus playlistStatus = getStatus(contextWrapper);
	return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
}

static Intent createLoadIntent(Context context, String filename) {
Intent intent = new Intent("com.example.theweekndofflinealbums.Audio472452.PlaylistManager.action.LOAD", null, context, Audio472452_PlaylistManager.class);
intent.putExtra("com.example.theweekndofflinealbums.PlaylistManager.extra.FILENAME", filename);
// A max age of 0 turns off the freshness check in loadPlaylist, so this load accepts a file of any
// age.
intent.putExtra("com.example.theweekndofflinealbums.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
return intent;
}

@Override
public void onCreate() {
super.onCreate();
// Created before any intent is handled, since every result path sends through it.
broadcastManager = LocalBroadcastManager.getInstance(this);
}

@Override
public void onDestroy() {
// A save in progress is left to finish; only a pending or running load is marked cancelled.
if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
	playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
}

if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
	playlistExpander.cancel();
}

super.onDestroy();
}

@Override
protected void onHandleIntent(Intent intent) {
if (intent != null) {
	String action = intent.getAction();
	if ("com.example.theweekndofflinealbums.Audio472452.PlaylistManager.action.LOAD".equals(action)) {
		// Set before the filename check, so a null or empty name ends as ERROR_LOADING rather than
		// staying LOADING.
		setStatus(PlaylistStatus.LOADING);
		String filename = intent.getStringExtra("com.example.theweekndofflinealbums.PlaylistManager.extra.FILENAME");
		// Without the extra, a playlist older than 86400000 ms, one day, is treated as stale.
		long maxAge = intent.getLongExtra("com.example.theweekndofflinealbums.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
		if (filename != null && !"".equals(filename)) {
			Playlist playlist = loadPlaylist(filename, maxAge);
			// A result is reported only if no cancel reached the service, the loader or the
			// expander during the load; otherwise it ends as CANCELLED_LOADING.
			if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
				if (playlist != null) {
						if (playlist != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction("com.example.theweekndofflinealbums.Audio472452.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loadedIntent.addCategory("android.intent.category.DEFAULT");
							// Stored before the broadcast, so a receiver calling getLoadedPlaylist
							// sees the new playlist.
							setLoadedPlaylist(playlist);
							loadedIntent.putExtra("com.example.theweekndofflinealbums.PlaylistManager.extra.FILENAME", filename);
							loadedIntent.putExtra("com.example.theweekndofflinealbums.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(loadedIntent);
						}
				} else {
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction("com.example.theweekndofflinealbums.Audio472452.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					notLoadedIntent.addCategory("android.intent.category.DEFAULT");
					// Carries the reason set by loadPlaylist, such as STALE, NOT_FOUND or
					// ERROR_LOADING.
					notLoadedIntent.putExtra("com.example.theweekndofflinealbums.PlaylistManager.extra.STATUS", status.name());
					notLoadedIntent.putExtra("com.example.theweekndofflinealbums.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(notLoadedIntent);
				}
			} else {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
		} else {
			setStatus(PlaylistStatus.ERROR_LOADING);
			broadcastError(filename, null);
		}
	} else if ("com.example.theweekndofflinealbums.Audio472452.PlaylistManager.action.EXPAND".equals(action)) {
		setStatus(PlaylistStatus.EXPANDING);
		Playlist current = getLoadedPlaylist();
		if (current != null) {
			String playlistId = current.id;
			boolean saveAfterExpanding = false;
			// Missing resource IDs default to 0.
			int filesResId = intent.getIntExtra("com.example.theweekndofflinealbums.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResId = intent.getIntExtra("com.example.theweekndofflinealbums.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsResId = intent.getIntExtra("com.example.theweekndofflinealbums.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesResId = intent.getIntExtra("com.example.theweekndofflinealbums.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String filename = intent.getStringExtra("com.example.theweekndofflinealbums.PlaylistManager.extra.FILENAME");
			// A null filename passes this check; savePlaylist then rejects it and reports
			// ERROR_SAVING.
			if (!"".equals(filename) && intent.getBooleanExtra("com.example.theweekndofflinealbums.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
				saveAfterExpanding = true;
			}
			Playlist expanded = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, current.id);
				return;
			} else if (current != null) {
				Resources resources = getResources();
				if (resources != null) {
					// The new expander copies id, title, artist, year, album and genre from the
					// current playlist, so the expanded playlist keeps its identity.
					playlistExpander = new Playlist.PlaylistExpander(current.id, current.title);
					if (playlistExpander != null) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						playlistExpander.artist = current.artist;
						playlistExpander.year = current.year;
						playlistExpander.album = current.album;
						playlistExpander.genre = current.genre;
						expanded = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			// Checked before the result, so a cancel during addTracks or build reports
			// CANCELLED_EXPANDING even if build returned a playlist.
			if (playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else if (expanded != null) {
				
					setStatus(PlaylistStatus.EXPANDED);
					// Receives the expanded playlist.
					AudioService.onPlaylistExpanded(expanded);
					if (expanded != null) {
						Intent expandedIntent = new Intent();
						expandedIntent.setAction("com.example.theweekndofflinealbums.Audio472452.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						expandedIntent.addCategory("android.intent.category.DEFAULT");
						setLoadedPlaylist(expanded);
						expandedIntent.putExtra("com.example.theweekndofflinealbums.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
						broadcastManager.sendBroadcast(expandedIntent);
					}
					// Saving comes after the PLAYLIST_EXPANDED broadcast, so receivers get that
					// first and then PLAYLIST_SAVED or an ERROR.
					if (saveAfterExpanding) {
						savePlaylist(expanded, filename);
					}
				
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else {
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, null);
		}
	} else if ("com.example.theweekndofflinealbums.Audio472452.PlaylistManager.action.SAVE".equals(action)) {
		setStatus(PlaylistStatus.SAVING);
		// Saves whatever the static field holds; if it is null, savePlaylist reports ERROR_SAVING.
		Playlist playlist = getLoadedPlaylist();
		String filename = intent.getStringExtra("com.example.theweekndofflinealbums.PlaylistManager.extra.FILENAME");
		savePlaylist(playlist, filename);
	}
	// CANCEL needs no work here; it is handled in onStartCommand
}

}

@Override
public int onStartCommand(Intent intent, int flags, int startId) {
if (intent != null) {
	String action = intent.getAction();
	// This runs on the main thread before the intent is queued, so a cancel reaches work that is
	// already running on the worker thread.
	if ("com.example.theweekndofflinealbums.Audio472452.PlaylistManager.action.CANCEL".equals(action)) {
		// The flag stays set for this instance, so a later LOAD, or an EXPAND with a loaded
		// playlist, reports as cancelled.
		cancelled = true;
		if (playlistLoader != null) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null) {
			playlistExpander.cancel();
		}
		stopSelf();
	}
}

return super.onStartCommand(intent, flags, startId);
}

/**
 * The STATUS extra comes from the field, so each caller sets the status first; FILENAME and
 * PLAYLIST_ID are added only when non-null.
 */
private void broadcastError(String filename, String playlistId) {
Intent intent = new Intent();
intent.setAction("com.example.theweekndofflinealbums.Audio472452.PlaylistManager.broadcast.ERROR");
intent.addCategory("android.intent.category.DEFAULT");
intent.putExtra("com.example.theweekndofflinealbums.PlaylistManager.extra.STATUS", status.name());
if (filename != null) {
	intent.putExtra("com.example.theweekndofflinealbums.PlaylistManager.extra.FILENAME", filename);
}
if (playlistId != null) {
	intent.putExtra("com.example.theweekndofflinealbums.PlaylistManager.extra.PLAYLIST_ID", playlistId);
}
broadcastManager.sendBroadcast(intent);
}

/**
 * The loop body runs at most once; break only leaves it early, and the playlist stays null unless
 * the file opens, is not failed and is fresh enough.
 */
private Playlist loadPlaylist(String filename, long maxAge) {
Playlist playlist = null;
playlistLoader = new Playlist.PlaylistLoader();
if (playlistLoader != null) {
	do {
		try {
			// The current time is taken before open, so the age is measured from the start of the
			// load.
			long now = System.currentTimeMillis();
			playlistLoader.open(this, filename);
			// When the loader is cancelled, this returns null and the status stays LOADING; a
			// failed loader gives ERROR_LOADING.
			if (!playlistLoader.isCancelled()) {
				if (!playlistLoader.isFailed()) {
					// For example, with maxAge 86400000 and a timestamp 90000000 ms before now,
					// age is 90000000, which exceeds maxAge, so the status becomes STALE and null
					// is returned.
					long age = (now - playlistLoader.timestamp);
					if (maxAge > 0) {
						// A timestamp later than now also counts as stale.
						if (age < 0) {
							setStatus(PlaylistStatus.STALE);
							break;
						}
						if (age > maxAge) {
							setStatus(PlaylistStatus.STALE);
							break;
						}
					}
					playlist = playlistLoader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// The status is FRESH before AudioService is told about the playlist.
					AudioService.onPlaylistLoaded(playlist);
					break;
				}
				// A failed loader reaches the break below with a null playlist.
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException ex) {
			setStatus(PlaylistStatus.NOT_FOUND);
			break;
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
			break;
		}
		break;
	} while (true);
}
return playlist;
}

private void savePlaylist(Playlist playlist, String filename) {
if (playlist != null && (filename != null && !"".equals(filename))) {
	setStatus(PlaylistStatus.SAVING);
	// Kept in the field so that onDestroy sees it; with the status at SAVING, onDestroy does not
	// cancel it.
	playlistLoader = new Playlist.PlaylistLoader(playlist);
	if (playlistLoader == null) {
		return;
	}
	try {
		playlistLoader.save(this, filename);
		setStatus(PlaylistStatus.SAVED);
		Intent savedIntent = new Intent();
		savedIntent.setAction("com.example.theweekndofflinealbums.Audio472452.PlaylistManager.broadcast.PLAYLIST_SAVED");
		savedIntent.addCategory("android.intent.category.DEFAULT");
		savedIntent.putExtra("com.example.theweekndofflinealbums.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(savedIntent);
		// Returning here skips the error report below.
		return;
	} catch (IOException ioe) {
		ioe.printStackTrace();
	}
}

// Reached for a null playlist, a null or empty filename, or a failed write.
setStatus(PlaylistStatus.ERROR_SAVING);
broadcastError(filename, null);
}

/**
 * commit writes the preferences synchronously, so getStatus elsewhere sees the new value as soon
 * as this returns.
 */
private void setStatus(PlaylistStatus status) {
this.status = status;
SharedPreferences sharedPreferences = getSharedPreferences("com.example.theweekndofflinealbums.Audio472452.PlaylistManager", Context.MODE_PRIVATE);

if (sharedPreferences != null) {
	SharedPreferences.Editor editor = sharedPreferences.edit();

	if (editor != null) {
		editor.putString("STATUS", status.name());
		editor.commit();
	}
}
}
}
