/*
 * Saves the in-memory cache map for a filename to the app's private file of that name, as a
 * foreground worker, and broadcasts SAVED, CANCELLED or ERROR through AudioCacheWorker.reply.
 */
package com.draderen.theweekndofflinealbums;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes AudioCacheService.getCacheMap(FILENAME) to that file; answers SAVED, CANCELLED or ERROR.
 */
public class AudioCacheSaver extends AudioCacheWorker {
    public AudioCacheSaver() {
        super("AudioCacheSaver", R.id.cache_saver_notification);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // A stop that comes before the write leaves the file on disk untouched.
        if (cancelled) {
            reply("CANCELLED", intent);
            return;
        }
        try {
            // A missing map becomes an IOException, so it gets the same ERROR reply as a failed
            // write.
            if (map == null) {
                throw new IOException("No cache in memory for " + filename);
            }
            writeCache(filename, map);
        } catch (Exception ex) {
            reply("ERROR", intent);
            return;
        }
        reply("SAVED", intent);
    }
}
