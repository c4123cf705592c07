/*
 * Exercises six playlist manager services through one set of tests, with each manager reached
 * through its own static prefix and current-playlist accessors. The Manager holder collects one
 * class's type, its action and broadcast prefix, the derived extra prefix and its getter and
 * setter. The field m picks the manager in use: intent builds action intents for it, send
 * registers listeners for its broadcasts and starts it through Phone, and status and await read
 * the replies. Most tests use the default manager; the cancel loop and the round-trip tests switch
 * m to the others.
 */
package com.draderen.theweekndofflinealbums;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /** One manager as its own statics name it. */
    private static final class Manager {
        final Class<?> type;
        final String prefix;
        final String extra;
        final Supplier<Playlist> current;
        final Consumer<Playlist> setCurrent;

        Manager(Class<?> type, String prefix, Supplier<Playlist> current, Consumer<Playlist> setCurrent) {
            this.type = type;
            this.prefix = prefix;
            // Extra keys drop the Audio-and-digits part of the prefix: a prefix such as
            // a.b.Audio12.c. becomes a.b.c. and then a.b.c.extra.
            this.extra = prefix.replaceFirst("Audio\\d+\\.", "") + "extra.";
            this.current = current;
            this.setCurrent = setCurrent;
        }
    }

    private static final Manager M471013 = new Manager(Audio471013_PlaylistManager.class,
        Audio471013_PlaylistManager.getActionPrefix(), Audio471013_PlaylistManager::getCurrentPlaylist,
        Audio471013_PlaylistManager::setCurrentPlaylist);
    private static final Manager M472452 = new Manager(Audio472452_PlaylistManager.class,
        Audio472452_PlaylistManager.getActionPrefix(), Audio472452_PlaylistManager::getLoadedPlaylist,
        Audio472452_PlaylistManager::setLoadedPlaylist);
    private static final Manager M472455 = new Manager(Audio472455_PlaylistManager.class,
        Audio472455_PlaylistManager.getNamePrefix(), Audio472455_PlaylistManager::getLoadedPlaylist,
        Audio472455_PlaylistManager::setLoadedPlaylist);
    private static final Manager M472457 = new Manager(Audio472457_PlaylistManager.class,
        Audio472457_PlaylistManager.getActionPrefix(), Audio472457_PlaylistManager::getPlaylist,
        Audio472457_PlaylistManager::setPlaylist);
    private static final Manager M472459 = new Manager(Audio472459_PlaylistManager.class,
        Audio472459_PlaylistManager.getActionPrefix(), Audio472459_PlaylistManager::getCurrentPlaylist,
        Audio472459_PlaylistManager::setCurrentPlaylist);
    private static final Manager M472461 = new Manager(Audio472461_PlaylistManager.class,
        Audio472461_PlaylistManager.getPrefix(), Audio472461_PlaylistManager::getCurrentPlaylist,
        Audio472461_PlaylistManager::setCurrentPlaylist);

    private final Phone phone = new Phone();
    private Manager m = M471013;

    @Before
    public void noCurrentPlaylist() {
        // The current playlist is static, so a playlist left by an earlier test is cleared here.
        m.setCurrent.accept(null);
    }

    private Intent intent(String action) {
        return new Intent(m.prefix + "action." + action).setClassName(phone.app, m.type.getName());
    }

    private String broadcast(String name) {
        return m.prefix + "broadcast." + name;
    }

    private Intent send(Intent intent) {
        // Listeners are registered for the manager currently in m before it starts, so its
        // broadcasts are recorded under its own prefix.
        phone.hear(broadcast("PLAYLIST_LOADED"), broadcast("PLAYLIST_NOT_LOADED"),
            broadcast("PLAYLIST_EXPANDED"), broadcast("PLAYLIST_SAVED"), broadcast("ERROR"));
        phone.start(intent);
        return intent;
    }

    private PlaylistStatus status(String name) {
        // The STATUS extra is a PlaylistStatus name, turned back into the enum here.
        return PlaylistStatus.valueOf(phone.await(broadcast(name)).getStringExtra(m.extra + "STATUS"));
    }

    /** EXPAND of album 1's arrays, then SAVE_AFTER_EXPANDING into the file; AudioService gets the expanded playlist. */
    private void expandAndSave(String filename) {
        // EXPAND works on the current playlist, so one is set before the intent is sent.
        m.setCurrent.accept(new Playlist("album-1", "Album 1"));
        send(intent("EXPAND").putExtra(m.extra + "FILES_RES_ID", R.array.album1_files)
            .putExtra(m.extra + "TITLES_RES_ID", R.array.album1_titles)
            .putExtra(m.extra + "DESCRIPTIONS_RES_ID", R.array.album1_descriptions)
            .putExtra(m.extra + "TRACK_TYPES_RES_ID", R.array.album1_track_types)
            .putExtra(m.extra + "FILENAME", filename)
            .putExtra(m.extra + "SAVE_AFTER_EXPANDING", true));
        phone.await(broadcast("PLAYLIST_SAVED"));
        // The expanded playlist must also be the same object that AudioService holds in its static
        // sPlaylist field.
        assertSame(m.current.get(), ReflectionHelpers.getStaticField(AudioService.class, "sPlaylist"));
    }

    private Intent load(String filename) {
        // A max age of 0 lets a just-saved file load as FRESH in these tests, while loadErrors
        // passes 1 after a sleep to get STALE.
        return intent("LOAD").putExtra(m.extra + "FILENAME", filename)
            .putExtra(m.extra + "MAX_AGE_MILLISECS", 0L);
    }

    @Test
    public void expandMakesTheAlbumsTracksCurrentAndSavesThem() {
        expandAndSave("album1.playlist");
        assertEquals("album-1", phone.last(broadcast("PLAYLIST_EXPANDED")).getStringExtra(m.extra + "PLAYLIST_ID"));
        Playlist expanded = m.current.get();
        String[] titles = phone.app.getResources().getStringArray(R.array.album1_titles);
        assertEquals(titles.length, expanded.tracks.size());
        assertEquals(titles[1], expanded.tracks.get(1).title);
        assertEquals("album1/track2.mp3", expanded.tracks.get(1).file);
        // readStatus gives back the status recorded for the last step, here SAVED after the save.
        assertEquals(PlaylistStatus.SAVED, Audio471013_PlaylistManager.readStatus(phone.app));
    }

    @Test
    public void loadOfASavedFileIsFreshAndCurrent() {
        expandAndSave("album1.playlist");
        m.setCurrent.accept(null);
        phone.broadcasts.clear();
        send(load("album1.playlist"));
        Intent loaded = phone.await(broadcast("PLAYLIST_LOADED"));
        assertEquals("album1.playlist", loaded.getStringExtra(m.extra + "FILENAME"));
        assertEquals("album-1", loaded.getStringExtra(m.extra + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, Audio471013_PlaylistManager.readStatus(phone.app));
        assertEquals("Album 1", m.current.get().name);
        assertEquals("Album 1, track 3", m.current.get().tracks.get(2).description);
    }

    @Test
    public void saveWritesTheCurrentPlaylist() {
        m.setCurrent.accept(new Playlist("mine", "Mine"));
        send(intent("SAVE").putExtra(m.extra + "FILENAME", "mine.playlist"));
        assertEquals("mine.playlist", phone.await(broadcast("PLAYLIST_SAVED")).getStringExtra(m.extra + "FILENAME"));
        m.setCurrent.accept(null);
        send(load("mine.playlist"));
        phone.await(broadcast("PLAYLIST_LOADED"));
        assertEquals("Mine", m.current.get().name);
    }

    @Test
    public void loadErrors() throws InterruptedException {
        // LOAD without a FILENAME fails with ERROR_LOADING; a named file that does not exist gives
        // NOT_FOUND instead.
        send(intent("LOAD"));
        assertEquals(PlaylistStatus.ERROR_LOADING, status("ERROR"));

        send(load("missing.playlist"));
        assertEquals(PlaylistStatus.NOT_FOUND, status("PLAYLIST_NOT_LOADED"));

        expandAndSave("old.playlist");
        phone.broadcasts.clear();
        // The 5 ms sleep makes the saved file older than the 1 ms max age passed next.
        Thread.sleep(5);
        send(load("old.playlist").putExtra(m.extra + "MAX_AGE_MILLISECS", 1L));
        assertEquals(PlaylistStatus.STALE, status("PLAYLIST_NOT_LOADED"));
    }

    @Test
    public void expandAndSaveWithNothingCurrentFail() {
        // With no current playlist, EXPAND fails with ERROR_EXPANDING, and SAVE fails with
        // ERROR_SAVING and no SAVED broadcast.
        send(intent("EXPAND"));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status("ERROR"));
        phone.broadcasts.clear();
        send(intent("SAVE").putExtra(m.extra + "FILENAME", "none.playlist"));
        assertEquals(PlaylistStatus.ERROR_SAVING, status("ERROR"));
        assertNull(phone.last(broadcast("PLAYLIST_SAVED")));
    }

    /** Sends the intent and a CANCEL while the manager's worker is held, so the CANCEL lands first. */
    private void cancelWhileRunning(Intent work) {
        // An empty-named SAVE gets the service created, so its worker looper can be held before
        // the real work is sent.
        IntentService service = phone.start(intent("SAVE").putExtra(m.extra + "FILENAME", ""));
        Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
        // With the worker paused, the work intent waits in its queue while the CANCEL start
        // command reaches the service; unPause and idle then run the queued work.
        shadowOf(worker).pause();
        send(work);
        phone.start(intent("CANCEL"));
        shadowOf(worker).unPause();
        shadowOf(worker).idle();
    }

    @Test
    public void cancelStopsALoad() {
        expandAndSave("album1.playlist");
        phone.broadcasts.clear();
        cancelWhileRunning(load("album1.playlist"));
        // Both the ERROR broadcast and the stored CANCELLED_LOADING status must appear, and no
        // PLAYLIST_LOADED may follow.
        phone.until(() -> phone.last(broadcast("ERROR")) != null
            && Audio471013_PlaylistManager.readStatus(phone.app) == PlaylistStatus.CANCELLED_LOADING);
        assertNull(phone.last(broadcast("PLAYLIST_LOADED")));
    }

    @Test
    public void cancelStopsAnExpansionWithOneError() {
        // The same cancel must behave alike in all six managers; each one's broadcasts carry its
        // own prefix, so its errors are told apart from the others'.
        for (Manager manager : new Manager[] {M471013, M472452, M472455, M472457, M472459, M472461}) {
            m = manager;
            m.setCurrent.accept(new Playlist("album-1", "Album 1"));
            cancelWhileRunning(intent("EXPAND"));
            phone.await(broadcast("ERROR"));
            List<String> errors = new ArrayList<String>();
            for (Intent error : phone.broadcasts) {
                // Only errors for album-1 under the current manager's prefix count, and exactly
                // one CANCELLED_EXPANDING is expected.
                if (error.getAction().equals(broadcast("ERROR")) && "album-1".equals(error.getStringExtra(m.extra + "PLAYLIST_ID"))) {
                    errors.add(error.getStringExtra(m.extra + "STATUS"));
                }
            }
            // The class's simple name is the assertion message, so a failure shows which manager
            // broke.
            assertEquals(m.type.getSimpleName(), List.of("CANCELLED_EXPANDING"), errors);
        }
        // After the loop, the status read through Audio471013_PlaylistManager.readStatus is
        // CANCELLED_EXPANDING.
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio471013_PlaylistManager.readStatus(phone.app));
    }

    /** LOAD after EXPAND and SAVE gives back the expanded tracks. */
    private void roundTrip(Manager manager) {
        m = manager;
        // The current playlist is cleared first, since @Before clears only the default manager.
        m.setCurrent.accept(null);
        expandAndSave("album.playlist");
        m.setCurrent.accept(null);
        send(load("album.playlist"));
        phone.await(broadcast("PLAYLIST_LOADED"));
        // The third track's file proves the tracks came back from the saved file and not from the
        // cleared playlist.
        assertEquals("album1/track3.mp3", m.current.get().tracks.get(2).file);
    }

    @Test
    public void audio472452RoundTrips() {
        roundTrip(M472452);
    }

    @Test
    public void audio472455RoundTrips() {
        roundTrip(M472455);
    }

    @Test
    public void audio472457RoundTrips() {
        roundTrip(M472457);
    }

    @Test
    public void audio472459RoundTrips() {
        roundTrip(M472459);
    }

    @Test
    public void audio472461RoundTrips() {
        roundTrip(M472461);
    }
}
