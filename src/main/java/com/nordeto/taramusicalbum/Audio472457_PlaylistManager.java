/*
 * Runs the LOAD, EXPAND, SAVE and CANCEL actions on the IntentService worker thread, one queued
 * intent at a time. LOAD reads a playlist file through Playlist.PlaylistFile and can reject it by
 * age. EXPAND fills a Playlist.PlaylistExpander from string-array resources, taking its metadata
 * from the current playlist. SAVE writes the current playlist back out. Results go out as local
 * broadcasts, and each status change is persisted to SharedPreferences so the static
 * isLoading/isSaving/isExpanding queries work without a service instance. The static
 * currentPlaylist links the actions: EXPAND and SAVE need an earlier successful LOAD or a
 * setCurrentPlaylist call.
 */
package com.nordeto.taramusicalbum;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A service (run on an asynchronous worker thread) which manages the loading,
 * expanding and saving of playlist files.
 */
public class Audio472457_PlaylistManager extends IntentService {

    /**
     * Assigned in onCreate; every broadcast this class sends goes through it, so the sending
     * methods depend on onCreate having run first.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so the playlist outlives any single service instance for as long as the process
     * lives, and the static get/set helpers share it with other classes.
     */
    private static Playlist currentPlaylist;

    /**
     * These fields are volatile because onStartCommand and onDestroy write them on the main thread
     * while onHandleIntent reads them on the worker thread. No shown code resets cancelled once a
     * CANCEL sets it.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status; broadcastError and the PLAYLIST_NOT_LOADED broadcast read
     * it, so setStatus must run before either sends.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    /**
     * Replaced by each load and each save, so a cancel from onStartCommand or onDestroy only
     * affects the most recent file operation.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Creates a playlist manager with a default worker thread name.
     */
    public Audio472457_PlaylistManager() {
        super("Audio472457_PlaylistManager");
    }

    //
    //  Static Helper Methods
    //
    /**
     * Creates a playlist-loading intent for the given file, with no maximum age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Explicit component intent, so only this service receives it.
        Intent intent = new Intent("com.nordeto.taramusicalbum.Audio472457.PlaylistManager.action.LOAD", null,
                context, Audio472457_PlaylistManager.class);
        intent.putExtra("com.nordeto.taramusicalbum.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, which needs
        // expirationMillis > 0. Without this extra, onHandleIntent falls back to 86400000 ms (24
        // hours).
        intent.putExtra("com.nordeto.taramusicalbum.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null on cancel, read failure, staleness or an exception, and leaves the reason in
     * status for onHandleIntent to broadcast. A cancelled read sets no status here; the caller
     * detects it through loader.isCancelled().
     */
    private Playlist loadPlaylist(String filename, long expirationMillis) {
        Playlist playlist = null;
        LoadStatus failure = null;

        this.loader = new Playlist.PlaylistFile();
        if (this.loader != null) {
            try {
                // Taken before the read, so age is measured from the start of this load attempt.
                long now = System.currentTimeMillis();

                // open the file from which to read
                this.loader.read(this, filename);

                // if reading was cancelled or failed then stop here
                if (this.loader.isCancelled() || this.loader.isFailed()) {
                    // A cancel is left for the caller to report; a failure is an error.
                    if (this.loader.isFailed())
                        setStatus(LoadStatus.ERROR_LOADING);
                    // playlist is still null here, so the caller takes its null or cancel branch.
                    return playlist;
                }

                // verify that the (possibly stale) file in storage is still valid
                long age = now - this.loader.timestamp;
                // Example: with a limit of 86400000 and a file timestamp 90000000 ms old, age
                // exceeds the limit and the result is STALE. A negative age means the timestamp
                // lies in the future, and that is treated as stale too.
                if ((expirationMillis > 0) && ((age < 0)
                        || (age > expirationMillis))) {
                    setStatus(LoadStatus.STALE);
                    return null;
                }

                // attempt to load from file
                playlist = this.loader.toPlaylist(this);
                setStatus(LoadStatus.FRESH);
                // AudioService is told about the playlist on the worker thread before
                // onHandleIntent sends PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(playlist);

            } catch (FileNotFoundException e) {
                // FileNotFoundException extends IOException, so this catch must come before the
                // IOException catch to map a missing file to NOT_FOUND and not to ERROR_LOADING.
                failure = LoadStatus.NOT_FOUND;

            } catch (IOException e) {
                e.printStackTrace();
                failure = LoadStatus.ERROR_LOADING;

            }
            // Both exception paths set their status here, in one place, after the try block.
            if (failure != null) {
                setStatus(failure);
            }
        }

        return playlist;
    }

