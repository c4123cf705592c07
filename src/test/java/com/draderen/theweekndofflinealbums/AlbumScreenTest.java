/*
 * Robolectric tests that open each album screen, wait for its track list, then tap and long-press
 * rows against a local TrackServer on the port StartAlbum gives. Before each test, every playlist
 * manager's static playlist fields and AudioCacheService's cacheMaps are set to null, so no test
 * sees a playlist or cache left by an earlier one. After each test the server is closed. The
 * helpers open, tap, longPress and infoDialog chain these steps, and each waits with phone.until
 * for the asynchronous work before returning.
 */
package com.draderen.theweekndofflinealbums;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ListView;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AlbumScreenTest {
    private final Phone phone = new Phone();
    private TrackServer server;
    private AudioCacheService cache;

    @Before
    public void startTheAlbumServer() throws IOException {
        for (Class<?> manager : new Class<?>[] {Audio471013_PlaylistManager.class, Audio472452_PlaylistManager.class,
            Audio472455_PlaylistManager.class, Audio472457_PlaylistManager.class,
            Audio472459_PlaylistManager.class, Audio472461_PlaylistManager.class}) {
            // Every candidate name is tried on every manager. setStaticField throws a
            // RuntimeException for a field the class lacks.
            for (String name : new String[] {"sCurrentPlaylist", "loadedPlaylist", "playlist", "currentPlaylist"}) {
                try {
                    ReflectionHelpers.setStaticField(manager, name, null);
                } catch (RuntimeException ex) {
                    // the manager names its playlist otherwise
                }
            }
        }
        // The static cache maps are cleared as well, so a track downloaded in one test is not
        // already cached in the next.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        server = new TrackServer(StartAlbum.albumServerPort(phone.app));
        cache = phone.cacheService();
    }

    @After
    public void stopTheAlbumServer() {
        server.close();
    }

    private <T extends AlbumActivity> T open(Class<T> screen) {
        T activity = Robolectric.buildActivity(screen).setup().get();
        // The adapter fills only once the album's playlist is available, so the screen is returned
        // as soon as it has at least one row.
        phone.until(() -> activity.adapter.getCount() > 0);
        return activity;
    }

    private static ListView list(AlbumActivity screen) {
        return screen.findViewById(R.id.tracks);
    }

    /** Taps the track and waits until AudioService plays it. */
    private AudioService tap(AlbumActivity screen, int position) {
        AudioItem item = screen.adapter.getItem(position);
        // Registers the path that the cache builds for the track's url with buildPath, so the
        // shadow MediaPlayer accepts that file as a data source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new AudioCacheMap(null).buildPath(item.url)),
            new ShadowMediaPlayer.MediaInfo(1000, 0));
        list(screen).performItemClick(null, position, position);
        // Waits for AudioService to start, then returns the instance the phone recorded for it.
        phone.until(() -> phone.services.containsKey(AudioService.class));
        return (AudioService) phone.services.get(AudioService.class).get();
    }

    private void longPress(AlbumActivity screen, int position) {
        // Calls the list's long-click listener directly, passing the row's position as both
        // position and id.
        list(screen).getOnItemLongClickListener().onItemLongClick(list(screen), null, position, position);
    }

    /** The text of the info dialog once it shows. */
    private String infoDialog() {
        // Waits for a showing dialog with a non-empty title, and only then reads its message from
        // the shadow.
        phone.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
            && ShadowAlertDialog.getLatestAlertDialog().isShowing()
            && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().length() > 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void theListComesFromTheExpandedAlbumThenFromItsSavedFile() {
        Audio471013 first = open(Audio471013.class);
        assertEquals(4, first.adapter.getCount());
        assertEquals("Track 2", first.adapter.getItem(1).title);
        assertEquals(server.url("album1/track2.mp3"), first.adapter.getItem(1).url);
        // The first open has nothing saved, so the album is expanded and then written to its file.
        // Waiting for SAVED lets the second open read that file.
        phone.until(() -> Audio471013_PlaylistManager.readStatus(phone.app) == PlaylistStatus.SAVED);

        // Clearing the in-memory playlist makes the second open read the saved file, which the
        // FRESH status then confirms.
        Audio471013_PlaylistManager.setCurrentPlaylist(null);
        Audio471013 second = open(Audio471013.class);
        assertEquals(PlaylistStatus.FRESH, Audio471013_PlaylistManager.readStatus(phone.app));
        assertEquals("Album 1, track 4", second.adapter.getItem(3).description);
    }

    @Test
    public void aTapDownloadsAndPlaysTheTrack() {
        Audio471013 screen = open(Audio471013.class);
        AudioService audio = tap(screen, 0);
        phone.until(() -> audio.player != null && audio.player.isPlaying());
        // The tap's download left the file in the cache under the track's url.
        assertTrue(cache.hasAudioFile(screen.adapter.getItem(0).url));
        assertEquals("Playing Track 1", screen.statusView.getText().toString());
    }

    @Test
    public void aLongPressShowsTheTracksTags() {
        Audio471013 screen = open(Audio471013.class);
        tap(screen, 1);
        String path = cache.getAudioPath(screen.adapter.getItem(1).url);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist A");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        longPress(screen, 1);
        // Lines are title, artist, album, year, genre and path. Tags that were not set are empty,
        // which gives the blank lines around 1999.
        assertEquals("Track 2\nArtist A\n\n1999\n\n" + path, infoDialog());
        assertTrue(screen.trackInfoReady);

        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        longPress(screen, 2);
        // Track 3 was never tapped, so it has no cached file and every line after the title, the
        // path included, is empty.
        assertEquals("Track 3\n\n\n\n\n", infoDialog());
    }

    @Test
    public void aTrackNotCachedHasNoTagsAndAFailedLookupToasts() {
        Audio471013 screen = open(Audio471013.class);
        longPress(screen, 2);
        assertEquals("Track 3\n\n\n\n\n", infoDialog());

        tap(screen, 0);
        String path = cache.getAudioPath(screen.adapter.getItem(0).url);
        // Makes reading this file's tags throw, which the screen reports with a toast rather than
        // a dialog.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException("bad"));
        longPress(screen, 0);
        phone.until(() -> ShadowToast.getLatestToast() != null);
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aTrackThatCantBeHadKeepsTheMessage() {
        Audio471013 screen = open(Audio471013.class);
        ConnectivityManager connectivity = (ConnectivityManager) phone.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network, the tap fails at once with the no_network message, code -3 of
        // PlaylistListener, and no download starts.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        list(screen).performItemClick(null, 0, 0);
        assertEquals(screen.getString(R.string.no_network), screen.statusMessage);
        assertEquals(screen.statusMessage, screen.statusView.getText().toString());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // With the network back but the server closed, the download fails, code -1, and the status
        // becomes the connection error.
        server.close();
        list(screen).performItemClick(null, 1, 1);
        phone.until(() -> !screen.getString(R.string.no_network).equals(screen.statusMessage));
        // The message is passed as the assertion text, so a failure shows what the screen said.
        assertTrue(screen.statusMessage, screen.statusMessage.contains("Connection refused"));
    }

    /** Tap and long press of the first track: the screen's own files fill its dialog. */
    private String tagsOfTheFirstTrack(AlbumActivity screen) {
        tap(screen, 0);
        String path = cache.getAudioPath(screen.adapter.getItem(0).url);
        // Only artist and genre are set, with album and year left empty, so each screen's dialog
        // shows which of its lines come from the tags.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist B");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_GENRE, "Genre B");
        longPress(screen, 0);
        return infoDialog();
    }

    @Test
    public void audio472452FillsItsDialog() {
        Audio472452 screen = open(Audio472452.class);
        assertTrue(tagsOfTheFirstTrack(screen).startsWith("Track 1\nArtist B\n"));
        assertTrue(screen.trackInfoReady);
    }

    @Test
    public void audio472455FillsItsDialog() {
        Audio472455 screen = open(Audio472455.class);
        // On this screen the genre is in the fourth line.
        assertTrue(tagsOfTheFirstTrack(screen).startsWith("Track 1\nArtist B\n\nGenre B\n"));
        assertTrue(screen.trackInfoShown);
    }

    @Test
    public void audio472457FillsItsDialog() {
        Audio472457 screen = open(Audio472457.class);
        String url = screen.adapter.getItem(0).url;
        // This screen ends its dialog with the track's url instead of the cache path.
        assertEquals("Track 1\nArtist B\n\n\n\n" + url, tagsOfTheFirstTrack(screen));
        assertTrue(screen.updated);
    }

    @Test
    public void audio472459FillsItsDialog() {
        Audio472459 screen = open(Audio472459.class);
        // This screen ends its dialog with the track's description, which for track 1 of this
        // album is "Album 5, track 1".
        assertEquals("Track 1\nArtist B\n\n\n\nAlbum 5, track 1", tagsOfTheFirstTrack(screen));
        assertTrue(screen.trackInfoShown);
    }

    @Test
    public void audio472461FillsItsDialog() {
        Audio472461 screen = open(Audio472461.class);
        assertTrue(tagsOfTheFirstTrack(screen).startsWith("Track 1\nArtist B\n"));
        assertTrue(screen.trackInfoReady);
    }
}
