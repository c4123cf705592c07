/*
 * Keeps an in-memory map of audio items for the currently selected cache file and drives worker
 * services (loader, saver, downloader, updater) through intents. It listens for their local
 * broadcasts to update item statuses and relay results to UI listeners. Shared state ties the flow
 * together: currentFile and currentCache name the active map, and pendingLoadFile and
 * pendingSaveFile block a second load or save of the same name. pendingDownloads and
 * activeDownloads track running downloads while the service sits in the foreground.
 * lastChangeMillis against lastSavedMillis marks the map dirty. onCreate must run first because it
 * sets broadcastManager and registers every receiver. When the last counted download ends, the map
 * is saved if dirty and the service leaves the foreground.
 */
package com.draderen.theweekndofflinealbums;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Clients reach the public methods by binding through LocalBinder, or by starting the service with
 * an action handled in onStartCommand. Every receiver is registered with LocalBroadcastManager, so
 * receivers and service callbacks run on the main thread and share these fields without locking.
 */
public class AudioCacheService extends Service implements CacheStatusListener
{
	/**
	 * Optional extra receiver of every status change, called after the STATUS_CHANGE broadcast;
	 * null means no local listener.
	 */
	private CacheStatusListener.StatusCallback statusListener;

	/**
	 * Static, so stored maps outlive a single service instance. It is created lazily by
	 * putCacheMap as a ConcurrentHashMap and stays null until the first put, so every reader
	 * checks for null.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	/**
	 * An empty string means no file is selected yet; switchFile then adopts the items of the
	 * current map instead of discarding them.
	 */
	private String currentFile = "";
	/**
	 * A file to load once the running save finishes; each saver result (SAVED, CANCELLED, ERROR)
	 * starts it and clears it.
	 */
	private String queuedFile = "";
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Assigned in onCreate; every broadcast method dereferences it, so none may run before
	 * onCreate.
	 */
	LocalBroadcastManager broadcastManager;
	/**
	 * Stamped on every status change and after each load or merge; the map counts as dirty while
	 * this is greater than lastSavedMillis.
	 */
	private long lastChangeMillis;
	private long lastSavedMillis;
	/** When the save in flight was started; its SAVED makes this the saved time. */
	private long saveStartMillis;
	/**
	 * Name of the load in flight, or empty; loadFile ignores a repeat of this name, and loader
	 * CANCELLED, FILE_NOT_FOUND and ERROR results for any other name are ignored.
	 */
	private String pendingLoadFile;
	/**
	 * Name of the save in flight, or empty; startSaver ignores a repeat of this name and the saver
	 * receiver ignores results for other names.
	 */
	private String pendingSaveFile;
	private NotificationManager notificationManager;
	/**
	 * Built once and reused, so each progress update edits the same notification rather than
	 * creating a new one.
	 */
	private NotificationCompat.Builder notificationBuilder;
	// active downloads
	private Set<String> pendingDownloads;
	/**
	 * Incremented only in startDownload when a download is actually handed to the downloader, and
	 * decremented when a tracked download ends. It is clamped at zero, and reaching zero triggers
	 * saveIfChanged and stopForeground.
	 */
	private int activeDownloads;

	/**
	 * Relays the outcome of a delete done by an AudioCacheMap: a DELETED broadcast on success,
	 * otherwise an ERROR carrying the key and a message naming the path.
	 */
	private AudioCacheMap.FileDeleteListener mapListener = new AudioCacheMap.FileDeleteListener()
	{
		@Override
        public final void onFileDeleted(final String key, final String path, final boolean result)
        {
			if (result)
			{
				broadcastDeleted(key, path);
			}
			else
			{
				broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
			}
        }
	};

	/**
	 * Initialized before onCreate runs, replaced when the file is switched or merged, and set to
	 * null in onDestroy, which is why the public methods check it for null.
	 */
	AudioCacheMap currentCache = new AudioCacheMap(mapListener);

	/**
	 * An empty or null key is ignored, and a null map removes the entry; for example
	 * putCacheMap("a", null) removes "a" and putCacheMap("", m) does nothing.
	 */
	public static void putCacheMap(final String key, final AudioCacheMap cacheMap)
	{
		if (key != null && key.length() > 0)
		{
			if (cacheMaps == null)
			{
				cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
			}

			if (cacheMaps != null)
			{
				if (cacheMap != null)
				{
					cacheMaps.put(key, cacheMap);
				}
				else
				{
					cacheMaps.remove(key);
				}
			}
		}
	}

	/**
	 * Returns null for an empty or null key, before the first put, or when no map is stored under
	 * the key.
	 */
	public static AudioCacheMap getCacheMap(final String key)
	{
		if (key != null && key.length() > 0 && cacheMaps != null)
		{
			return cacheMaps.get(key);
		}

		return null;
	}

	/**
	 * Starts a save of currentCache under currentFile only when dirty; startSaver then also skips
	 * an empty name or a save of that name already in flight.
	 */
	private void saveIfChanged()
	{
		if (hasUnsavedChanges())
		{
			startSaver(currentFile, currentCache);
		}
	}

