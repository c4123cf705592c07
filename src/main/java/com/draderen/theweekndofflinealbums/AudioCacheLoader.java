package com.draderen.theweekndofflinealbums;

import android.content.Intent;

import java.io.FileNotFoundException;

/**
 * Reads the cache file FILENAME into an AudioCacheMap and puts it with
 * AudioCacheService.putCacheMap; answers LOADED, FILE_NOT_FOUND, CANCELLED or ERROR.
 */
public class AudioCacheLoader extends AudioCacheWorker {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map;
        try {
            map = readCache(filename);
        } catch (FileNotFoundException ex) {
            reply("FILE_NOT_FOUND", intent);
            return;
        } catch (Exception ex) {
            reply("ERROR", intent);
            return;
        }
        if (cancelled) {
            reply("CANCELLED", intent);
        } else {
            AudioCacheService.putCacheMap(filename, map);
            reply("LOADED", intent);
        }
    }
}
