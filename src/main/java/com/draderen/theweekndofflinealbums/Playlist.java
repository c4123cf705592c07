package com.draderen.theweekndofflinealbums;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * An album's playlist: its id, the metadata that the playlist managers copy, and its tracks.
 */
public class Playlist {
    String id;
    String name;
    String title;
    String artist;
    String year;
    String album;
    String genre;
    String author;
    String copyright;
    String description;
    String artwork;
    String imageUrl;
    String link;
    String baseDir;
    String filesDir;
    String cacheDir;
    String expandedFilename;
    final List<Track> tracks = new ArrayList<Track>();

    /** id and the metadata above: every String field, as saved to a file and copied by build. */
    private static final List<Field> TEXT_FIELDS = new ArrayList<Field>();
    static {
        for (Field field : Playlist.class.getDeclaredFields()) {
            if (field.getType() == String.class && !Modifier.isStatic(field.getModifiers())) {
                TEXT_FIELDS.add(field);
            }
        }
    }

    Playlist() {
    }

    Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /** One entry of the album's four arrays: file on the album server, title, description, type. */
    static final class Track {
        final String file;
        final String title;
        final String description;
        final String type;

        Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    private static String getText(Field field, Playlist playlist) {
        try {
            return (String) field.get(playlist);
        } catch (IllegalAccessException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static void setText(Field field, Playlist playlist, String value) {
        try {
            field.set(playlist, value);
        } catch (IllegalAccessException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Reads a playlist that an earlier save wrote to the app's private files, and writes one. The
     * file is a properties file: the save time, each String field, and the tracks by index.
     */
    static final class PlaylistLoader {
        enum LoaderState { PENDING, READING, WRITING, DONE, FAILED, CANCELLED }

        private static final String KEY_TIMESTAMP = "timestamp";
        private static final String KEY_TRACKS = "tracks";

        /** Set to CANCELLED from another thread to stop a read. */
        volatile LoaderState state = LoaderState.PENDING;
        /** When the file was saved, in milliseconds since the epoch; set by open. */
        long timestamp;
        private final Playlist playlist;
        private final Properties saved = new Properties();

        PlaylistLoader() {
            this(null);
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isPending() {
            return state == LoaderState.PENDING;
        }

        boolean isRunning() {
            return state == LoaderState.READING || state == LoaderState.WRITING;
        }

        boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        private void finish(LoaderState next) {
            if (state != LoaderState.CANCELLED) {
                state = next;
            }
        }

        /** Throws FileNotFoundException when there is no such file. */
        void open(Context context, String filename) throws IOException {
            if (isCancelled()) {
                return;
            }
            state = LoaderState.READING;
            try (InputStream in = context.openFileInput(filename)) {
                saved.load(in);
                timestamp = Long.parseLong(saved.getProperty(KEY_TIMESTAMP));
            } catch (IOException ex) {
                finish(LoaderState.FAILED);
                throw ex;
            } catch (IllegalArgumentException ex) {
                finish(LoaderState.FAILED);
                throw new IOException("Not a playlist file: " + filename, ex);
            }
            finish(LoaderState.DONE);
        }

        /** The playlist that open read. */
        Playlist createPlaylist(Context context) {
            Playlist result = new Playlist();
            for (Field field : TEXT_FIELDS) {
                setText(field, result, saved.getProperty(field.getName()));
            }
            int count = Integer.parseInt(saved.getProperty(KEY_TRACKS, "0"));
            for (int i = 0; i < count; i++) {
                result.tracks.add(new Track(saved.getProperty("track." + i + ".file"),
                    saved.getProperty("track." + i + ".title"),
                    saved.getProperty("track." + i + ".description"),
                    saved.getProperty("track." + i + ".type")));
            }
            return result;
        }

        /** Writes the playlist given to the constructor, stamped with the time now. */
        void save(Context context, String filename) throws IOException {
            state = LoaderState.WRITING;
            Properties out = new Properties();
            out.setProperty(KEY_TIMESTAMP, Long.toString(System.currentTimeMillis()));
            for (Field field : TEXT_FIELDS) {
                String value = getText(field, playlist);
                if (value != null) {
                    out.setProperty(field.getName(), value);
                }
            }
            out.setProperty(KEY_TRACKS, Integer.toString(playlist.tracks.size()));
            for (int i = 0; i < playlist.tracks.size(); i++) {
                Track track = playlist.tracks.get(i);
                out.setProperty("track." + i + ".file", track.file);
                out.setProperty("track." + i + ".title", track.title);
                out.setProperty("track." + i + ".description", track.description);
                out.setProperty("track." + i + ".type", track.type);
            }
            try (OutputStream stream = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.store(stream, null);
            } catch (IOException ex) {
                finish(LoaderState.FAILED);
                throw ex;
            }
            finish(LoaderState.DONE);
        }
    }

    /**
     * Builds a new playlist from an id, the metadata set on it, and tracks made from the album's
     * four arrays, matched by index; a shorter array leaves the rest empty.
     */
    static final class PlaylistExpander extends Playlist {
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;

        PlaylistExpander(String id, String name) {
            super(id, name);
        }

        boolean isPending() {
            return !started;
        }

        boolean isRunning() {
            return running;
        }

        boolean isCancelled() {
            return cancelled;
        }

        void cancel() {
            cancelled = true;
        }

        private static String at(String[] values, int index) {
            return index < values.length ? values[index] : "";
        }

        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                                   String[] trackTypes) {
            started = true;
            running = true;
            for (int i = 0; i < files.length && !cancelled; i++) {
                tracks.add(new Track(files[i], at(titles, i), at(descriptions, i),
                    at(trackTypes, i)));
            }
            running = false;
            return this;
        }

        Playlist build() {
            Playlist result = new Playlist();
            for (Field field : TEXT_FIELDS) {
                setText(field, result, getText(field, this));
            }
            result.tracks.addAll(tracks);
            return result;
        }
    }
}
