/*
 * A single Robolectric test picks one of six album screen classes from the album system property.
 * It builds the screen, polls the phone until the list fills, and prints the screen's title,
 * status and tracks. The track server opens before the cache service starts, and
 * try-with-resources closes it when the test ends.
 */
package com.draderen.theweekndofflinealbums;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.ListView;

import java.net.URI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The start command (see README): opens album screen -Dalbum=1..6 under Robolectric, does the
 * phone's part (runs the services that the app starts, serves the album's tracks on 127.0.0.1 at
 * the address of R.string.album_server) and prints what the screen shows, before and after a tap
 * and a long press on its first track.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAlbum {
    /**
     * Indexed by album minus one, so -Dalbum=1 selects the first class and values outside 1..6
     * throw ArrayIndexOutOfBoundsException.
     */
    private static final Class<?>[] SCREENS = {Audio471013.class, Audio472452.class, Audio472455.class,
        Audio472457.class, Audio472459.class, Audio472461.class};

    static int albumServerPort(Context context) {
        // Only the port of the configured address is used; an address without an explicit port
        // yields -1.
        return URI.create(context.getString(R.string.album_server)).getPort();
    }

    private static void print(AlbumActivity screen, String when) {
        System.out.println("== " + screen.getTitle() + ", " + when);
        System.out.println("status: " + screen.statusView.getText());
        for (int i = 0; i < screen.adapter.getCount(); i++) {
            AudioItem item = screen.adapter.getItem(i);
            System.out.println("  " + item.title + " (" + item.description + ")");
        }
    }

    @Test
    public void start() throws Exception {
        Phone phone = new Phone();
        try (TrackServer server = new TrackServer(albumServerPort(phone.app))) {
            phone.cacheService();
            @SuppressWarnings("unchecked")
            Class<? extends AlbumActivity> type = (Class<? extends AlbumActivity>)
                SCREENS[Integer.getInteger("album", 1) - 1];
            AlbumActivity screen = Robolectric.buildActivity(type).setup().get();
            phone.until(() -> screen.adapter.getCount() > 0);
            print(screen, "opened");

            AudioItem first = screen.adapter.getItem(0);
            // ShadowMediaPlayer needs media info registered for a data source before it can
            // prepare it; here that is 1000 ms long with no preparation delay, keyed by the first
            // track's cache path.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new AudioCacheMap(null).buildPath(first.url)),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
            ListView tracks = screen.findViewById(R.id.tracks);
            tracks.performItemClick(null, 0, 0);
            phone.until(() -> phone.services.containsKey(AudioService.class));
            print(screen, "after a tap on " + first.title);

            tracks.getOnItemLongClickListener().onItemLongClick(tracks, null, 0, 0);
            // The check also requires a non-empty title, so the dialog is not printed before its
            // title is set.
            phone.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().length() > 0);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            System.out.println("== dialog: " + shadowOf(dialog).getTitle());
            System.out.println(shadowOf(dialog).getMessage());
        }
    }
}