    /**
     * Reads only the persisted value, so any ContextWrapper in the app can call it. The result is
     * UNKNOWN when no status has been written yet.
     */
    static LoadStatus getStatus(ContextWrapper context) {
        LoadStatus status = LoadStatus.UNKNOWN;

        // return the most recently persisted status (if any)
        SharedPreferences prefs =
                context.getSharedPreferences("com.nordeto.taramusicalbum.Audio472457.PlaylistManager",
                        MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                // valueOf throws IllegalArgumentException when the stored string is not the name
                // of a LoadStatus constant.
                status = LoadStatus.valueOf(prefs.getString(
                        "STATUS", LoadStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        LoadStatus status = getStatus(context);
        return (status == LoadStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper context) {
        LoadStatus status = getStatus(context);
        // EXPANDING counts as loading here and as saving in isSaving, so both queries return true
        // during an expansion.
        return ((status == LoadStatus.LOADING)
                || (status == LoadStatus.EXPANDING));
    }

    static boolean isSaving(ContextWrapper context) {
        LoadStatus status = getStatus(context);
        return ((status == LoadStatus.SAVING)
                || (status == LoadStatus.EXPANDING));
    }

    /**
     * Covers the action and broadcast names only. The extra keys use the shorter
     * "com.nordeto.taramusicalbum.PlaylistManager." prefix.
     */
    public static String getActionPrefix() {
        return "com.nordeto.taramusicalbum.Audio472457.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, skips the write and ends in ERROR_SAVING with
     * an error broadcast. A successful write returns early after the PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist(Playlist playlist, String outFilename) {
        if ((playlist != null) && ((outFilename != null) && (!"".equals(outFilename)))) {
            // attempt to save playlist to outFilename...
            setStatus(LoadStatus.SAVING);

            // save playlist to disk
            this.loader = new Playlist.PlaylistFile(playlist);
            if (this.loader == null) {
                return;
            }

            try {
                this.loader.write(this, outFilename);
                setStatus(LoadStatus.SAVED);

                // inform all potential listeners that the playlist saved
                Intent broadcast = new Intent();
                broadcast.setAction("com.nordeto.taramusicalbum.Audio472457.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.nordeto.taramusicalbum.PlaylistManager.extra.FILENAME",
                        outFilename);
                this.broadcastManager.sendBroadcast(broadcast);
                return;

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Reached after invalid arguments or an IOException from write.
        setStatus(LoadStatus.ERROR_SAVING);
        broadcastError(outFilename, null);
    }

    /**
     * Writes the volatile field and the shared preference together, so instance code and the
     * static queries see the same status.
     */
    private void setStatus(LoadStatus newStatus) {
        this.status = newStatus;

        // persist the new status so the static status queries can read it
        SharedPreferences prefs =
                getSharedPreferences("com.nordeto.taramusicalbum.Audio472457.PlaylistManager",
                        MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", newStatus.name());
                // commit writes synchronously, so a getStatus call made after setStatus returns
                // already sees the new value; the blocking write happens on the worker thread
                // except when called from elsewhere.
                prefsEditor.commit();
            }
        }
    }

    /**
     * The STATUS extra is copied from the current status field. FILENAME and PLAYLIST_ID are added
     * only when they are non-null, so receivers must allow for either one being absent.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.nordeto.taramusicalbum.Audio472457.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.nordeto.taramusicalbum.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            broadcast.putExtra("com.nordeto.taramusicalbum.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistID != null) {
            broadcast.putExtra("com.nordeto.taramusicalbum.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        }
        this.broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    //
    //  Event Callbacks
    //
    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Snapshot of the volatile field, so both checks below use one value.
        LoadStatus currentStatus = this.status;

        // Nothing is cancelled while the status is SAVING, so a write already under way can
        // finish. Otherwise a loader that is mid-read or mid-write is marked CANCELLED.
        if ((currentStatus != LoadStatus.SAVING) && (this.loader != null)) {
            // if our loader is in the middle of reading or writing, cancel the operation
            if (this.loader.isReading() || this.loader.isWriting()) {
                this.loader.state = Playlist.PlaylistFile.StoreState.CANCELLED;
            }
        }

        if ((this.expander != null) && (this.expander.isRunning()
                || this.expander.isPending())) {
            // cancel the expansion operation
            this.expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread; intents arrive one at a time, in the order they were queued.
        if (intent != null) {
            final String action = intent.getAction();
            Playlist playlist = null;

            if ("com.nordeto.taramusicalbum.Audio472457.PlaylistManager.action.LOAD".equals(action)) {
                // attempt to load playlist file...
                setStatus(LoadStatus.LOADING);

                final String filename = intent.getStringExtra(
                        "com.nordeto.taramusicalbum.PlaylistManager.extra.FILENAME");
                // The one-day default applies only when the extra is missing; createLoadIntent
                // always supplies 0.
                final long timeoutMillis = intent.getLongExtra(
                        "com.nordeto.taramusicalbum.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                // A missing or empty filename fails before any loader is created.
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // attempt to load from file
                playlist = loadPlaylist(filename, timeoutMillis);

                // if we've been cancelled then skip the broadcast steps
                if (this.cancelled || ((this.loader != null) && this.loader.isCancelled())
                        || ((this.expander != null) && this.expander.isCancelled())) {
                    // A cancel detected through the flag, the loader or the expander is reported
                    // as CANCELLED_LOADING through the error broadcast, even if loadPlaylist
                    // returned a playlist.
                    setStatus(LoadStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // broadcast the appropriate result
                if (playlist != null) {
                    // if successful then inform all potential listeners
                    //  that the playlist loaded
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.nordeto.taramusicalbum.Audio472457.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is stored before the broadcast goes out, so a
                        // receiver that calls getCurrentPlaylist sees the new one.
                        setCurrentPlaylist(playlist);
                        broadcast.putExtra("com.nordeto.taramusicalbum.PlaylistManager.extra.FILENAME", filename);
                        broadcast.putExtra("com.nordeto.taramusicalbum.PlaylistManager.extra.PLAYLIST_ID",
                                playlist.id);
                        this.broadcastManager.sendBroadcast(broadcast);
                    }

                } else {
                    // inform all potential listeners that the playlist could not be loaded
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.nordeto.taramusicalbum.Audio472457.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Status here may be STALE, NOT_FOUND or ERROR_LOADING.
                    broadcast.putExtra("com.nordeto.taramusicalbum.PlaylistManager.extra.STATUS", this.status.name());
                    broadcast.putExtra("com.nordeto.taramusicalbum.PlaylistManager.extra.FILENAME", filename);
                    this.broadcastManager.sendBroadcast(broadcast);
                }

            } else if ("com.nordeto.taramusicalbum.Audio472457.PlaylistManager.action.EXPAND".equals(action)) {
                // The expansion needs an existing current playlist to copy its id, title and
                // metadata from; without one, the final else branch reports ERROR_EXPANDING with
                // neither filename nor ID.
                setStatus(LoadStatus.EXPANDING);
                final Playlist source = getCurrentPlaylist();
                String playlistID = null;
                if (source != null) {

                    // extract playlist resources
                    playlistID = source.id;
                    // Any missing resource extra stays 0, which is not a valid resource ID.
                    final int filesResID = intent.getIntExtra(
                            "com.nordeto.taramusicalbum.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResID = intent.getIntExtra(
                            "com.nordeto.taramusicalbum.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descsResID = intent.getIntExtra(
                            "com.nordeto.taramusicalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResID = intent.getIntExtra(
                            "com.nordeto.taramusicalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    // get the save-after-expanding output filename
                    String filename = intent.getStringExtra(
                            "com.nordeto.taramusicalbum.PlaylistManager.extra.FILENAME");

                    // look for playlist save instructions
                    boolean saveAfterExpanding = false;
                    // Only an empty filename disables saving. A null filename still reads the
                    // flag, and savePlaylist then rejects it with ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(
                                "com.nordeto.taramusicalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }

                    // if we've been cancelled then don't even try
                    if (this.cancelled) {
                        // Set only by a CANCEL intent handled in onStartCommand, and checked here
                        // before any resources are read.
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);

                    } else {
                        // ...roll out the playlist
                        final Resources resources = getResources();
                        if (resources != null) {
                            // create a playlist factory object
                            this.expander = new Playlist.PlaylistExpander(
                                    source.id, source.title);
                            if (this.expander != null) {
                                // The four arrays are handed to addTracks together;
                                // Resources.getStringArray throws Resources.NotFoundException for
                                // an ID with no matching resource, and nothing here catches it.
                                String[] files = resources.getStringArray(filesResID);
                                String[] titles = resources.getStringArray(titlesResID);
                                String[] descriptions = resources.getStringArray(descsResID);
                                String[] trackTypes = resources.getStringArray(trackTypesResID);

                                // The expanded playlist inherits album, artist, image and
                                // description from the current playlist.
                                this.expander.album =
                                        source.album;
                                this.expander.artist =
                                        source.artist;
                                this.expander.image =
                                        source.image;
                                this.expander.description =
                                        source.description;
                                playlist =
                                        this.expander.addTracks(files, titles,
                                                descriptions, trackTypes).build();
                            }
                        }
                    }

                    // The expander may have been cancelled during addTracks or build, so it is
                    // checked after the build and before any success is reported.
                    if ((this.expander != null) && this.expander.isCancelled()) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                        return;
                    }

                    // broadcast the appropriate result
                    if (playlist != null) {
                        setStatus(LoadStatus.EXPANDED);
                        // AudioService receives the source playlist, not the expanded one.
                        AudioService.onPlaylistExpanded(source);

                        // if successful then inform all potential listeners that
                        //  the new playlist expanded
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.nordeto.taramusicalbum.Audio472457.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one, so the save below
                            // and any later SAVE intent write the expanded version.
                            setCurrentPlaylist(playlist);
                            broadcast.putExtra("com.nordeto.taramusicalbum.PlaylistManager.extra.PLAYLIST_ID",
                                    playlist.id);
                            this.broadcastManager.sendBroadcast(broadcast);
                        }

                        // if we're supposed to save the result then do that too
                        if (saveAfterExpanding) {
                            // savePlaylist sets SAVING and then SAVED or ERROR_SAVING, so after an
                            // expand-and-save the last persisted status comes from the save.
                            savePlaylist(playlist, filename);
                        }

                    } else if (!this.cancelled) {
                        // A null result after a cancel gets no further report here, because the
                        // cancel was already reported as CANCELLED_EXPANDING.
                        setStatus(LoadStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                } else {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if ("com.nordeto.taramusicalbum.Audio472457.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again for valid input; with invalid input the status
                // moves straight on to ERROR_SAVING.
                setStatus(LoadStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(
                        "com.nordeto.taramusicalbum.PlaylistManager.extra.FILENAME"));

            } else if ("com.nordeto.taramusicalbum.Audio472457.PlaylistManager.action.CANCEL".equals(action)) {
                // any loading or expansion activity will be cancelled via
                //  onStartCommand...
            }
        }
    }

    /**
     * onStartCommand runs on the main thread before the intent is queued, so a CANCEL takes effect
     * while an earlier intent is still running on the worker thread. The CANCEL intent itself is
     * still passed to super and does nothing in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // if this call is to cancel pending activities then we'll do the cleanup here...
        if ((intent != null)
                && "com.nordeto.taramusicalbum.Audio472457.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            // any loading or expansion activity will be cancelled
            this.cancelled = true;

            // if we're currently loading from a file, then mark the loader as cancelled
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistFile.StoreState.CANCELLED;
            }

            // if we're currently expanding a playlist, then attempt to force a cancellation of
            //  that activity...
            if (this.expander != null) {
                this.expander.cancel();
            }

            // Asks the system to stop the service, which leads to onDestroy and its own
            // cancellation of the loader and expander.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
