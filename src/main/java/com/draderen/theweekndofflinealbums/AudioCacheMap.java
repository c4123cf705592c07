package com.draderen.theweekndofflinealbums;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The entries of one audio cache file, keyed by track URI. Status changes go to statusCallback.
 * Saved as a properties file: each URI with its status, whether it exists, its value and its path.
 */
public class AudioCacheMap {
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    interface FileDeleteListener {
        void onFileDeleted(String key, String path, boolean result);
    }

    /** Where downloaded tracks go: a folder of the app's own storage, set by setDirectory. */
    private static String directory = "";

    CacheStatusListener.StatusCallback statusCallback;
    FileDeleteListener deleteListener;
    private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

    AudioCacheMap(FileDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    static void setDirectory(Context context) {
        directory = new File(context.getFilesDir(), "audio").getAbsolutePath();
    }

    String getDirectory() {
        return directory;
    }

    /** A file in getDirectory named after the URI without its scheme. */
    String buildPath(String uri) {
        String name = uri.replaceFirst("^[A-Za-z]+://", "").replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(directory, name).getPath();
    }

    /** Takes over the other map's entries, replacing those under the same keys. */
    void merge(AudioCacheMap other) {
        items.putAll(other.items);
    }

    boolean contains(String key) {
        return key != null && items.containsKey(key);
    }

    CacheItem getItem(String key) {
        CacheItem item = key == null ? null : items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }

    /** null when there is no entry for the key. */
    CacheItem.Status getStatus(String key) {
        return contains(key) ? items.get(key).status : null;
    }

    void setStatus(String key, CacheItem.Status status) {
        entry(key).status = status;
        if (statusCallback != null) {
            statusCallback.onStatusChanged(key, status);
        }
    }

    void setExists(String key, boolean exists) {
        entry(key).exists = exists;
    }

    void setValue(String key, int value) {
        entry(key).value = value;
    }

    void setPath(String key, String path) {
        entry(key).path = path;
    }

    /** "" when there is no entry for the key. */
    String getPath(String key) {
        return getItem(key).path;
    }

    /** Whether the entry says its file was downloaded to a path. */
    boolean hasFile(String key) {
        CacheItem item = getItem(key);
        return item.exists && item.path.length() > 0;
    }

    void read(InputStream in) throws IOException {
        Properties saved = new Properties();
        saved.load(in);
        for (String key : saved.stringPropertyNames()) {
            String[] fields = saved.getProperty(key).split("\t", 4);
            CacheItem item = CacheItem.empty();
            item.status = CacheItem.Status.valueOf(fields[0]);
            item.exists = Boolean.parseBoolean(fields[1]);
            item.value = Integer.parseInt(fields[2]);
            item.path = fields[3];
            items.put(key, item);
        }
    }

    void write(OutputStream out) throws IOException {
        Properties saved = new Properties();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            saved.setProperty(entry.getKey(),
                item.status.name() + "\t" + item.exists + "\t" + item.value + "\t" + item.path);
        }
        saved.store(out, null);
    }
}
