/*
 * Downloads one file per request over HTTP on the IntentService worker thread and broadcasts each
 * stage through reply. A CANCEL intent is seen twice. First, onStartCommand adds its URI to
 * cancelledUris at once, on the main thread, so the running or a queued download of that URI
 * stops. Then, when the queue reaches the CANCEL itself, onHandleIntent removes the URI again.
 * Stopping the service sets cancelled, which stops the running download.
 */
package com.draderen.theweekndofflinealbums;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request at a time, and answers DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR. A CANCEL for a URI stops its download, running or
 * queued before the CANCEL.
 */
public class FileDownloader extends AudioCacheWorker {
    static final String ACTION_CANCEL = "com.example.theweekndofflinealbums.FileDownloader.action.CANCEL";
    static final String EXTRA_FROM_URI = EXTRA + "FROM_URI";

    /** URIs cancelled by a CANCEL that the queue has not reached yet. */
    private final Set<String> cancelledUris = ConcurrentHashMap.newKeySet();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // The URI is recorded here rather than in onHandleIntent, because the worker thread
            // reaches the CANCEL only after the downloads queued before it.
            cancelledUris.add(intent.getStringExtra(EXTRA_FROM_URI));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String fromUri) {
        return cancelled || cancelledUris.contains(fromUri);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // every download queued before this CANCEL has been handled
            cancelledUris.remove(fromUri);
            return;
        }
        // A download cancelled while still queued answers CANCELLED without opening a connection.
        if (isCancelled(fromUri)) {
            reply("CANCELLED", intent);
            return;
        }
        reply("DOWNLOADING", intent);
        File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any final status other than 200 is reported as ERROR, with the code in the message.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + fromUri);
            }
            String type = connection.getContentType();
            // Keeps the media type without its parameters, lower-cased. For example, "Text/HTML;
            // charset=UTF-8" becomes "text/html", which is then looked up in the caller's list.
            type = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.ROOT);
            ArrayList<String> unacceptable =
                intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(type)) {
                throw new IOException("Not an audio file (" + type + "): " + fromUri);
            }
            // This is -1 when the server sends no length, and it is passed on unchanged as
            // TOTAL_BYTES.
            long total = connection.getContentLengthLong();
            long bytes = 0;
            // The cache folder may not exist yet, so mkdirs creates it and any parents.
            file.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[65536];
                for (int read; (read = in.read(buffer)) > 0; ) {
                    // The check runs before each write, so a cancel takes effect within one buffer
                    // of up to 65536 bytes. The partial file is closed and deleted before the
                    // reply.
                    if (isCancelled(fromUri)) {
                        out.close();
                        file.delete();
                        reply("CANCELLED", intent);
                        return;
                    }
                    out.write(buffer, 0, read);
                    bytes += read;
                    // The counts go into the request intent itself, so each later PROGRESS,
                    // DOWNLOADED or ERROR broadcast carries the latest counts.
                    intent.putExtra(EXTRA + "PROGRESS_BYTES", bytes);
                    intent.putExtra(EXTRA + "TOTAL_BYTES", total);
                    reply("PROGRESS", intent);
                }
            }
            reply("DOWNLOADED", intent);
        } catch (IOException ex) {
            // Any I/O failure removes the partial file and passes the exception's message on as
            // ERROR_MESSAGE.
            file.delete();
            intent.putExtra(EXTRA + "ERROR_MESSAGE", ex.getMessage());
            reply("ERROR", intent);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
