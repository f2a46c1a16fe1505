/*
 * Tests AudioCacheService through its start intents, which Host.start delivers as Android would,
 * and through direct calls on the single instance Host creates and binds. Tracks come from a
 * TrackServer that serves two wav files and an HTML page. Host records the cache's broadcasts plus
 * the downloader's progress and the updater's save; tests wait on them with await and read extras
 * such as TO_PATH and FILENAME. The later tests save the cache to named files, load it back, merge
 * other cache files in, and read and write those files directly with AudioCacheSaver and
 * AudioCacheLoader.
 */
package com.nordeto.taramusicalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.nordeto.taramusicalbum.CacheItem.ItemStatus;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The jobs of AudioCacheService, by its intents and by its calls through the binder, with tracks from a server
 * on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Action and extra names are built from these prefixes; for example, CACHE +
     * "broadcast.SAVED".
     */
    private static final String CACHE = "com.nordeto.taramusicalbum.AudioCache.";
    private static final String EXTRA = "com.nordeto.taramusicalbum.extra.";

    private Host host;
    private AudioCacheService service;
    private TrackServer server;
    private String track;

    @Before
    public void setUp() throws Exception {
        // Beyond the cache's own broadcasts, the tests read the downloader's PROGRESS for byte
        // counts and the updater's SAVED for the key and path it wrote.
        host = new Host(CACHE + "broadcast.DOWNLOADING", CACHE + "broadcast.DOWNLOADED", CACHE + "broadcast.ALREADY_IN_CACHE",
                CACHE + "broadcast.DELETED", CACHE + "broadcast.SAVED", CACHE + "broadcast.LOADED", CACHE + "broadcast.ERROR",
                "com.nordeto.taramusicalbum.FileDownloader.broadcast.PROGRESS",
                "com.nordeto.taramusicalbum.AudioCacheUpdater.broadcast.SAVED");
        // Host gives started intents and the binder this same instance, so direct calls and
        // intents share one cache.
        service = host.service(AudioCacheService.class);
        // Port 0 here, unlike the album screens' fixed port; every URL is built with server.url.
        server = new TrackServer(0).serve("/01.wav", "audio/x-wav").serve("/02.wav", "audio/x-wav").serve("/page", "text/html");
        track = server.url("/01.wav");
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * An explicit intent; Host.start picks the service by the component's class name and runs
     * onStartCommand with a new start id.
     */
    private Intent action(String action) {
        return new Intent(CACHE + "action." + action, null, host.app, AudioCacheService.class);
    }

    /**
     * Fails the test if the enqueue is refused, then returns the local path from the DOWNLOADED
     * broadcast.
     */
    private String download(String url) {
        assertTrue(service.enqueueDownload(url));
        return host.await(CACHE + "broadcast.DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
    }

    @Test
    public void downloadFetchesATrackOnceAndAutoplays() {
        // AUTOPLAY sends this intent when the download ends; it shows up as the first broadcast
        // intent sent to the application.
        final PendingIntent play = PendingIntent.getBroadcast(host.app, 0, new Intent("PLAY"), PendingIntent.FLAG_IMMUTABLE);
        host.start(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", track).putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", play));
        final String path = host.await(CACHE + "broadcast.DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
        assertNotNull(host.last(CACHE + "broadcast.DOWNLOADING"));
        // The last progress broadcast reports the whole body length, so progress counts every byte
        // written.
        assertEquals(TrackServer.BODY.length, host.last("com.nordeto.taramusicalbum.FileDownloader.broadcast.PROGRESS")
                .getLongExtra(EXTRA + "PROGRESS_BYTES", 0));
        assertEquals(TrackServer.BODY.length, new File(path).length());
        assertEquals("PLAY", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
        assertEquals(ItemStatus.DOWNLOADED, service.getCacheItem(track).status);
        assertTrue(service.isCached(track) && service.hasCachedFile(track));
        assertEquals(path, service.getFilePath(track));

        // A second enqueue of a downloaded track returns true but starts no download;
        // ALREADY_IN_CACHE carries the existing path.
        assertTrue(service.enqueueDownload(track));
        assertEquals(path, host.await(CACHE + "broadcast.ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));

        // Overwriting downloads to a new file and deletes the old one.
        host.broadcasts.clear();
        host.start(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", track).putExtra(EXTRA + "OVERWRITE", true));
        // The old file is reported deleted first, and then the new path arrives as DOWNLOADED.
        assertEquals(path, host.await(CACHE + "broadcast.DELETED").getStringExtra(EXTRA + "TO_PATH"));
        final String newPath = host.await(CACHE + "broadcast.DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
        assertFalse(new File(path).exists());
        assertEquals(newPath, service.getFilePath(track));
    }

    @Test
    public void refusedMissingAndOfflineDownloadsFail() {
        assertTrue(service.enqueueDownload(server.url("/page")));
        // The HTML page is refused because of its content type: the message names text/html and
        // the item ends in ERROR.
        assertTrue(host.await(CACHE + "broadcast.ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertEquals(ItemStatus.ERROR, service.getCacheItem(server.url("/page")).status);

        host.broadcasts.clear();
        service.enqueueDownload(server.url("/missing.wav"));
        assertTrue(host.await(CACHE + "broadcast.ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").startsWith("404"));
        // getFilePath still returns a path for the failed URL, but no partial file is left there.
        assertFalse(new File(service.getFilePath(server.url("/missing.wav"))).exists());

        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // With no active network, enqueueDownload returns false at once.
        assertFalse(service.enqueueDownload(track));
    }

    @Test
    public void cancelStopsARunningDownload() {
        server.hold("/01.wav");
        service.enqueueDownload(track);
        // Waits until the item is DOWNLOADING, so the cancel meets a running download.
        host.runUntil(() -> service.getCacheItem(track).status == ItemStatus.DOWNLOADING);
        service.cancelDownload(track);
        // One pass handles the cancel before the server sends the held response.
        host.runUntil(() -> true);
        server.release();
        host.runUntil(() -> service.getCacheItem(track).status == ItemStatus.CANCELLED);
        // A cancelled download leaves no file at its path.
        assertFalse(new File(service.getFilePath(track)).exists());
    }

    @Test
    public void deleteRemovesTheCachedFile() {
        final String path = download(track);
        host.start(action("DELETE").putExtra(EXTRA + "FROM_URI", track));
        assertEquals(path, host.await(CACHE + "broadcast.DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.hasCachedFile(track));
        // DELETE keeps the item but puts it back to READY, and hasCachedFile turns false.
        assertEquals(ItemStatus.READY, service.getCacheItem(track).status);
    }

    @Test
    public void cacheFilesAreSavedAndLoadedBack() throws Exception {
        service.setCurrentFileName("one.cache");
        // The FILE extra of this ERROR broadcast is an empty string.
        assertEquals("", host.await(CACHE + "broadcast.ERROR").getStringExtra(EXTRA + "FILE"));
        final String path = download(track);
        // The end of the last download saves the cache, also after a cache hit, which starts no download.
        assertEquals("one.cache", host.await(CACHE + "broadcast.SAVED").getStringExtra(EXTRA + "FILENAME"));
        host.broadcasts.clear();
        service.enqueueDownload(track);
        host.await(CACHE + "broadcast.ALREADY_IN_CACHE");
        download(server.url("/02.wav"));
        host.await(CACHE + "broadcast.SAVED");
        host.broadcasts.clear();
        // SAVE_CACHE with no extras saves under the current name.
        host.start(action("SAVE_CACHE"));
        assertEquals("one.cache", host.await(CACHE + "broadcast.SAVED").getStringExtra(EXTRA + "FILENAME"));

        // A change made after the saver wrote the file, and before its reply, is left for the next save of changes.
        host.broadcasts.clear();
        host.start(action("SAVE_CACHE"));
        // Takes the saver's intent from the started-service queue and runs it here at once, so the
        // write happens before the change below.
        host.service(AudioCacheSaver.class).onHandleIntent(shadowOf(host.app).getNextStartedService());
        // Keeps the change below from falling in the same millisecond as the write.
        Thread.sleep(2);
        service.setItemStatus(track, ItemStatus.QUEUED);
        host.await(CACHE + "broadcast.SAVED");
        host.broadcasts.clear();
        // With ONLY_IF_CHANGED the save still happens, so the QUEUED change counted as unsaved;
        // the file read back shows it.
        host.start(action("SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        host.await(CACHE + "broadcast.SAVED");
        assertEquals(ItemStatus.QUEUED, AudioCacheLoader.read(host.app, "one.cache").getStatus(track));

        // Switching saves the old cache first, and a new name starts empty.
        host.broadcasts.clear();
        service.setCurrentFileName("two.cache");
        assertEquals("one.cache", host.await(CACHE + "broadcast.SAVED").getStringExtra(EXTRA + "FILENAME"));
        // two.cache has never been saved, so the track is not cached after the switch.
        assertFalse(service.isCached(track));

        // Clears the cache held for one.cache, so naming it again must read the file; LOADED and
        // the old path show that it did.
        AudioCacheService.putCache("one.cache", null);
        service.setCurrentFileName("one.cache");
        assertEquals("one.cache", host.await(CACHE + "broadcast.LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(path, service.getFilePath(track));
        assertTrue(service.hasCachedFile(track));

        host.broadcasts.clear();
        // LOAD_CACHE reloads the current file, and the track still has its cached file.
        host.start(action("LOAD_CACHE"));
        host.await(CACHE + "broadcast.LOADED");
        assertTrue(service.hasCachedFile(track));
    }

    @Test
    public void anotherCacheFileIsMergedInOnce() throws Exception {
        // A separate cache with track 01 marked downloaded at a path this service never wrote.
        final AudioCacheMap other = new AudioCacheMap(null);
        other.setPath(track, "/music/01.wav");
        other.setDownloaded(track, true);
        AudioCacheSaver.write(host.app, "other.cache", other);
        // A download made before any cache file is named is kept in the first one named.
        final String path = download(server.url("/02.wav"));
        service.setCurrentFileName("main.cache");

        service.loadCache("other.cache");
        assertEquals("other.cache", host.await(CACHE + "broadcast.LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals("/music/01.wav", service.getFilePath(track));
        assertEquals(path, service.getFilePath(server.url("/02.wav")));
        // The merged file is deleted afterwards, so the wait ends only once other.cache is gone.
        host.runUntil(() -> !host.app.getFileStreamPath("other.cache").exists());

        final AudioCacheMap again = new AudioCacheMap(null);
        again.setPath("http://localhost/02.wav", "/music/02.wav");
        AudioCacheSaver.write(host.app, "other.cache", again);
        // Writing other.cache again and loading it once more adds nothing: its entry is not cached
        // afterwards.
        service.loadCache("other.cache");
        host.runUntil(() -> true);
        assertFalse(service.isCached("http://localhost/02.wav"));
    }

    @Test
    public void aDownloadForAnotherCacheIsMarkedInItsFile() throws Exception {
        service.setCurrentFileName("first.cache");
        // Enqueued while first.cache is current, then the current name switches before the
        // download is awaited.
        service.enqueueDownload(track);
        service.setCurrentFileName("second.cache");
        // The updater's SAVED broadcast carries the track key and the path written into
        // first.cache.
        final Intent saved = host.await("com.nordeto.taramusicalbum.AudioCacheUpdater.broadcast.SAVED");
        assertEquals(track, saved.getStringExtra(EXTRA + "KEY"));
        final AudioCacheMap first = AudioCacheLoader.read(host.app, "first.cache");
        assertTrue(first.hasFile(track));
        assertEquals(saved.getStringExtra(EXTRA + "PATH"), first.getPath(track));
        // The download reaches first.cache but is not cached in the current second.cache.
        assertFalse(service.isCached(track));
    }
}
