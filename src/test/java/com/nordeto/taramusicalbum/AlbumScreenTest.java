/*
 * Runs each album screen through Robolectric against a local track server and checks its rows, its
 * playlist manager's broadcasts, and the dialogs and toasts its taps bring up. Each test gets a
 * fresh Host that records three actions: the manager's loaded and saved broadcasts and the cache's
 * downloading broadcast. Each test also gets a server that serves only the album's first track.
 * open builds the screen and runs the host until the list holds one row per entry in the album's
 * files array. tap and untagged build the same "title|message" string, so the details dialog can
 * be compared whole.
 */
package com.nordeto.taramusicalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The jobs of each of the six album screens, opened as Android opens them, with the album's tracks served on
 * this machine.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AlbumScreenTest {

    @Parameters(name = "Audio{0}")
    public static List<Object[]> ids() {
        // Each id must match a class Audio<id> that extends AlbumActivity and arrays named
        // audio<id>_files, _titles and _descriptions, or open and array fail.
        return Arrays.asList(new Object[][] {{"471013"}, {"472452"}, {"472455"}, {"472457"}, {"472459"}, {"472461"}});
    }

    private final String id;
    private final String prefix;
    private Host host;
    private TrackServer server;
    private ActivityController<? extends AlbumActivity> controller;
    private ListView list;

    public AlbumScreenTest(String id) {
        this.id = id;
        // For id 471013 this gives
        // com.nordeto.taramusicalbum.Audio471013.PlaylistManager.broadcast., to which
        // PLAYLIST_LOADED or PLAYLIST_SAVED is appended.
        prefix = "com.nordeto.taramusicalbum.Audio" + id + ".PlaylistManager.broadcast.";
    }

    @Before
    public void setUp() throws Exception {
        // Only these three actions are recorded, so await and runUntil can wait on nothing else.
        host = new Host(prefix + "PLAYLIST_LOADED", prefix + "PLAYLIST_SAVED",
                "com.nordeto.taramusicalbum.AudioCache.broadcast.DOWNLOADING");
        // Only /<id>/01.wav is served, so tapping track 1 fails; the failure test expects "404 Not
        // Found".
        server = new TrackServer(TrackServer.ALBUM_PORT).serve("/" + id + "/01.wav", "audio/x-wav");
    }

    @After
    public void tearDown() {
        // Every run serves on the same TrackServer.ALBUM_PORT, so each test closes its server.
        server.close();
    }

    /**
     * Looks the array up by name at run time because the id is only a string; id 472452 with name
     * "titles" reads audio472452_titles.
     */
    private String[] array(String name) {
        return host.app.getResources().getStringArray(
                host.app.getResources().getIdentifier("audio" + id + "_" + name, "array", host.app.getPackageName()));
    }

    /**
     * Robolectric's setup takes the screen through its lifecycle to visible; the rows then appear
     * while runUntil starts the requested services and idles the main looper, failing after ten
     * seconds.
     */
    private AlbumActivity open() throws Exception {
        controller = Robolectric.buildActivity(Class.forName("com.nordeto.taramusicalbum.Audio" + id)
                .asSubclass(AlbumActivity.class)).setup();
        list = controller.get().findViewById(R.id.tracks);
        host.runUntil(() -> list.getCount() == array("files").length);
        return controller.get();
    }

    /**
     * Collects the adapter's items; the tests compare them with the titles array, so each item
     * must equal its title string.
     */
    private List<Object> rows() {
        final List<Object> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) rows.add(list.getItemAtPosition(i));
        return rows;
    }

    // Taps the track, sees dialog 3 shown, and waits for dialog 2 or for the toast that says the tags can't be read.
    private String tap(int track) {
        // Without this reset, a toast from an earlier tap would end the wait below at once.
        ShadowToast.reset();
        // The count before the click, used as an index so the check reads the dialog this tap
        // opens, not an older one.
        final int shown = ShadowDialog.getShownDialogs().size();
        shadowOf(list).performItemClick(track);
        assertTrue(ShadowDialog.getShownDialogs().get(shown) instanceof ProgressDialog);
        // Host.details only counts a showing AlertDialog that is not a ProgressDialog, so the
        // progress dialog alone never ends the wait.
        host.runUntil(() -> Host.details() != null || ShadowToast.getLatestToast() != null);
        // null means only a toast came; a dialog gives "title|message", the form untagged builds.
        return Host.details() == null ? null : shadowOf(Host.details()).getTitle() + "|" + shadowOf(Host.details()).getMessage();
    }

    // What dialog 2 shows of a track with no tags: its location or, on two albums, its description.
    private String untagged(int track) {
        // For track 0 of 472452 the last line is files[0]; for 472455 and 472459 it is
        // descriptions[0].
        final String last = id.equals("472455") || id.equals("472459") ? array("descriptions")[track] : array("files")[track];
        // Empty tags leave a space after each colon; the tagged test replaces exactly these three
        // lines.
        return array("titles")[track] + "|Artist: \nAlbum: \nGenre: \nComment: \n" + last;
    }

    @Test
    public void opensWithItsTracksThenLoadsThemFromTheSavedFile() throws Exception {
        final AlbumActivity screen = open();
        assertEquals(Arrays.asList(array("titles")), rows());
        // Waiting for the save means the playlist file exists before the screen is destroyed, so
        // the second open has one to load.
        host.await(prefix + "PLAYLIST_SAVED");
        controller.destroy();

        // Clearing the current playlist stops the second open from reusing it in memory, so it
        // must read the saved file.
        screen.setCurrentPlaylist(null);
        open();
        host.await(prefix + "PLAYLIST_LOADED");
        assertEquals(Arrays.asList(array("titles")), rows());
    }

    @Test
    public void aManagerErrorIsShown() throws Exception {
        // The playlist can't be saved where a folder stands.
        new File(host.app.getFilesDir(), "Audio" + id + ".playlist").mkdirs();
        // A first open saves the playlist, and the folder makes that save fail; the toast carries
        // the manager's status name.
        open();
        host.runUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("The playlist could not be loaded (ERROR_SAVING)", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aTappedTrackIsDownloadedAndItsTagsShown() throws Exception {
        open();
        assertEquals(untagged(0), tap(0));
        // The cache file is written after a finished download, so the path read below belongs to a
        // downloaded track.
        host.runUntil(() -> host.app.getFileStreamPath("Audio" + id + ".cache").exists());

        // Host keeps one instance per service class, so this is the instance the screen reached.
        final String path = host.service(AudioCacheService.class).getFilePath(array("files")[0]);
        // Robolectric's retriever returns these tags only for this exact path, so the second tap
        // must read the cached file.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tara");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Songs");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_GENRE, "Folk");
        assertEquals(untagged(0).replace("Artist: \nAlbum: \nGenre: ", "Artist: Tara\nAlbum: Songs\nGenre: Folk"), tap(0));
    }

    @Test
    public void failedAndOfflineDownloadsShowTheTracksOwnDetails() throws Exception {
        open();
        // Track 1 is not served, so its download fails with a 404 toast, yet the details still
        // show the track's own fields.
        assertEquals(untagged(1), tap(1));
        assertEquals("404 Not Found", ShadowToast.getTextOfLatestToast());

        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Track 0 was never downloaded in this test, so with no active network it can't be
        // fetched.
        assertEquals(untagged(0), tap(0));
        assertEquals("No network: the track can't be downloaded", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancelledDownloadsAndUnreadableTagsAreHandled() throws Exception {
        open();
        server.hold("/" + id + "/01.wav");
        shadowOf(list).performItemClick(0);
        // DOWNLOADING shows the download is under way before the cancel.
        host.await("com.nordeto.taramusicalbum.AudioCache.broadcast.DOWNLOADING");
        final AudioCacheService cache = host.service(AudioCacheService.class);
        cache.cancelDownload(array("files")[0]);
        // One pass of runUntil lets the cancel be handled before the server sends its response.
        host.runUntil(() -> true);
        server.release();
        host.runUntil(() -> Host.details() != null);
        assertEquals(untagged(0), shadowOf(Host.details()).getTitle() + "|" + shadowOf(Host.details()).getMessage());
        // Unlike a failed or offline download, a cancel shows the details and raises no toast.
        assertNull(ShadowToast.getLatestToast());

        tap(0);
        // Makes the retriever throw for the cached file's data source, so reading the tags fails.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(cache.getFilePath(array("files")[0])),
                new IllegalArgumentException());
        // null from tap means no details dialog came, only the toast.
        assertNull(tap(0));
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }
}