	/**
	 * Records in the private "AudioCacheService" preferences a "notfound_<name>" flag, which
	 * mergeAndDelete reads to skip that file; apply writes it asynchronously.
	 */
	private static void markNotFound(final Context context, final String filename)
	{
		if (filename != null && filename.length() > 0)
		{
			final SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (prefs != null)
			{
				final SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * The saver intent carries only the file name, so the map is stored in cacheMaps under that
	 * name first. pendingSaveFile and saveStartMillis are set before the service starts, so a
	 * result always finds them in place. ContextCompat.startForegroundService uses
	 * startForegroundService on Android O and later and startService before that.
	 */
	private void startSaver(final String filename, final AudioCacheMap cache)
	{
		if (filename != null && filename.length() > 0 && cache != null && !filename.equals(pendingSaveFile))
		{
			final Intent saverIntent = new Intent(this, AudioCacheSaver.class);
			// store the cache for quick reference here while it is saved
			putCacheMap(filename, cache);
			saverIntent.putExtra("com.example.theweekndofflinealbums.extra.FILENAME", filename);
			pendingSaveFile = filename;
			saveStartMillis = System.currentTimeMillis();

			ContextCompat.startForegroundService(this, saverIntent);
		}
	}

	/**
	 * A map already in memory is reused, and its callbacks are rewired to this service. Otherwise
	 * an empty map (with merge, the current one) is registered and a load is started. When LOADED arrives it calls back here
	 * with merge=true, so entries set in the meantime are merged into the map stored under the
	 * name.
	 */
	private void setCurrentFile(final String filename, final boolean merge)
	{
		AudioCacheMap newCache = getCacheMap(filename);
		if (newCache == null)
		{
			// When merging, the current items stay as the interim map that LOADED merges from.
			if (!merge)
			{
				currentCache = new AudioCacheMap(mapListener);
			}
			// Wiring the broadcaster makes later changes in this map broadcast STATUS_CHANGE and
			// mark the map dirty.
			currentCache.statusCallback = statusBroadcaster;

			// store it for quick reference
			putCacheMap(filename, currentCache);

			// and load its contents from disk
			loadFile(filename);
		}
		else
		{
			// A map kept in cacheMaps may still hold callbacks cleared in onDestroy or set by an
			// earlier instance, so both are rewired to this service.
			newCache.deleteListener = mapListener;
			newCache.statusCallback = statusBroadcaster;

			// if merge is true, then add all items from the current one to the new one
			// currentCache should never be null, but check anyway to be safe.
			if (merge && currentCache != null && newCache != currentCache)
			{
				// Copies the current map's entries into the reused one, so items set before the
				// switch carry over to the new file.
				newCache.merge(currentCache);
			}

			currentCache = newCache;
		}

		// Set after loadFile is started in the first branch; the LOADED handler accepts only a
		// name equal to currentFile, so this must hold by the time that broadcast is handled.
		currentFile = filename;
	}

	/**
	 * Example: a change at 1000 with a save that started at 900 leaves lastSavedMillis at 900, so
	 * the map is still dirty; a save started at 1200 makes it clean.
	 */
	private boolean hasUnsavedChanges()
	{
		return lastChangeMillis > lastSavedMillis;
	}

	/**
	 * Every status change in a map wired to this callback stamps lastChangeMillis, broadcasts
	 * STATUS_CHANGE with the status name and the item key, and then calls the local statusListener
	 * if one is set.
	 */
	private final CacheStatusListener.StatusCallback statusBroadcaster = new CacheStatusListener.StatusCallback()
	{
		@Override
        public final void onStatusChanged(final String key, final CacheItem.Status status)
        {
			lastChangeMillis = System.currentTimeMillis();
	        final Intent intent = new Intent();
	        intent.setAction("com.example.theweekndofflinealbums.AudioCache.broadcast.STATUS_CHANGE");
	        intent.addCategory(Intent.CATEGORY_DEFAULT);
	        intent.putExtra("com.example.theweekndofflinealbums.extra.STATUS", status.name());
	        intent.putExtra("com.example.theweekndofflinealbums.extra.FILE", key);
	        broadcastManager.sendBroadcast(intent);
	        // also notify any local status listeners
	        if (statusListener != null)
	        {
		        statusListener.onStatusChanged(key, status);
	        }
        }
	};

	/**
	 * Built for the "audio_cache" channel created in onCreate on Android O and later. It is
	 * ongoing and alerts only once, so repeated progress updates do not alert again.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null)
		{
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}

		return notificationBuilder;
	}

	/**
	 * The set is created on first use and ignores duplicates, so both startDownload and the
	 * DOWNLOADING broadcast can track the same URI and it is stored once.
	 */
	private void trackPendingDownload(final String fromUri)
	{
		if (pendingDownloads == null)
		{
			pendingDownloads = new ArraySet<String>();
		}

		pendingDownloads.add(fromUri);
	}

	//========================================================================
	// Broadcast methods
	//========================================================================

	final void broadcastDownloaded(final String fromUri, final String toPath)
	{
        // Sent through LocalBroadcastManager with CATEGORY_DEFAULT, like every broadcast here;
        // this one carries the source URI and the local path of a finished download.
        final Intent intent = new Intent();
        intent.setAction("com.example.theweekndofflinealbums.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.theweekndofflinealbums.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.theweekndofflinealbums.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(final String fromUri, final String toPath)
	{
		// Used both by mapListener and by deleteCached after a successful file delete.
		final Intent intent = new Intent();
        intent.setAction("com.example.theweekndofflinealbums.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.theweekndofflinealbums.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.theweekndofflinealbums.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(final String filename)
	{
        // Shared by cancelled saves and cancelled loads; the extra carries the cache file name.
        final Intent intent = new Intent();
        intent.setAction("com.example.theweekndofflinealbums.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.theweekndofflinealbums.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(final String filename)
	{
        // Sent after an ordinary load of the current file and after a successful merge-and-delete,
        // with the name of the file that was read.
        final Intent intent = new Intent();
        intent.setAction("com.example.theweekndofflinealbums.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.theweekndofflinealbums.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
	}

	final void broadcastError()
	{
        // Generic error with an empty FILE extra and no message, used when the failing step has no
        // item or text to report.
        final Intent intent = new Intent();
        intent.setAction("com.example.theweekndofflinealbums.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.theweekndofflinealbums.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorFor(final String file, final String message)
	{
		// Error tied to an item key with a readable message; the delete paths use it.
		final Intent intent = new Intent();
		intent.setAction("com.example.theweekndofflinealbums.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.theweekndofflinealbums.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.example.theweekndofflinealbums.extra.FILE", file);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Handles downloader results. A result counts for this service when its AUDIO_CACHE_FILENAME
	 * equals currentFile or its URI is already in currentCache. A finished download started under
	 * another cache file is also forwarded to AudioCacheUpdater so that file gets updated.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
        public void onReceive(final Context context, final Intent intent)
        {
        	String action = intent.getAction();
        	// check if the download belongs to the current audio cache file
        	final String file = intent.getStringExtra("com.example.theweekndofflinealbums.extra.AUDIO_CACHE_FILENAME");
        	// False when the extra is missing or names another cache file, for example a file
        	// switched away from after the download started.
        	boolean isCurrentCache = file != null && file.equals(currentFile);

        	// =====================================
        	// DOWNLOADING
        	// =====================================
			if ("com.example.theweekndofflinealbums.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				final String key = intent.getStringExtra("com.example.theweekndofflinealbums.extra.FROM_URI");
				// Marks the item DOWNLOADING, tracks the URI again (the set ignores the duplicate)
				// and relays an AudioCache DOWNLOADING broadcast with the same URI and path.
				if (key != null && key.length() > 0 && (isCurrentCache || currentCache.contains(key)))
				{
					final String path = intent.getStringExtra("com.example.theweekndofflinealbums.extra.TO_PATH");

					currentCache.setStatus(key, CacheItem.Status.DOWNLOADING);

					trackPendingDownload(key);

					// relay it to any local listeners
					final Intent trackIntent = new Intent();
			        trackIntent.setAction("com.example.theweekndofflinealbums.AudioCache.broadcast.DOWNLOADING");
			        trackIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        trackIntent.putExtra("com.example.theweekndofflinealbums.extra.FROM_URI", key);
			        trackIntent.putExtra("com.example.theweekndofflinealbums.extra.TO_PATH", path);
			        broadcastManager.sendBroadcast(trackIntent);
				}
			}

        	// =====================================
        	// DOWNLOADED
        	// =====================================
			else if ("com.example.theweekndofflinealbums.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				final String key = intent.getStringExtra("com.example.theweekndofflinealbums.extra.FROM_URI");
				if (key != null && key.length() > 0)
				{
					// For the current map the item is marked as existing and DOWNLOADED before
					// listeners hear about it.
					if (isCurrentCache || currentCache.contains(key))
					{
						final String path = intent.getStringExtra("com.example.theweekndofflinealbums.extra.TO_PATH");

						currentCache.setExists(key, true);
						currentCache.setStatus(key, CacheItem.Status.DOWNLOADED);

						// if the intent has an after-action, set it off
						final boolean autoplay = intent.getBooleanExtra("com.example.theweekndofflinealbums.extra.AUTOPLAY", false);

						// The caller's PendingIntent is fired for autoplay; a CanceledException is
						// ignored, so a cancelled target only skips playback.
						if (autoplay)
						{
							final PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.theweekndofflinealbums.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null)
							{
								try
								{
									autoplayIntent.send();
								}
								catch (PendingIntent.CanceledException ex)
								{
								}
							}
						}

						// Computed before the URI is removed from pendingDownloads, because
						// isQueued would return false afterwards.
						final boolean wasQueued = isCurrentCache || isQueued(key);

						// remove it from the list of active downloads
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}
						// broadcast that the file is downloaded
						broadcastDownloaded(key, path);

						// Only tracked downloads decrement the count. Example: two downloads
						// started give 2; the first DOWNLOADED leaves 1 and the service stays in
						// the foreground; the second gives 0, saves if dirty and calls
						// stopForeground(true), which removes the notification.
						if (wasQueued)
						{
							activeDownloads--;
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								// if the AudioCache map has changed, save it
				                saveIfChanged();

								stopForeground(true);
							}
						}
					}

					// Runs even when the branch above ran because the URI was in currentCache, so
					// a download started under another cache file updates both the current map and
					// that file.
					if (!isCurrentCache)
					{
						final String path = intent.getStringExtra("com.example.theweekndofflinealbums.extra.TO_PATH");

						// All three names are needed by the updater; file is null when the
						// downloader sent no AUDIO_CACHE_FILENAME.
						if (file != null && file.length() > 0
								&& key != null && key.length() > 0
								&& path != null && path.length() > 0)
						{
							/**
							 *  This is a download for a cache file that is not currently
							 *  selected. So send the download info to the AudioCacheUpdater
							 *  to update that AudioCache file.
							 */
							final Intent updateIntent = new Intent("com.example.theweekndofflinealbums.AudioCacheUpdater.action.SET_DOWNLOADED",
									null, getApplicationContext(), AudioCacheUpdater.class);

							if (intent != null)
							{
								// Copies every downloader extra, such as the autoplay flag and
								// PendingIntent, and then adds the file, key and path names the
								// updater reads.
								updateIntent.putExtras(intent.getExtras());
							}

							updateIntent.putExtra("com.example.theweekndofflinealbums.extra.AUDIO_CACHE_FILENAME", file);
							updateIntent.putExtra("com.example.theweekndofflinealbums.extra.KEY", key);
							updateIntent.putExtra("com.example.theweekndofflinealbums.extra.PATH", path);

							// The updater's reply comes back through AudioCacheUpdaterReceiver,
							// which fires autoplay and ends the count if the URI is still tracked.
							ContextCompat.startForegroundService(
								AudioCacheService.this, updateIntent);
						}
					}
				}
			}

        	// =====================================
        	// PROGRESS
        	// =====================================
			else if ("com.example.theweekndofflinealbums.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				final String key = intent.getStringExtra("com.example.theweekndofflinealbums.extra.FROM_URI");
				if (key != null && key.length() > 0 && (isCurrentCache || currentCache.contains(key)))
				{
					final long bytes = intent.getLongExtra("com.example.theweekndofflinealbums.extra.PROGRESS_BYTES", 0);
					final long total = intent.getLongExtra("com.example.theweekndofflinealbums.extra.TOTAL_BYTES", 0);
					String name = "";
					final String path = intent.getStringExtra("com.example.theweekndofflinealbums.extra.TO_PATH");
					if (path != null)
					{
						// The notification text is the last path segment, found by '/' and then by
						// '\\'; for example "/data/music/song.mp3" becomes "song.mp3", and a path
						// with neither separator is used whole.
						name = path;
						int pos = name.lastIndexOf('/');
						if (pos < 0)
						{
							pos = name.lastIndexOf('\\');
						}

						if (pos >= 0)
						{
							name = name.substring(pos + 1);
						}
					}

					// Uses the byte counts as a determinate progress bar on the shared builder.
					final Notification notification = getNotificationBuilder()
							.setContentText(name)
							.setProgress((int)total, (int)bytes, false)
							.build();

					// Uses the same id as startForeground, so it updates the foreground
					// notification instead of adding another one.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}

        	// =====================================
        	// CANCELLED
        	// =====================================
			else if ("com.example.theweekndofflinealbums.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				final String key = intent.getStringExtra("com.example.theweekndofflinealbums.extra.FROM_URI");
				if (key != null && key.length() > 0 && (isCurrentCache || currentCache.contains(key)))
				{
					// The status is set for any matching URI, but the count changes only for a
					// download this service tracks.
					currentCache.setStatus(key, CacheItem.Status.CANCELLED);

					// A cancel for an untracked URI, such as one never started here, leaves
					// activeDownloads untouched.
					if (isCurrentCache || isQueued(key))
					{
						// remove it from the list of active downloads
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}

						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							// if the AudioCache map has changed, save it
			                saveIfChanged();

							stopForeground(true);
						}
					}
				}
			}

        	// =====================================
        	// ERROR
        	// =====================================
			else if ("com.example.theweekndofflinealbums.FileDownloader.broadcast.ERROR".equals(action))
			{
				final String fromUri = intent.getStringExtra("com.example.theweekndofflinealbums.extra.FROM_URI");
				// Only downloads for the current file, or URIs already in the current map, are
				// recorded here.
				if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || currentCache.contains(fromUri)))
				{
					// set it so the local service remembers
					currentCache.setStatus(fromUri, CacheItem.Status.ERROR);

					// but also tell the main cache, so that UI listeners are alerted
					final String message = intent.getStringExtra("com.example.theweekndofflinealbums.extra.ERROR_MESSAGE");
					// Forwards the downloader's own message when it has one; otherwise sends the
					// generic error without a message.
					if (message != null && message.length() > 0)
					{
						// broadcast the message passed through the intent
						final Intent errorIntent = new Intent();
						errorIntent.setAction("com.example.theweekndofflinealbums.AudioCache.broadcast.ERROR");
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						errorIntent.putExtra("com.example.theweekndofflinealbums.extra.ERROR_MESSAGE", message);
						errorIntent.putExtra("com.example.theweekndofflinealbums.extra.FILE", fromUri);
						broadcastManager.sendBroadcast(errorIntent);
					}
					else
					{
						broadcastError();
					}

					// As with DOWNLOADED and CANCELLED, only a tracked download ends the count and
					// may leave the foreground.
					if (isCurrentCache || isQueued(fromUri))
					{
						// remove it from the list of active downloads
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}

						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							// if the AudioCache map has changed, save it
			                saveIfChanged();

							stopForeground(true);
						}
					}
				}
			}
        }
	}

	/**
	 * Handles saver results for the save named by pendingSaveFile only. Each result clears that
	 * name and then starts any queued load, so a load waits until the save has finished.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
        public void onReceive(final Context context, final Intent intent)
        {
        	final String action = intent.getAction();

        	// =====================================
        	// SAVED
        	// =====================================
			if ("com.example.theweekndofflinealbums.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				final String file = intent.getStringExtra("com.example.theweekndofflinealbums.extra.FILENAME");
				if (file != null && file.equals(pendingSaveFile))
				{
					// Only a successful save clears the dirty state, up to the time it started, so
					// changes made while it ran stay dirty. After a cancel or error the cache stays
					// dirty, and the next saveIfChanged retries.
					lastSavedMillis = saveStartMillis;

					// broadcast that it is saved
					final Intent doneIntent = new Intent();
					doneIntent.setAction("com.example.theweekndofflinealbums.AudioCache.broadcast.SAVED");
					doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
					doneIntent.putExtra("com.example.theweekndofflinealbums.extra.FILENAME", file);
					broadcastManager.sendBroadcast(doneIntent);

					// Cleared before the queued load starts, so a new save of the same file is no
					// longer blocked.
					pendingSaveFile = "";

					// if a file is queued, load it now. Otherwise it will be skipped
					if (queuedFile != null && queuedFile.length() > 0)
					{
						// loadFile clears queuedFile itself when it starts the load; the explicit
						// clear also drops a queued name that loadFile skipped because it was
						// already loading.
						loadFile(queuedFile);
						queuedFile = "";
					}
				}
			}

        	// =====================================
        	// CANCELLED
        	// =====================================
			else if ("com.example.theweekndofflinealbums.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				final String file = intent.getStringExtra("com.example.theweekndofflinealbums.extra.FILENAME");
				if (file != null && file.equals(pendingSaveFile))
				{
					// broadcast that it is cancelled
					broadcastCancelled(file);
					// A cancelled save leaves lastSavedMillis unchanged, so the map stays dirty.
					pendingSaveFile = "";

					// if a file is queued, load it now. Otherwise it will be skipped
					if (queuedFile != null && queuedFile.length() > 0)
					{
						loadFile(queuedFile);
						queuedFile = "";
					}
				}
			}

        	// =====================================
        	// ERROR
        	// =====================================
			else if ("com.example.theweekndofflinealbums.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				final String file = intent.getStringExtra("com.example.theweekndofflinealbums.extra.FILENAME");
				if (file != null && file.equals(pendingSaveFile))
				{
					// broadcast that it is an error here
					broadcastError();
					// Reported through the generic error, without the file name.
					pendingSaveFile = "";

					// if a file is queued, load it now. Otherwise it will be skipped
					if (queuedFile != null && queuedFile.length() > 0)
					{
						loadFile(queuedFile);
						queuedFile = "";
					}
				}
			}
        }
	}

	/**
	 * Handles replies from AudioCacheUpdater for downloads that belonged to other cache files.
	 * SAVED fires autoplay, broadcasts DOWNLOADED and ends the count if the key is still tracked.
	 * CANCELLED and ERROR only end the count and broadcast nothing.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
        public void onReceive(final Context context, final Intent intent)
        {
			final String action = intent.getAction();
			// =====================================
			// SAVED
			// =====================================
			if ("com.example.theweekndofflinealbums.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				final String key = intent.getStringExtra("com.example.theweekndofflinealbums.extra.KEY");
				if (key != null && key.length() > 0)
				{
					final String path = intent.getStringExtra("com.example.theweekndofflinealbums.extra.PATH");

					// if the intent has an after-action, set it off
					final boolean autoplay = intent.getBooleanExtra("com.example.theweekndofflinealbums.extra.AUTOPLAY", false);

					if (autoplay)
					{
						final PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.theweekndofflinealbums.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null)
						{
							try
							{
								autoplayIntent.send();
							}
							catch (PendingIntent.CanceledException ex)
							{
							}
						}
					}
					// broadcast it
					if (isQueued(key))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(key, path);
						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							// if the AudioCache map has changed, save it
							saveIfChanged();

							stopForeground(true);
						}
					}
					else
					{
						// broadcast it
						broadcastDownloaded(key, path);
					}
				}
			}
			// =====================================
			// CANCELLED
			// =====================================
			else if ("com.example.theweekndofflinealbums.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				final String key = intent.getStringExtra("com.example.theweekndofflinealbums.extra.KEY");
				// An untracked key is ignored, so no count is taken twice for one download.
				if (key != null && key.length() > 0
						&& isQueued(key))
				{
					if (pendingDownloads != null)
					{
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty())
						{
							pendingDownloads = null;
						}
					}
					activeDownloads--;
					if (activeDownloads <= 0)
					{
						activeDownloads = 0;
						// if the AudioCache map has changed, save it
						saveIfChanged();

						stopForeground(true);
					}
				}
			}
			// =====================================
			// ERROR
			// =====================================
			else if ("com.example.theweekndofflinealbums.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				final String key = intent.getStringExtra("com.example.theweekndofflinealbums.extra.KEY");
				if (key != null && key.length() > 0
						&& isQueued(key))
				{
					if (pendingDownloads != null)
					{
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty())
						{
							pendingDownloads = null;
						}
					}
					activeDownloads--;
					if (activeDownloads <= 0)
					{
						activeDownloads = 0;
						// if the AudioCache map has changed, save it
						saveIfChanged();

						stopForeground(true);
					}
				}
			}
		}
	}

	/**
	 * Handles loader results. LOADED runs in one of two modes: merge-and-delete folds another file
	 * into the current map, while an ordinary load completes the switch to the current file.
	 * CANCELLED, FILE_NOT_FOUND and ERROR report only for the load named by pendingLoadFile,
	 * except in merge mode.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
        public void onReceive(final Context context, final Intent intent)
        {
	        final String action = intent.getAction();
	        // =====================================
	        // LOADED
	        // =====================================
			if ("com.example.theweekndofflinealbums.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				final String file = intent.getStringExtra("com.example.theweekndofflinealbums.extra.FILENAME");
				if (file != null && file.length() > 0)
				{
					// if this was a merge and delete, merge only the items
					if (intent.getBooleanExtra("com.example.theweekndofflinealbums.extra.MERGE_AND_DELETE", false))
					{
						// Stays false when the merged file is the current file or when no map is
						// stored under its name; LOADED is then not broadcast.
						boolean success = false;

						if (!file.equals(currentFile))
						{
							// Looks up the map stored under the merged file's name; if none is
							// found, nothing is merged or deleted.
							final AudioCacheMap cacheToMerge = getCacheMap(file);
							if (cacheToMerge != null)
							{
								if (cacheToMerge != null)
				                {
									// put this one into memory
									cacheToMerge.deleteListener = mapListener;
									// Rewired so that later changes in this map broadcast and mark
									// the map dirty.
									cacheToMerge.statusCallback = statusBroadcaster;

									// add all items from the current one to the loaded one
									// currentCache should never be null, but check anyway to be safe.
									if (cacheToMerge != currentCache && currentCache != null)
									{
										// merge the cached items into it
										cacheToMerge.merge(currentCache);
									}

									// set the merged cache to be the one *for the current file*
									currentCache = cacheToMerge;

									// put the merged cache back into the map
									putCacheMap(currentFile, currentCache);
				                }

								// delete the file that was merged (AND SHOULD NOT BE SAVED ANY LONGER)
								// Delete the file on disk
								final File fileToDelete = getFileStreamPath(file);
								// getFileStreamPath resolves the name inside the app's private
								// files directory.
								final String pathToDelete = fileToDelete.getAbsolutePath();
								if (fileToDelete.exists())
								{
									// The delete runs as a FileDeleteTask whose result is ignored;
									// the not-found flag below is written whether or not the
									// delete succeeds.
									final FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener()
									{
										@Override
									    public final void onResult(final boolean deleted)
									    {
									    }
									});

									task.execute(pathToDelete);
								}

								// store the fact that it does not exist
								markNotFound(AudioCacheService.this, file);

								// clear it from memory
								if (file != null && file.length() > 0 && cacheMaps != null)
				                {
									// Only the entry under the merged name is removed; the same
									// map object stays stored under currentFile.
									cacheMaps.remove(file);
				                }

								success = true;
							}
						}

						if (success)
						{
							// Marks the map dirty, so the merged result is written under
							// currentFile by the next saveIfChanged.
							lastChangeMillis = System.currentTimeMillis();

							broadcastLoaded(file);
						}
					}
					else if (file.equals(currentFile))
					{
						// A LOADED for a file other than currentFile, for example after a switch,
						// falls past this check and is ignored. With merge=true, items set before
						// the load finished are kept.
						setCurrentFile(file, true);

						// clear the flag for queued so it doesn't load again
						if (file.equals(queuedFile))
						{
							queuedFile = "";
						}

						// Marks the map dirty even when nothing changed, so the next saveIfChanged
						// writes the file back.
						lastChangeMillis = System.currentTimeMillis();

						broadcastLoaded(file);

						// Cleared last, so a later loadFile for the same name is accepted again.
						pendingLoadFile = "";
					}
				}
			}

	        // =====================================
	        // CANCELLED
	        // =====================================
			else if ("com.example.theweekndofflinealbums.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				final String filename = intent.getStringExtra("com.example.theweekndofflinealbums.extra.FILENAME");
				// Only the file that is currently loading is reported as cancelled.
				if (filename != null)
				{
					// only the file that is currently loading is reported
					if (filename.equals(pendingLoadFile))
					{
						broadcastCancelled(filename);
						pendingLoadFile = "";
					}
				}
			}

	        // =====================================
	        // FILE_NOT_FOUND
	        // =====================================
			else if ("com.example.theweekndofflinealbums.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				final String file = intent.getStringExtra("com.example.theweekndofflinealbums.extra.FILENAME");

				// In merge mode a missing file is recorded so it is never requested again, and no
				// error is broadcast.
				if (intent.getBooleanExtra("com.example.theweekndofflinealbums.extra.MERGE_AND_DELETE", false))
				{
					// store the fact that it does not exist
					markNotFound(AudioCacheService.this, file);
				}
				else
				{
					// An ordinary missing file is reported only when it is the load in flight, and
					// it is not recorded as not found.
					if (file != null && file.equals(pendingLoadFile))
					{
						broadcastError();
						pendingLoadFile = "";
					}
				}
			}

	        // =====================================
	        // ERROR
	        // =====================================
			else if ("com.example.theweekndofflinealbums.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				final String file = intent.getStringExtra("com.example.theweekndofflinealbums.extra.FILENAME");

				if (intent.getBooleanExtra("com.example.theweekndofflinealbums.extra.MERGE_AND_DELETE", false))
				{
					// a failed merge leaves the current cache as it is
				}
				else
				{
					// Reported through the generic error, and pendingLoadFile is cleared so the
					// file can be requested again.
					if (file != null && file.equals(pendingLoadFile))
					{
						broadcastError();
						pendingLoadFile = "";
					}
				}
			}
        }
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Gives bound clients this instance, so they call the public methods directly on the main
		// thread.
		return new LocalBinder<AudioCacheService>(this);
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true asks Android to call onRebind when clients bind again.
		return true;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Set first, because receivers registered below and every broadcast method use it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// Initialized here before startDownload and deleteCached read NetworkStatus.isConnected.
		NetworkStatus.init(this);
		AudioCacheMap.setDirectory(this);

		notificationManager = ((NotificationManager)getSystemService(NOTIFICATION_SERVICE));
		// On Android O and later the "audio_cache" channel must exist for the builder's
		// notifications to show. It is low importance, hidden on the lock screen, and has no
		// badge, light or vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			final NotificationChannel channel = new NotificationChannel(
					"audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);

			notificationManager.createNotificationChannel(channel);
		}

		// replace a missing or placeholder cache
		if (currentCache == null || currentCache == AudioCacheMap.EMPTY)
		{
			currentCache = new AudioCacheMap(mapListener);
		}
		// route status changes to the broadcaster
		currentCache.statusCallback = statusBroadcaster;

		// Each receiver is registered once; the null checks keep a second onCreate on the same
		// instance from registering twice.
		if (downloaderReceiver == null)
		{
			final IntentFilter downloaderFilter = new IntentFilter("com.example.theweekndofflinealbums.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("com.example.theweekndofflinealbums.FileDownloader.broadcast.DOWNLOADING");
			downloaderFilter.addAction("com.example.theweekndofflinealbums.FileDownloader.broadcast.PROGRESS");
			downloaderFilter.addAction("com.example.theweekndofflinealbums.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("com.example.theweekndofflinealbums.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
	        {
	        	broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
	        }
		}

		if (saverReceiver == null)
		{
			final IntentFilter saverFilter = new IntentFilter("com.example.theweekndofflinealbums.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.example.theweekndofflinealbums.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.example.theweekndofflinealbums.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null)
	        {
				broadcastManager.registerReceiver(saverReceiver, saverFilter);
				// A fresh registration starts with no save in flight.
				pendingSaveFile = "";
	        }
		}

		if (loaderReceiver == null)
		{
			final IntentFilter loaderFilter = new IntentFilter("com.example.theweekndofflinealbums.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.example.theweekndofflinealbums.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderFilter.addAction("com.example.theweekndofflinealbums.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.example.theweekndofflinealbums.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
	        {
				broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
				// A fresh registration starts with no load in flight.
				pendingLoadFile = "";
	        }
		}

		if (updaterReceiver == null)
		{
			final IntentFilter updaterFilter = new IntentFilter("com.example.theweekndofflinealbums.AudioCacheUpdater.broadcast.SAVED");
			updaterFilter.addAction("com.example.theweekndofflinealbums.AudioCacheUpdater.broadcast.CANCELLED");
			updaterFilter.addAction("com.example.theweekndofflinealbums.AudioCacheUpdater.broadcast.ERROR");
			updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);

			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
			{
				broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
			}
		}
	}

	@Override
    public void onTaskRemoved(final Intent intent)
    {
		super.onTaskRemoved(intent);
    }

	@Override
    public void onLowMemory()
    {
	    super.onLowMemory();
    }

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		// Each action maps to one method. SAVE_CACHE and LOAD_CACHE fall back to currentFile when
		// FILENAME is missing or empty, while START and SET_ITEM do nothing beyond starting the
		// service.
		final String action = intent.getAction();
		if (action.equals("com.example.theweekndofflinealbums.AudioCache.action.START"))
		{
			// do nothing - there is no init
		}
		else if (action.equals("com.example.theweekndofflinealbums.AudioCache.action.SAVE_CACHE"))
		{
			String file = intent.getStringExtra("com.example.theweekndofflinealbums.extra.FILENAME");
			if ((file == null || file.length() == 0) && currentFile != null && currentFile.length() > 0)
			{
				file = currentFile;
			}

			// Without ONLY_IF_CHANGED the save always starts; with it the save starts only when
			// lastChangeMillis is after lastSavedMillis.
			if (!intent.getBooleanExtra("com.example.theweekndofflinealbums.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges())
			{
				// saveCache writes currentCache, so FILENAME only chooses the name it is saved
				// under.
				saveCache(file);
			}
		}
		else if (action.equals("com.example.theweekndofflinealbums.AudioCache.action.LOAD_CACHE"))
		{
			String file = intent.getStringExtra("com.example.theweekndofflinealbums.extra.FILENAME");
			if ((file == null || file.length() == 0) && currentFile != null && currentFile.length() > 0)
			{
				file = currentFile;
			}

			loadFile(file);
		}
		else if (action.equals("com.example.theweekndofflinealbums.AudioCache.action.SET_ITEM"))
		{
			// nothing to do
		}
		else if (action.equals("com.example.theweekndofflinealbums.AudioCache.action.DOWNLOAD"))
		{
			final String fromUri = intent.getStringExtra("com.example.theweekndofflinealbums.extra.FROM_URI");
			final boolean overwrite = intent.getBooleanExtra("com.example.theweekndofflinealbums.extra.OVERWRITE", false);
			final boolean autoplay = intent.getBooleanExtra("com.example.theweekndofflinealbums.extra.AUTOPLAY", false);
			final PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.theweekndofflinealbums.extra.AUTOPLAY_INTENT");

			// Returns false when offline or when the URI is empty; that result is not reported
			// back to the sender.
			startDownload(fromUri, overwrite, autoplay, autoplayIntent);
		}
		else if (action.equals("com.example.theweekndofflinealbums.AudioCache.action.DELETE"))
		{
			final String fromUri = intent.getStringExtra("com.example.theweekndofflinealbums.extra.FROM_URI");
			deleteCached(fromUri);
		}

		// not restarted by the system if it gets killed
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy()
	{
		// Receivers are unregistered first, so no late worker result changes state during
		// teardown.
		if (downloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null)
		{
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			pendingSaveFile = "";
		}

		if (loaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			pendingLoadFile = "";
		}

		if (updaterReceiver != null)
		{
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// The saver runs as its own service; since its receiver is already unregistered, its
		// result is no longer received here.
		saveIfChanged();

		if (currentCache != null)
		{
			currentCache.statusCallback = null;
			currentCache.deleteListener = null;
		}

		// The maps of files switched away from stay in cacheMaps too.
		if (cacheMaps != null)
		{
			// cacheMaps is static and keeps these maps alive after this instance, so their
			// callbacks are cleared to stop them calling into the destroyed service.
			for (final AudioCacheMap cacheMap : cacheMaps.values())
			{
				cacheMap.statusCallback = null;
				cacheMap.deleteListener = null;
			}
		}

		// Set to null, so the public methods fall back to their defaults once the service is
		// destroyed.
		currentCache = null;

		super.onDestroy();
	}

	//========================================================================
	// Public methods
	//========================================================================

	// switch the active audio cache, saving the current one first
	public final void switchFile(final String newFile)
	{
		// A selection of the same file does nothing. With no current file yet, the current items
		// are adopted under the new name. Otherwise the old map is stored and saved, and the new
		// file is selected without merging.
		if (newFile.length() > 0)
		{
			// does a *valid* current cache exist?
			if (currentCache != null)
			{
				if (newFile.equals(currentFile))
				{
					return;
				}

				// there is no current file yet
				if (currentFile == null || currentFile.length() <= 0)
				{
					// take over the items of the current cache
					setCurrentFile(newFile, true);
					return;
				}

				// save the current one to memory and disk
				putCacheMap(currentFile, currentCache);
				saveCache(currentFile);
			}

			// the new file is unrelated to the old one, so do not merge
			setCurrentFile(newFile, false);
		}
	}

	// start loading the cache file unless it is already loading
	final void loadFile(final String filename)
	{
		// An empty name or the name already loading is ignored. The loader gets only the file name
		// and is started with plain startService; its result arrives in AudioCacheLoaderReceiver.
		if (filename != null && filename.length() > 0 && !filename.equals(pendingLoadFile))
		{
			final Intent loaderIntent = new Intent(this, AudioCacheLoader.class);

			loaderIntent.putExtra("com.example.theweekndofflinealbums.extra.FILENAME", filename);

			pendingLoadFile = filename;

			// pendingLoadFile is set before the start, so a loader result for this name is always
			// accepted.
			startService(loaderIntent);

			if (filename.equals(queuedFile))
			{
				queuedFile = "";
			}
		}
	}

	private void saveCache(final String filename)
	{
		// The current map is written under the given name, and startSaver skips it when that name
		// is already being saved.
		startSaver(filename, currentCache);
	}

	final boolean isQueued(final String fromUri)
	{
		// True only for URIs tracked since their download started or was reported DOWNLOADING, and
		// not yet ended; false when nothing is tracked.
		return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
	}

	public final void mergeAndDelete(final String file)
	{
		// Asks the loader to read another cache file in merge mode; the result is handled by the
		// merge-and-delete branch of the LOADED handler. The current file and files flagged as not
		// found are never requested.
		if (file.length() > 0)
		{
			// skip files that an earlier load found missing
			if (file.length() > 0)
			{
				final SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);

				if (prefs != null)
				{
					// if there is a "notfound_<filename>" key then it means
					// a load was attempted and the file does not exist.
					if (prefs.getBoolean("notfound_" + file, false))
					{
						return;
					}
				}
			}

			// The current file is never merged into itself; the LOADED handler also checks this.
			if (!file.equals(currentFile))
			{
				final Intent loaderIntent = new Intent(this, AudioCacheLoader.class);

				loaderIntent.putExtra("com.example.theweekndofflinealbums.extra.FILENAME", file);
				loaderIntent.putExtra("com.example.theweekndofflinealbums.extra.MERGE_AND_DELETE", true);
				startService(loaderIntent);
			}
		}
	}

	public final void setValue(final String key, final int value)
	{
		if (currentCache != null)
		{
			// Changes go through currentCache and, through its status callback, are broadcast and
			// mark the map dirty; after onDestroy they are ignored.
			currentCache.setValue(key, value);
		}
	}

	public final void setStatus(final String key, final CacheItem.Status status)
	{
		if (currentCache != null)
		{
			currentCache.setStatus(key, status);
		}
	}

	public final void setExists(final String key, final boolean exists)
	{
		if (currentCache != null)
		{
			currentCache.setExists(key, exists);
		}
	}

	/**
	 * Returns true when the URI is already tracked, when the file is already on disk, or when the
	 * download was handed off; it returns false for no map, an empty URI, or no network. An
	 * existing file is reported with ALREADY_IN_CACHE and status READY instead of downloading
	 * again, unless overwrite is set.
	 */
	public final boolean startDownload(final String fromUri, final boolean overwrite, final boolean autoplay, final PendingIntent autoplayIntent)
	{
		// if it has been queued, do nothing
		if (isQueued(fromUri))
		{
			return true;
		}

        if (currentCache != null && fromUri != null && fromUri.length() > 0)
        {
        	// if it is NOT overwriting the file, check if it already exists
        	// and if it does, send the already-exists broadcast
        	if (!overwrite && currentCache.hasFile(fromUri))
        	{
        		final String path = currentCache.getPath(fromUri);
        		final File file = new File(path);

        		// When the map records a file but it is missing on disk, control falls through and
        		// the file is downloaded again.
        		if (file.exists())
        		{
        			// this has already been downloaded
					currentCache.setStatus(fromUri, CacheItem.Status.READY);

					final Intent intent = new Intent();
			        intent.setAction("com.example.theweekndofflinealbums.AudioCache.broadcast.ALREADY_IN_CACHE");
			        intent.addCategory(Intent.CATEGORY_DEFAULT);
			        intent.putExtra("com.example.theweekndofflinealbums.extra.FROM_URI", fromUri);
			        intent.putExtra("com.example.theweekndofflinealbums.extra.TO_PATH", path);
			        broadcastManager.sendBroadcast(intent);

			        return true;
        		}
        	}

        	// if there is a network connection, queue it up
	        if (NetworkStatus.isConnected())
	        {
    			// Counted and in the foreground only for a download that is started, which ends
    			// in DOWNLOADED, CANCELLED or ERROR.
    			final Notification notification = getNotificationBuilder()
    					.setContentText("")
    					.build();

    			// Counted before the downloader starts, so each of its DOWNLOADED, CANCELLED or
    			// ERROR results finds a counted download to end.
    			activeDownloads++;

    			// Each call puts the service in the foreground with an empty progress text, which
    			// the PROGRESS handler fills in later.
    			startForeground(R.id.audio_download_notification, notification);

    			// add it to the map
    			currentCache.setStatus(fromUri, CacheItem.Status.QUEUED);

				// make sure the directory exists
				final File destinationDir = new File(currentCache.getDirectory());
				// The result of mkdirs is ignored, since it also returns false when the directory
				// already exists.
				destinationDir.mkdirs();

				// store the file too for fast reference
				final String path = currentCache.buildPath(fromUri);
				// The path is stored before the downloader is told, so TO_PATH below reads back
				// the same stored path.
				currentCache.setPath(fromUri, path);

				final Intent downloadIntent = new Intent(this, FileDownloader.class);

				downloadIntent.putExtra("com.example.theweekndofflinealbums.extra.FROM_URI", fromUri);
				downloadIntent.putExtra("com.example.theweekndofflinealbums.extra.TO_PATH", currentCache.getPath(fromUri));
				downloadIntent.putExtra("com.example.theweekndofflinealbums.extra.ACCEPT_HEADER", "audio/*");

				downloadIntent.putExtra("com.example.theweekndofflinealbums.extra.AUTOPLAY", autoplay);

				// The receiver compares this name with currentFile to decide whether the result
				// belongs to the current map or must go to the updater.
				downloadIntent.putExtra("com.example.theweekndofflinealbums.extra.AUDIO_CACHE_FILENAME", currentFile);
				downloadIntent.putExtra("com.example.theweekndofflinealbums.extra.TIMESTAMP", System.currentTimeMillis());

				if (autoplayIntent != null)
				{
					downloadIntent.putExtra("com.example.theweekndofflinealbums.extra.AUTOPLAY_INTENT", autoplayIntent);
				}

				downloadIntent.putExtra("com.example.theweekndofflinealbums.extra.OVERWRITE", overwrite);

				// filter out text/html (non-audio files)
				final ArrayList<String> filter = new ArrayList<String>();
				filter.add("text/html");
				downloadIntent.putStringArrayListExtra("com.example.theweekndofflinealbums.extra.UNACCEPTABLE_MIME_TYPES", filter);

				startService(downloadIntent);

				// Tracked only after the handoff; a DOWNLOADING broadcast tracks the same URI
				// again without duplicating it.
				trackPendingDownload(fromUri);

		        return true;
	        }
        }

		return false;
	}

	public final boolean download(final String fromUri)
	{
		// Convenience form with no overwrite and no autoplay.
		return startDownload(fromUri, false, false, null);
	}

	// cancel a queued or running download
	public final void cancelDownload(final String fromUri)
	{
		// Only a QUEUED or DOWNLOADING item is sent to the downloader for cancelling. Its
		// CANCELLED reply updates the status and ends the count; this method itself changes
		// nothing.
		if (currentCache != null && fromUri != null && fromUri.length() > 0)
		{
			// get its status
			final CacheItem.Status status = currentCache.getStatus(fromUri);
			// If it is queued or downloading, ask the downloader to cancel it.
			if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING)
			{
				final Intent removeIntent = new Intent("com.example.theweekndofflinealbums.FileDownloader.action.CANCEL",
					null, getApplicationContext(), FileDownloader.class);

				removeIntent.putExtra("com.example.theweekndofflinealbums.extra.FROM_URI", fromUri);
				removeIntent.putExtra("com.example.theweekndofflinealbums.extra.TIMESTAMP", System.currentTimeMillis());
				removeIntent.putExtra("com.example.theweekndofflinealbums.extra.AUDIO_CACHE_FILENAME", currentFile);

				startService(removeIntent);
			}
		}
	}

	public final boolean deleteCached(final String fromUri)
	{
		// Returns false for no map, an empty URI, no network connection, or no file recorded for
		// the URI. Otherwise it returns true, even when the recorded path is empty.
		if (currentCache != null && fromUri != null && fromUri.length() > 0 && NetworkStatus.isConnected() && currentCache.hasFile(fromUri))
    	{
    		final String path = currentCache.getPath(fromUri);

    		if (path != null && path.length() > 0)
    		{
    			// Delete the file on disk
    			final File file = new File(path);

    			if (file.exists())
    			{
    				// The file is deleted asynchronously. On success the item is marked missing
    				// and READY and DELETED is broadcast; on failure an ERROR with the path is
    				// sent.
    				final FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener()
    				{
    					@Override
    				    public final void onResult(final boolean success)
    				    {
    				    	if (success)
    						{
    				    		currentCache.setExists(fromUri, false);
    							currentCache.setStatus(fromUri, CacheItem.Status.READY);

    							broadcastDeleted(fromUri, path);
    						}
    						else
    						{
    							broadcastErrorFor(fromUri, getString(R.string.unable_to_delete_file, path));
    						}
    				    }
    				});

    				task.execute(path);
    				return true;
    			}

				// mark it as not existing
				currentCache.setExists(fromUri, false);

				// make sure it is set
				currentCache.setStatus(fromUri, CacheItem.Status.READY);
    		}

    		return true;
    	}

    	return false;
	}

	public final boolean hasAudioEntry(final String filename)
	{
		if (currentCache != null)
		{
			// Returns false once the service is destroyed and currentCache is null.
			return currentCache.contains(filename);
		}

		return false;
	}

	public final CacheItem getCacheItem(final String filename)
	{
		if (currentCache != null)
		{
			return currentCache.getItem(filename);
		}

		// Returns an empty item rather than null once the service is destroyed.
		return CacheItem.empty();
	}

	public final String getAudioPath(final String fromUri)
	{
		if (currentCache != null)
		{
			return currentCache.getPath(fromUri);
		}

		// Returns an empty path once the service is destroyed.
		return "";
	}

	public final boolean hasAudioFile(final String fromUri)
	{
		if (currentCache != null)
		{
			// Reports what the map records, not whether the file is currently on disk.
			return currentCache.hasFile(fromUri);
		}

		return false;
	}
}
