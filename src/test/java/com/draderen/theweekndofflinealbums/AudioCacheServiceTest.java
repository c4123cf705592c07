/*
 * Drives AudioCacheService through Phone against a local TrackServer, checking the broadcasts,
 * files and cache maps it leaves behind. Before each test the static cacheMaps field is cleared,
 * listeners are registered for every cache broadcast, and the service is started with START. Later
 * commands reach the same service instance either as intents through Phone.start or as direct
 * method calls. Phone.until and Phone.await then run the main looper and queued service starts
 * until the expected broadcast or status shows up. Some tests hold slow.mp3 at the server and call
 * release to control when the download can finish.
 */
package com.draderen.theweekndofflinealbums;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Intent actions, broadcast actions and extra keys are built by appending a name to one of
     * these three prefixes.
     */
    private static final String ACTION = "com.example.theweekndofflinealbums.AudioCache.action.";
    private static final String CACHE = "com.example.theweekndofflinealbums.AudioCache.broadcast.";
    private static final String EXTRA = "com.example.theweekndofflinealbums.extra.";

    private final Phone phone = new Phone();
    private TrackServer server;
    private AudioCacheService service;

    @Before
    public void start() throws IOException {
        // cacheMaps is static, so it would otherwise carry maps from an earlier test into this
        // one.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        server = new TrackServer(0);
        // Listening starts before START, so broadcasts sent while the service starts are also
        // recorded.
        phone.hear(CACHE + "STATUS_CHANGE", CACHE + "DOWNLOADED", CACHE + "ALREADY_IN_CACHE",
            CACHE + "DELETED", CACHE + "ERROR", CACHE + "SAVED", CACHE + "LOADED");
        service = phone.start(command("START"));
    }

    @After
    public void stop() {
        server.close();
    }

    private Intent command(String action) {
        return new Intent(ACTION + action).setClass(phone.app, AudioCacheService.class);
    }

    /** The statuses that the cache broadcast for this URI, in order. */
    private List<String> statuses(String url) {
        List<String> statuses = new ArrayList<String>();
        for (Intent intent : phone.broadcasts) {
            // Only STATUS_CHANGE broadcasts whose FILE extra equals this URL count, so two
            // downloads in one test keep separate histories.
            if (intent.getAction().equals(CACHE + "STATUS_CHANGE") && url.equals(intent.getStringExtra(EXTRA + "FILE"))) {
                statuses.add(intent.getStringExtra(EXTRA + "STATUS"));
            }
        }
        return statuses;
    }

    private void awaitStatus(String url, CacheItem.Status status) {
        // The status is matched by its enum name, since the broadcast carries it as a string.
        phone.until(() -> statuses(url).contains(status.name()));
    }

    private AudioCacheMap onDisk(String filename) throws IOException {
        // Reads the file from the app's private storage into a fresh map, so assertions see what
        // was saved rather than the service's in-memory map.
        AudioCacheMap map = new AudioCacheMap(null);
        try (FileInputStream in = phone.app.openFileInput(filename)) {
            map.read(in);
        }
        return map;
    }

    /** The bytes that the download notification shows, or -1 while there is none. */
    private int progressShown() {
        NotificationManager notifications = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(notifications).getNotification(R.id.audio_download_notification);
        // A missing notification gives -1, which no byte count can equal.
        return shown == null ? -1 : shown.extras.getInt(Notification.EXTRA_PROGRESS);
    }

    @Test
    public void downloadPutsTheTrackInTheCacheAndAutoplays() {
        String url = server.url("album/slow.mp3");
        // The autoplay broadcast is a normal app broadcast, so it is checked at the end through
        // the shadow's broadcast intents and not among the local broadcasts.
        PendingIntent autoplay = PendingIntent.getBroadcast(phone.app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        phone.start(command("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url)
            .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
        // Waiting until half the track is shown keeps the download in DOWNLOADING until the server
        // is released, so that status is recorded before DOWNLOADED.
        phone.until(() -> progressShown() == TrackServer.TRACK_BYTES / 2);
        server.release();
        assertEquals(url, phone.await(CACHE + "DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));

        // The exact list also shows that no status repeats or comes out of order.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(url));
        assertTrue(service.hasAudioFile(url));
        assertEquals(TrackServer.TRACK_BYTES, new File(service.getAudioPath(url)).length());
        assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(url).status);
        assertEquals("test.PLAY", shadowOf(phone.app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void aTrackOnDiskIsAlreadyInTheCache() {
        String url = server.url("album/one.mp3");
        service.download(url);
        phone.await(CACHE + "DOWNLOADED");
        // A second download of a file already present still returns true, but it reports
        // ALREADY_IN_CACHE with the file's path instead of downloading again.
        assertTrue(service.download(url));
        assertEquals(service.getAudioPath(url), phone.await(CACHE + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadErrors() {
        ConnectivityManager connectivity = (ConnectivityManager) phone.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network, download returns false before any foreground notification is
        // posted; the saved network is put back for the cases that follow.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(service.download(server.url("album/one.mp3")));
        assertNull(shadowOf(service).getLastForegroundNotification());
        shadowOf(connectivity).setActiveNetworkInfo(network);

        String page = server.url("album/page.html");
        // An HTML page is accepted at first and only fails later, with an ERROR whose message
        // names the text/html type.
        assertTrue(service.download(page));
        awaitStatus(page, CacheItem.Status.ERROR);
        assertTrue(phone.last(CACHE + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));

        String missing = server.url("album/missing");
        // A URL the server lacks ends in ERROR with no audio file recorded.
        service.download(missing);
        awaitStatus(missing, CacheItem.Status.ERROR);
        assertFalse(service.hasAudioFile(missing));
    }

    @Test
    public void cancelStopsRunningAndQueuedDownloads() {
        String running = server.url("album/slow.mp3");
        String queued = server.url("album/two.mp3");
        service.download(running);
        service.download(queued);
        awaitStatus(running, CacheItem.Status.DOWNLOADING);
        service.cancelDownload(running);
        service.cancelDownload(queued);
        // Runs any service starts queued so far, so both cancels are handled before release lets
        // the held download go on.
        phone.runStartedServices();
        server.release();
        awaitStatus(queued, CacheItem.Status.CANCELLED);
        awaitStatus(running, CacheItem.Status.CANCELLED);
        // Neither the partial file of the running download nor a file for the queued one is left
        // behind.
        assertFalse(new File(service.getAudioPath(running)).exists());
        assertFalse(new File(service.getAudioPath(queued)).exists());
    }

    @Test
    public void deleteRemovesTheFile() {
        String url = server.url("album/one.mp3");
        service.download(url);
        phone.await(CACHE + "DOWNLOADED");
        String path = service.getAudioPath(url);
        phone.start(command("DELETE").putExtra(EXTRA + "FROM_URI", url));
        assertEquals(path, phone.await(CACHE + "DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.hasAudioFile(url));
    }

    @Test
    public void aSavedCacheLoadsBack() throws IOException, InterruptedException {
        String url = server.url("album/one.mp3");
        service.switchFile("album.cache");
        service.download(url);
        phone.await(CACHE + "DOWNLOADED");
        // The short sleep lets the save that follows DOWNLOADED begin before the status changes.
        Thread.sleep(5);
        // a change while the save that the download started is in flight stays unsaved
        service.setStatus(url, CacheItem.Status.READY);
        phone.await(CACHE + "SAVED");
        phone.broadcasts.clear();
        // Because the READY change was not in that save, an ONLY_IF_CHANGED save still writes, and
        // the disk then shows READY.
        phone.start(command("SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        phone.await(CACHE + "SAVED");
        assertEquals(CacheItem.Status.READY, onDisk("album.cache").getStatus(url));
        phone.broadcasts.clear();
        // A FILENAME extra saves to that file, and the SAVED broadcast names it.
        phone.start(command("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "copy.cache"));
        assertEquals("copy.cache", phone.await(CACHE + "SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(onDisk("copy.cache").hasFile(url));

        // Clearing the static maps makes LOAD_CACHE rebuild album.cache from disk, so getCacheMap
        // proves the file's contents.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        phone.start(command("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "album.cache"));
        assertEquals("album.cache", phone.await(CACHE + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(AudioCacheService.getCacheMap("album.cache").hasFile(url));

        // Loading a file that does not exist ends in an ERROR broadcast.
        phone.start(command("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "missing.cache"));
        assertNotNull(phone.await(CACHE + "ERROR"));
    }

    @Test
    public void switchingFilesKeepsSavesAndMergesEntries() throws IOException {
        // An entry set before any switchFile is still there after switching to first.cache.
        service.setValue("kept", 7);
        service.switchFile("first.cache");
        assertTrue(service.hasAudioEntry("kept"));

        // Switching away from first.cache saves it, so the entry is on disk while the new current
        // map lacks it.
        service.switchFile("second.cache");
        phone.await(CACHE + "SAVED");
        assertEquals(7, onDisk("first.cache").getItem("kept").value);
        assertFalse(service.hasAudioEntry("kept"));

        service.setValue("second", 2);
        // Merging loads first.cache into the current map, so both entries are present; the file is
        // deleted afterwards, so its removal is polled for.
        service.mergeAndDelete("first.cache");
        assertEquals("first.cache", phone.await(CACHE + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.hasAudioEntry("kept"));
        assertTrue(service.hasAudioEntry("second"));
        phone.until(() -> !phone.app.getFileStreamPath("first.cache").exists());
    }

    @Test
    public void aDownloadForAnotherCacheFileGoesToThatFile() throws IOException {
        String url = server.url("album/slow.mp3");
        service.switchFile("first.cache");
        service.download(url);
        awaitStatus(url, CacheItem.Status.DOWNLOADING);
        // The switch happens while the held download is still running under first.cache.
        service.switchFile("second.cache");
        phone.await(CACHE + "SAVED");
        server.release();
        assertEquals(url, phone.await(CACHE + "DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        // The finished download is written into first.cache on disk as DOWNLOADED and never
        // appears in the current second.cache map.
        AudioCacheMap first = onDisk("first.cache");
        assertTrue(first.hasFile(url));
        assertEquals(CacheItem.Status.DOWNLOADED, first.getStatus(url));
        assertFalse(service.hasAudioEntry(url));
    }
}
