package com.draderen.theweekndofflinealbums;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The intent services that AudioCacheService starts: each answers a request with a local
 * broadcast named after the service, carrying the request's extras.
 */
abstract class AudioCacheWorker extends IntentService {
    static final String EXTRA = "com.example.theweekndofflinealbums.extra.";
    static final String EXTRA_FILENAME = EXTRA + "FILENAME";

    /** Set when the service is stopped while a request is being handled. */
    volatile boolean cancelled;
    private final String broadcastPrefix;
    /** The id of the foreground notification, or 0 for a worker started by startService. */
    private final int notificationId;

    AudioCacheWorker(String name) {
        this(name, 0);
    }

    /** A worker started by startForegroundService: in the foreground from each start until it is done. */
    AudioCacheWorker(String name, int notificationId) {
        super(name);
        broadcastPrefix = "com.example.theweekndofflinealbums." + name + ".broadcast.";
        this.notificationId = notificationId;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (notificationId != 0) {
            startForeground(notificationId, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build());
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        if (notificationId != 0) {
            stopForeground(true);
        }
        super.onDestroy();
    }

    /** The cache saved in the app's private file; FileNotFoundException when there is none. */
    final AudioCacheMap readCache(String filename) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        try (InputStream in = openFileInput(filename)) {
            map.read(in);
        }
        return map;
    }

    final void writeCache(String filename, AudioCacheMap map) throws IOException {
        try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
            map.write(out);
        }
    }

    /** Broadcasts the result (LOADED, SAVED, ERROR, ...) with every extra of the request. */
    final void reply(String result, Intent request) {
        Intent reply = new Intent(broadcastPrefix + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
