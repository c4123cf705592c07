/*
 * Records a finished download in a cache file. It takes that file's map from memory, or else reads
 * it from disk, or else starts an empty one. It then marks the key as downloaded at the given path
 * and writes the whole map back, running in the foreground and answering through reply.
 */
package com.draderen.theweekndofflinealbums;

import android.content.Intent;

import java.io.FileNotFoundException;

/**
 * SET_DOWNLOADED: marks KEY downloaded at PATH in the cache file AUDIO_CACHE_FILENAME, which is
 * not the current one, and saves that file; answers SAVED, CANCELLED or ERROR.
 */
public class AudioCacheUpdater extends AudioCacheWorker {
    static final String ACTION_SET_DOWNLOADED =
        "com.example.theweekndofflinealbums.AudioCacheUpdater.action.SET_DOWNLOADED";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater", R.id.cache_updater_notification);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // An intent with any other action is dropped with no reply.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = readCache(filename);
                } catch (FileNotFoundException ex) {
                    map = new AudioCacheMap(null);
                }
            }
            // Path and exists are set before the status, so a status callback on the map already
            // sees the complete entry.
            map.setPath(key, intent.getStringExtra(EXTRA + "PATH"));
            map.setExists(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            // If the map came from AudioCacheService, a stop here still leaves the change in
            // memory, but the file is not written.
            if (cancelled) {
                reply("CANCELLED", intent);
                return;
            }
            writeCache(filename, map);
        } catch (Exception ex) {
            reply("ERROR", intent);
            return;
        }
        reply("SAVED", intent);
    }
}
