/*
 * Runs playlist jobs on the IntentService worker thread, one queued intent at a time: it loads a
 * playlist file, expands the last playlist with tracks from string-array resources, and saves the
 * last playlist to a file. Each job records its progress as a LoadStatus, both in a field and in
 * private SharedPreferences, so the static is-busy queries can read it without a service instance.
 * Results go out as local broadcasts. Loaded and expanded playlists are kept in a static field
 * that later save and expand jobs read. A cancel intent is handled in onStartCommand on the main
 * thread and stops work through the volatile loader, expander and cancelled fields.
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

public class Audio472461_PlaylistManager extends IntentService {
    
    /**
     * The action and broadcast strings below all begin with this prefix; the extra keys use a
     * different prefix.
     */
    private static final String ACTION_PREFIX = "com.nordeto.taramusicalbum.Audio472461.PlaylistManager.";
    /**
     * Name of the SharedPreferences file that holds the persisted status under the key "STATUS".
     */
    private static final String PREFS_NAME = "com.nordeto.taramusicalbum.Audio472461.PlaylistManager";
    
    private static final String ACTION_LOAD = "com.nordeto.taramusicalbum.Audio472461.PlaylistManager.action.LOAD";
    private static final String EXTRA_FILENAME = "com.nordeto.taramusicalbum.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.nordeto.taramusicalbum.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    private static final String ACTION_SAVE = "com.nordeto.taramusicalbum.Audio472461.PlaylistManager.action.SAVE";
    
    private static final String ACTION_CANCEL = "com.nordeto.taramusicalbum.Audio472461.PlaylistManager.action.CANCEL";
    
    private static final String ACTION_EXPAND = "com.nordeto.taramusicalbum.Audio472461.PlaylistManager.action.EXPAND";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.nordeto.taramusicalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = "com.nordeto.taramusicalbum.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.nordeto.taramusicalbum.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.nordeto.taramusicalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.nordeto.taramusicalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    private static final String EXTRA_STATUS = "com.nordeto.taramusicalbum.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.nordeto.taramusicalbum.PlaylistManager.extra.PLAYLIST_ID";
    
    private static final String BROADCAST_PLAYLIST_LOADED = "com.nordeto.taramusicalbum.Audio472461.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.nordeto.taramusicalbum.Audio472461.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.nordeto.taramusicalbum.Audio472461.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = "com.nordeto.taramusicalbum.Audio472461.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.nordeto.taramusicalbum.Audio472461.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    
    /**
     * Used only when a load intent has no max-age extra; createLoadIntent always supplies 0, so
     * its intents skip the staleness check.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L; // one day
    
    /**
     * Static, so it is shared by every instance of the service and by the static accessors;
     * broadcastLoaded, broadcastExpanded and setLastPlaylist write it, and attemptSave and
     * attemptExpand read it.
     */
    private static Playlist lastPlaylist = null;
    
    /**
     * Volatile because the worker thread writes it while onDestroy, on the main thread, reads it.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    /**
     * Replaced for each load or save on the worker thread, and marked CANCELLED from the main
     * thread by onStartCommand or onDestroy.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel intent and never cleared, so once it is set, every later job handled by
     * this instance reports itself as cancelled.
     */
    private volatile boolean cancelled;
    
    private LocalBroadcastManager broadcastManager;
    
    public Audio472461_PlaylistManager() {
        super("Audio472461_PlaylistManager");
    }
    
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    
    //==============================================================================================
    // creates the intent that starts this service to load a playlist
    //==============================================================================================
    static Intent createLoadIntent(final Context context, final String filename)
    {
        // Explicit intent: it targets this class, and the action selects the branch in
        // onHandleIntent.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio472461_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // max age of 0 means the file never counts as stale
        return intent;
    }
    
    //==============================================================================================
    // to get the last status saved by this service (even if the last action did not complete successfully)
    //==============================================================================================
    static LoadStatus getStatus(final ContextWrapper context)
    {
        LoadStatus status = LoadStatus.UNKNOWN;
        // Reads the value that setStatus commits, so it reflects the last job even after the
        // service instance is gone.
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null)
            if (prefs.contains("STATUS"))
                status = LoadStatus.valueOf(prefs.getString("STATUS", LoadStatus.UNKNOWN.name()));
        return status;
    }
    
    static void setLastPlaylist(final Playlist playlist) {
        lastPlaylist = playlist;
    }
    
    //==============================================================================================
    // to get last loaded or expanded playlist
    //==============================================================================================
    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }
    
    //==============================================================================================
    // to indicate to callers of this service that the last load intent is still busy
    //==============================================================================================
    static boolean isLoading(final ContextWrapper context) {
        final LoadStatus status = getStatus(context);
        // EXPANDING also counts as loading, so callers waiting on a load also wait while an expand
        // runs.
        return (status == LoadStatus.LOADING) || (status == LoadStatus.EXPANDING);
    }
    
    //==============================================================================================
    // to indicate to callers of this service that the last expand intent is still busy
    //==============================================================================================
    static boolean isExpanding(final ContextWrapper context) {
        final LoadStatus status = getStatus(context);
        return (status == LoadStatus.EXPANDING);
    }
    
    //==============================================================================================
    // to indicate to callers of this service that the last save intent is still busy
    //==============================================================================================
    static boolean isSaving(final ContextWrapper context) {
        final LoadStatus status = getStatus(context);
        return (status == LoadStatus.SAVING) || (status == LoadStatus.EXPANDING);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here, before any onHandleIntent call, because every broadcast helper uses it
        // without a null check.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction(); // allows 1 IntentService to handle different actions

            if (ACTION_LOAD.equals(action))
                attemptLoad(intent);
            else if (ACTION_EXPAND.equals(action))
                attemptExpand(intent);
            else if (ACTION_SAVE.equals(action))
                attemptSave(intent);
            else if (ACTION_CANCEL.equals(action))
                ; // cancelling is handled in onStartCommand
        }
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the loader is left unmarked, so a write under way is not flagged
        // as cancelled; only a load or write in another state is.
        if ((status != LoadStatus.SAVING) && (loader != null))
            if (loader.isReading() || loader.isWriting())
                loader.state = Playlist.PlaylistFile.StoreState.CANCELLED;
        // Cancels an expansion that is pending or running when the service is torn down.
        if ((expander != null) && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
        // the job now running instead of waiting behind it.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) loader.state = Playlist.PlaylistFile.StoreState.CANCELLED;
            if (expander != null) expander.cancel();
            stopSelf();
        }
        // The cancel intent is still passed on to the queue, where onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    //==============================================================================================
    // first step in creating a playlist is to load it from a local file
    //==============================================================================================
    private void attemptLoad(final Intent intent)
    {
        // Recorded first so that isLoading is true for the whole read.
        setStatus(LoadStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
        // A null or empty filename skips the read and ends with ERROR_LOADING and an error
        // broadcast.
        if ((filename != null) && !"".equals(filename)) {
            final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
            // Checked even when a playlist came back, so a cancel that arrived during the read
            // wins over a successful load.
            if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                setStatus(LoadStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // A null playlist covers STALE, NOT_FOUND and failed reads; the not-loaded broadcast
            // carries whichever status loadPlaylist set.
            if (playlist != null)
                broadcastLoaded(playlist, filename);
            else
                broadcastNotLoaded(filename);
            return;
        }
        setStatus(LoadStatus.ERROR_LOADING);
        broadcastError(filename, null);
    }

    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // Taken before the read, so the time spent reading does not add to the computed
                // file age.
                final long nowMillisecs = System.currentTimeMillis(); // system time
                loader.read(this, filename);
                // A cancelled read leaves the status at LOADING, so attemptLoad can switch it to
                // CANCELLED_LOADING; a failed read sets ERROR_LOADING.
                if (loader.isCancelled() || loader.isFailed()) { // ie, to drop thru to cancelled status or to error status
                    if (loader.isFailed())
                        setStatus(LoadStatus.ERROR_LOADING);
                    return playlist;
                }
                final long fileAgeMillisecs = nowMillisecs - loader.timestamp;
                // Example: now 100000, timestamp 40000 gives an age of 60000, under the one-day
                // default, so the file is fresh; a timestamp later than now gives a negative age
                // and counts as stale. A max age of 0 skips this check entirely.
                if ((maxAgeMillisecs > 0L) && ((fileAgeMillisecs < 0L) || (fileAgeMillisecs > maxAgeMillisecs))) { // if <=max then we assume the file is fresh
                    setStatus(LoadStatus.STALE);
                    return playlist;
                }
                playlist = loader.toPlaylist(this);
                setStatus(LoadStatus.FRESH);
                // The audio service is told about the playlist only when it is fresh and built.
                AudioService.onPlaylistLoaded(playlist);
            }
            catch (final FileNotFoundException fnf) {
                setStatus(LoadStatus.NOT_FOUND);
            }
            catch (final IOException ioe) {
                ioe.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    //==============================================================================================
    // saves the last playlist to the file named in the intent
    //==============================================================================================
    private void attemptSave(final Intent intent) {
        // Saves the static last playlist, not anything carried in the intent, so a save only makes
        // sense after a load or an expand.
        setStatus(LoadStatus.SAVING);
        savePlaylist(lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        // A missing playlist or filename ends in ERROR_SAVING and an error broadcast with no
        // write.
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(LoadStatus.SAVING);
        // Replaces the loader field, so a cancel that arrives during the write targets this
        // writer.
        loader = new Playlist.PlaylistFile(playlist);
        if (loader == null)
            return;
        try {
            loader.write(this, filename);
            setStatus(LoadStatus.SAVED);
            broadcastSaved(filename);
        }
        catch (final IOException ioe) {
            ioe.printStackTrace();
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field for this instance and persists the same value for the static queries.
     */
    private void setStatus(final LoadStatus status) {
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit() writes synchronously, so the new status is visible to getStatus as soon
                // as this returns, before any broadcast that follows.
                editor.commit(); // synchronous save of this status
            }
        }
    }

    //==============================================================================================
    // broadcasts a successfully loaded playlist to local listeners
    //==============================================================================================
    private void broadcastLoaded(final Playlist playlist, final String filename)
    {
        final Intent intent = new Intent(); // not starting a new intent but creating one that can be broadcast to local receivers
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Set before sending, so a receiver that calls getLastPlaylist on this broadcast gets this
        // playlist.
        lastPlaylist = playlist; // note that lastPlaylist is static for all instances of this service
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastNotLoaded(final String filename)
    {
        final Intent intent = new Intent(); // not starting a new intent but creating one that can be broadcast to local receivers
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status current at send time, such as STALE, NOT_FOUND or ERROR_LOADING.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Either argument may be null; a null value leaves its extra out of the intent.
     */
    private void broadcastError(final String filename, final String playlistId)
    {
        final Intent intent = new Intent(); // not starting a new intent but creating one that can be broadcast to local receivers
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(final String filename)
    {
        final Intent intent = new Intent(); // not starting a new intent but creating one that can be broadcast to local receivers
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    // builds an expanded playlist from the last playlist and the string-array resources named in the intent
    private void attemptExpand(final Intent intent) {
        // EXPANDING makes isLoading, isExpanding and isSaving all return true while this runs.
        setStatus(LoadStatus.EXPANDING);
        final Playlist oldPlaylist = lastPlaylist;
        Playlist newPlaylist = null;
        if (oldPlaylist != null) {
            final String playlistId = oldPlaylist.id; // to be used for broadcasting
            // A resource id extra that is missing reads as 0.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filenameToSave = intent.getStringExtra(EXTRA_FILENAME);
            // Saving after expansion needs the flag and a filename that is not empty.
            final boolean saveAfterExpanding = !"".equals(filenameToSave) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            // A cancel that arrived before this job started skips building and is reported at once
            // with the old playlist's id.
            if (cancelled) {
                setStatus(LoadStatus.CANCELLED_EXPANDING);
                broadcastError(null, oldPlaylist.id);
            } else if (oldPlaylist != null) {
                final Resources res = getResources();
                if (res != null) {
                    // The new playlist keeps the old one's id and title, and the metadata copied
                    // below, and gets the tracks from the four resource arrays.
                    expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
                    if (expander != null) {
                        final String[] files = res.getStringArray(filesResId);
                        final String[] titles = res.getStringArray(titlesResId);
                        final String[] descriptions = res.getStringArray(descriptionsResId);
                        final String[] trackTypes = res.getStringArray(trackTypesResId);
                        expander.description = oldPlaylist.description;
                        expander.artist = oldPlaylist.artist;
                        expander.album = oldPlaylist.album;
                        expander.image = oldPlaylist.image;
                        newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // A cancel during the build wins over any playlist that build returned.
            if ((expander != null) && expander.isCancelled()) {
                setStatus(LoadStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            // Order: the status becomes EXPANDED, the audio service is told about the old
            // playlist, then the broadcast replaces lastPlaylist with the new one, and last comes
            // the optional save, whose SAVING and SAVED or ERROR_SAVING status replaces EXPANDED.
            if (newPlaylist != null) {
                setStatus(LoadStatus.EXPANDED);
                // Before broadcasting the new playlist, ensure the audio service knows about the old one
                AudioService.onPlaylistExpanded(oldPlaylist);
                if (newPlaylist != null)
                    broadcastExpanded(newPlaylist);
                if (saveAfterExpanding)
                    savePlaylist(newPlaylist, filenameToSave);
            } else if (!cancelled) {
                setStatus(LoadStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else {
            setStatus(LoadStatus.ERROR_EXPANDING);
            broadcastError(null, null);
        }
    }

    private void broadcastExpanded(final Playlist newPlaylist)
    {
        final Intent intent = new Intent(); // not starting a new intent but creating one that can be broadcast to local receivers
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Updated before sending, so receivers and a later save see the expanded playlist.
        lastPlaylist = newPlaylist; // note that lastPlaylist is static for all instances of this service
        intent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
        broadcastManager.sendBroadcast(intent);
    }
}
