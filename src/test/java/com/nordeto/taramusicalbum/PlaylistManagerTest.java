/*
 * Runs each of the six playlist managers as a service through Host, building every action from
 * that manager's own prefix. It checks LOAD, SAVE, EXPAND and CANCEL by the broadcasts they send
 * and the STATUS extra those broadcasts carry. Since the managers name their static prefix,
 * current-playlist and status calls differently, setUp binds them to shared functional fields, so
 * every test body runs unchanged for every id. Expansion always reads album 471013's arrays, so
 * three tracks are expected whichever manager runs. Tests set the current playlist through
 * setCurrent before starting intents, and read the stored status back with status.apply.
 */
package com.nordeto.taramusicalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.ContextWrapper;
import android.content.Intent;

import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

/**
 * The jobs of each of the six playlist managers, started by intent as the album screens start them.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * The extra names share one prefix for all managers, unlike the actions, which carry each
     * manager's own prefix.
     */
    private static final String EXTRA = "com.nordeto.taramusicalbum.PlaylistManager.extra.";

    /**
     * Each run is named after the manager class it tests, such as Audio471013_PlaylistManager.
     */
    @Parameters(name = "Audio{0}_PlaylistManager")
    public static List<Object[]> ids() {
        return Arrays.asList(new Object[][] {{"471013"}, {"472452"}, {"472455"}, {"472457"}, {"472459"}, {"472461"}});
    }

    private final String id;
    /**
     * These fields are filled in by manager() during setUp, before any test body reads them.
     */
    private Class<?> type;
    private String prefix;
    private Supplier<Playlist> current;
    private Consumer<Playlist> setCurrent;
    private Function<ContextWrapper, LoadStatus> status;
    private Host host;

    public PlaylistManagerTest(String id) {
        this.id = id;
    }

    // Each manager names its static calls its own way.
    @Before
    public void setUp() {
        // The default branch covers 472461, so any id not listed here would also run that manager.
        switch (id) {
            case "471013":
                manager(Audio471013_PlaylistManager.class, Audio471013_PlaylistManager.getActionPrefix(), Audio471013_PlaylistManager::getCurrentPlaylist,
                        Audio471013_PlaylistManager::setCurrentPlaylist, Audio471013_PlaylistManager::getStatus);
                break;
            case "472452":
                manager(Audio472452_PlaylistManager.class, Audio472452_PlaylistManager.getActionPrefix(), Audio472452_PlaylistManager::getCurrentPlaylist,
                        Audio472452_PlaylistManager::setCurrentPlaylist, Audio472452_PlaylistManager::getStatus);
                break;
            case "472455":
                // 472455 takes its prefix from getPackagePrefix, and 472459 reads its status with
                // readStatus; the rest match their siblings.
                manager(Audio472455_PlaylistManager.class, Audio472455_PlaylistManager.getPackagePrefix(), Audio472455_PlaylistManager::getCurrentPlaylist,
                        Audio472455_PlaylistManager::setCurrentPlaylist, Audio472455_PlaylistManager::getStatus);
                break;
            case "472457":
                manager(Audio472457_PlaylistManager.class, Audio472457_PlaylistManager.getActionPrefix(), Audio472457_PlaylistManager::getCurrentPlaylist,
                        Audio472457_PlaylistManager::setCurrentPlaylist, Audio472457_PlaylistManager::getStatus);
                break;
            case "472459":
                manager(Audio472459_PlaylistManager.class, Audio472459_PlaylistManager.getActionPrefix(), Audio472459_PlaylistManager::getLastPlaylist,
                        Audio472459_PlaylistManager::setLastPlaylist, Audio472459_PlaylistManager::readStatus);
                break;
            default:
                manager(Audio472461_PlaylistManager.class, Audio472461_PlaylistManager.getActionPrefix(), Audio472461_PlaylistManager::getLastPlaylist,
                        Audio472461_PlaylistManager::setLastPlaylist, Audio472461_PlaylistManager::getStatus);
        }
    }

    private void manager(Class<?> type, String prefix, Supplier<Playlist> current, Consumer<Playlist> setCurrent,
                         Function<ContextWrapper, LoadStatus> status) {
        this.type = type;
        this.prefix = prefix;
        this.current = current;
        this.setCurrent = setCurrent;
        this.status = status;
        // The Host is built here because its recorded actions depend on the prefix set just above.
        host = new Host(prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_NOT_LOADED",
                prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.ERROR");
    }

    private Intent intent(String action, String filename) {
        // FILENAME is put even when null, as in CANCEL.
        return new Intent(prefix + "action." + action, null, host.app, type).putExtra(EXTRA + "FILENAME", filename);
    }

    private Intent expand(String filename) {
        // Every manager expands album 471013's arrays, so the playlist has that album's three
        // tracks; SAVE_AFTER_EXPANDING makes the manager save to the named file afterwards.
        return intent("EXPAND", filename)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.audio471013_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.audio471013_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.audio471013_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.audio471013_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private String awaitStatus(String broadcast) {
        return host.await(prefix + "broadcast." + broadcast).getStringExtra(EXTRA + "STATUS");
    }

    @Test
    public void expandsSavesAndLoadsThePlaylistBack() {
        final Playlist template = new Playlist(id, "Album");
        template.description = "description";
        template.artist = "artist";
        template.album = "album";
        template.image = "image";
        // The template's id, title and text fields must survive expansion, saving and loading.
        setCurrent.accept(template);
        host.start(expand("album.playlist"));
        // PLAYLIST_SAVED follows the expansion, so the EXPANDED broadcast is already recorded when
        // it is checked.
        host.await(prefix + "broadcast.PLAYLIST_SAVED");
        assertEquals(id, host.last(prefix + "broadcast.PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        final Playlist expanded = current.get();
        assertEquals(3, expanded.tracks.size());

        // With no current playlist, LOAD must read album.playlist to pass the checks below.
        setCurrent.accept(null);
        host.start(intent("LOAD", "album.playlist"));
        assertEquals(id, host.await(prefix + "broadcast.PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        final Playlist loaded = current.get();
        assertEquals(Arrays.asList(id, "Album", "description", "artist", "album", "image"),
                Arrays.asList(loaded.id, loaded.title, loaded.description, loaded.artist, loaded.album, loaded.image));
        assertEquals(3, loaded.tracks.size());
        final AudioItem track = loaded.tracks.get(2);
        // The third track's fields come from the 471013 arrays, whichever manager runs.
        assertEquals(Arrays.asList("Night Call", "The closing ballad", "http://localhost:8471/471013/03.wav", "song"),
                Arrays.asList(track.title, track.description, track.location, track.type));
        // The status is read as another component would.
        assertEquals(LoadStatus.FRESH, status.apply(host.app));
    }

    @Test
    public void loadTellsMissingStaleAndUnnamedFiles() throws Exception {
        host.start(intent("LOAD", "missing.playlist"));
        // A missing file is not an error: the manager sends PLAYLIST_NOT_LOADED with status
        // NOT_FOUND.
        assertEquals("NOT_FOUND", awaitStatus("PLAYLIST_NOT_LOADED"));

        try (OutputStream out = host.app.openFileOutput("old.playlist", 0)) {
            // A saved time of 1000 is long past, so the one-day default makes the file stale.
            out.write("timestamp=1000\n".getBytes());
        }
        // Cleared so await can't return the NOT_FOUND broadcast from the first load.
        host.broadcasts.clear();
        // With no max age given, a file older than a day is stale.
        host.start(intent("LOAD", "old.playlist"));
        assertEquals("STALE", awaitStatus("PLAYLIST_NOT_LOADED"));

        // A file with no saved time fails to read: an error, not a load left under way.
        try (OutputStream out = host.app.openFileOutput("other.playlist", 0)) {
            out.write("title=Album\n".getBytes());
        }
        host.broadcasts.clear();
        host.start(intent("LOAD", "other.playlist"));
        assertEquals("ERROR_LOADING", awaitStatus("PLAYLIST_NOT_LOADED"));
        // The failed read is also the status other components see.
        assertEquals(LoadStatus.ERROR_LOADING, status.apply(host.app));

        // An empty file name sends ERROR rather than PLAYLIST_NOT_LOADED, and no playlist becomes
        // current.
        host.start(intent("LOAD", ""));
        assertEquals("ERROR_LOADING", awaitStatus("ERROR"));
        assertNull(current.get());
    }

    @Test
    public void saveAndExpandNeedACurrentPlaylist() {
        setCurrent.accept(null);
        // SAVE with no current playlist fails with ERROR_SAVING.
        host.start(intent("SAVE", "album.playlist"));
        assertEquals("ERROR_SAVING", awaitStatus("ERROR"));
        host.broadcasts.clear();
        host.start(expand("album.playlist"));
        // EXPAND with no current playlist fails with ERROR_EXPANDING, which also becomes the
        // stored status.
        assertEquals("ERROR_EXPANDING", awaitStatus("ERROR"));
        assertEquals(LoadStatus.ERROR_EXPANDING, status.apply(host.app));
    }

    @Test
    public void cancelEndsTheLoadAndExpansionUnderWay() {
        setCurrent.accept(new Playlist(id, "Album"));
        // A CANCEL sent before LOAD still ends that load, and the EXPAND after it, as cancelled.
        host.start(intent("CANCEL", null));
        host.start(intent("LOAD", "album.playlist"));
        assertEquals("CANCELLED_LOADING", awaitStatus("ERROR"));
        host.broadcasts.clear();
        host.start(expand("album.playlist"));
        assertEquals("CANCELLED_EXPANDING", awaitStatus("ERROR"));
        // The cancelled expansion sends only its ERROR, with no EXPANDED or SAVED, though
        // SAVE_AFTER_EXPANDING was set.
        assertEquals(1, host.broadcasts.size());
        assertEquals(LoadStatus.CANCELLED_EXPANDING, status.apply(host.app));
        // Cancelling leaves the current playlist in place.
        assertNotNull(current.get());
    }
}
