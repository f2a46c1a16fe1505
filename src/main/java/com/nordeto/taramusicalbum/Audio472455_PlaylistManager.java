/*
 * Loads, expands and saves a playlist on the IntentService worker thread, records its progress as
 * a LoadStatus in shared preferences and reports each outcome with a local broadcast. Callers
 * start it with intents carrying the ACTION_ constants, and onHandleIntent dispatches LOAD to
 * loadPlaylist, EXPAND to a Playlist.PlaylistExpander fed from string-array resources, and SAVE to
 * savePlaylist. The static currentPlaylist is shared state: a successful load or expand replaces
 * it, while expand and save read it. Cancellation arrives through onStartCommand on the main
 * thread, which sets volatile fields and cancels the in-flight file operation or expander that the
 * worker thread checks afterwards.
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

public class Audio472455_PlaylistManager extends IntentService {
	/**
	 * The name given to the superclass is used by IntentService to name its worker thread.
	 */
	public Audio472455_PlaylistManager(){
		super("Audio472455_PlaylistManager");
	}
	static final String ACTION_LOAD = "com.nordeto.taramusicalbum.Audio472455.PlaylistManager.action.LOAD";
	static final String ACTION_SAVE = "com.nordeto.taramusicalbum.Audio472455.PlaylistManager.action.SAVE";
	static final String ACTION_EXPAND = "com.nordeto.taramusicalbum.Audio472455.PlaylistManager.action.EXPAND";
	static final String ACTION_CANCEL = "com.nordeto.taramusicalbum.Audio472455.PlaylistManager.action.CANCEL";
	static final String EXTRA_FILENAME = "com.nordeto.taramusicalbum.PlaylistManager.extra.FILENAME";
	/**
	 * The maximum age is a long in milliseconds; zero or a negative value accepts a file of any
	 * age, and a missing extra falls back to one day.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS = 
			"com.nordeto.taramusicalbum.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = "com.nordeto.taramusicalbum.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = 
			"com.nordeto.taramusicalbum.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = 
			"com.nordeto.taramusicalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = 
			"com.nordeto.taramusicalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Ignored when the filename extra is an empty string.
	 */
	static final String EXTRA_SAVE_AFTER_EXPANDING = 
			"com.nordeto.taramusicalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_STATUS = "com.nordeto.taramusicalbum.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.nordeto.taramusicalbum.PlaylistManager.extra.PLAYLIST_ID";
	static final String BROADCAST_PLAYLIST_LOADED = 
			"com.nordeto.taramusicalbum.Audio472455.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = 
			"com.nordeto.taramusicalbum.Audio472455.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = 
			"com.nordeto.taramusicalbum.Audio472455.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_EXPANDED = 
			"com.nordeto.taramusicalbum.Audio472455.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_ERROR = "com.nordeto.taramusicalbum.Audio472455.PlaylistManager.broadcast.ERROR";
	/**
	 * Status is persisted under this preferences name so the static query methods can read it from
	 * any context, not only from the running service.
	 */
	private static final String PREFERENCES_NAME = "com.nordeto.taramusicalbum.Audio472455.PlaylistManager";
	private static final String INFO_STATUS = "STATUS";
	/**
	 * These fields are volatile because the worker thread writes them while onStartCommand and
	 * onDestroy read or change them on the main thread.
	 */
	private volatile Playlist.PlaylistFile fileOperation;
	private volatile Playlist.PlaylistExpander expander;
	private volatile LoadStatus status = LoadStatus.UNKNOWN;
	/**
	 * Only ever set to true, in onStartCommand.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	// This keeps track of the current playlist while the app is alive
	private static Playlist currentPlaylist;

	/**
	 * Creates an Intent for loading a playlist
	 * @param context The context to construct the intent
	 * @param filename Name of the playlist file to load
	 * @return an Intent that requests to load a playlist file.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio472455_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of zero accepts the file whatever its age
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static void setCurrentPlaylist(Playlist playlist) {
		Audio472455_PlaylistManager.currentPlaylist = playlist;
	}
	/**
	 * Reads the persisted status, which may be left over from a service instance that was killed,
	 * as the getStatus documentation warns.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == LoadStatus.EXPANDING;
	}
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		LoadStatus status = getStatus(context);
		return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(ContextWrapper context) {
		LoadStatus status = getStatus(context);
		return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
	}
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService can deliver a null intent, which is simply ignored.
		if (intent == null)
			return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(LoadStatus.LOADING);
			// Load a playlist from a file system
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Defaults to one day
			final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					86400000L);
			// A null or empty filename fails at once with ERROR_LOADING and an error broadcast.
			if (filename == null || "".equals(filename)) {
				setStatus(LoadStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
			// Cancellation is checked after loadPlaylist returns, so a cancelled load reports
			// CANCELLED_LOADING even if a playlist was read; the expander test also covers an
			// expander kept from an earlier expand in the same instance.
			if (cancelled
					|| (fileOperation != null && fileOperation.isCancelled())
					|| (expander != null && expander.isCancelled())) {
				setStatus(LoadStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else if (playlist == null) {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			} else if (playlist != null) {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Update playlist
				Audio472455_PlaylistManager.currentPlaylist = playlist;
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(LoadStatus.EXPANDING);
			// Expanding works on the current playlist, so it fails with ERROR_EXPANDING when none
			// has been loaded or set.
			Playlist oldPlaylist = Audio472455_PlaylistManager.currentPlaylist;
			if (oldPlaylist == null) {
				setStatus(LoadStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			Playlist newPlaylist = null;
			String oldPlaylistId = oldPlaylist.id;
			String filename = null;
			boolean saveAfterExpanding = false;
			// Get the string arrays for the files, titles, descriptions and track types
			final Resources res = getResources();
			// Each resource id defaults to zero when missing, so the caller must supply all four
			// arrays.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			filename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty filename disables saving; a null filename still reads the flag, and
			// savePlaylist then rejects it with ERROR_SAVING.
			if ("".equals(filename)) {
				saveAfterExpanding = false;
			} else {
				saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			}
			if (cancelled) {
				setStatus(LoadStatus.CANCELLED_EXPANDING);
				broadcastError(null, oldPlaylist.id);
			} else if (oldPlaylist == null) {
				newPlaylist = null;
			} else if (res != null) {
				// The expander starts from the old playlist's id and title, then the album,
				// artist, description and image are copied across before tracks are added.
				expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
				if (expander == null) {
					newPlaylist = null;
				} else {
					final String[] titles = res.getStringArray(titlesResId);
					final String[] descriptions =
							res.getStringArray(descriptionsResId);
					final String[] files = res.getStringArray(filesResId);
					final String[] trackTypes =
							res.getStringArray(trackTypesResId);
					expander.album = oldPlaylist.album;
					expander.artist = oldPlaylist.artist;
					expander.description = oldPlaylist.description;
					expander.image = oldPlaylist.image;
					// The four arrays are passed in the order files, titles, descriptions, track
					// types, and addTracks returns the expander so build can be chained.
					newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
				}
			}
			// A cancelled expander takes precedence over any playlist it may have built.
			if (expander != null && expander.isCancelled()) {
				setStatus(LoadStatus.CANCELLED_EXPANDING);
				broadcastError(null, oldPlaylistId);
			} else if (newPlaylist != null) {
				setStatus(LoadStatus.EXPANDED);
				// AudioService is told about the old playlist before currentPlaylist is replaced
				// by the expanded one.
				AudioService.onPlaylistExpanded(oldPlaylist);
				if (newPlaylist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Update playlist
					Audio472455_PlaylistManager.currentPlaylist = newPlaylist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				// The save runs synchronously on the same worker thread, moving status from
				// EXPANDED through SAVING to SAVED or ERROR_SAVING.
				if (saveAfterExpanding) {
					savePlaylist(newPlaylist, filename);
				}
			} else if (!cancelled) {
				setStatus(LoadStatus.ERROR_EXPANDING);
				broadcastError(null, oldPlaylistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(LoadStatus.SAVING);
			// Saves whatever playlist is current; a null playlist ends in ERROR_SAVING.
			Playlist playlist = Audio472455_PlaylistManager.currentPlaylist;
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
		}
	}
	/**
	 * Returns null whenever the file is cancelled, failed, stale, missing or unreadable, leaving
	 * the reason in status for the caller's broadcast.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;
		fileOperation = new Playlist.PlaylistFile();
		if (fileOperation == null)
			return playlist;
		try {
			// The time is taken before reading, so the read's own duration does not count toward
			// the file's age.
			final long now = System.currentTimeMillis();
			fileOperation.read(this, filename);
			// A cancelled read that did not fail leaves status at LOADING; the caller then reports
			// the cancellation.
			if ((fileOperation.isCancelled() || (fileOperation.isFailed()))) {
				if (fileOperation.isFailed())
					setStatus(LoadStatus.ERROR_LOADING);
				return playlist;
			}
			final long creationTime = fileOperation.timestamp;
			// For example, with a maximum age of 86400000 and a timestamp 3600000 ms before now,
			// ageDiff is 3600000 and the file is FRESH; a timestamp in the future gives a negative
			// ageDiff and is STALE unless the maximum age is zero or less.
			final long ageDiff = now - creationTime;
			if (maxAgeMilliseconds <= 0
					|| (ageDiff >= 0 && ageDiff <= maxAgeMilliseconds)) {
				// get the playlist from file
				playlist = fileOperation.toPlaylist(this);
				setStatus(LoadStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			} else {
				setStatus(LoadStatus.STALE);
			}
		} catch(FileNotFoundException fe) {
			// FileNotFoundException is caught first because it extends IOException, which keeps
			// NOT_FOUND distinct from other read errors.
			setStatus(LoadStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(LoadStatus.ERROR_LOADING);
		}
		return playlist;
	}
	private void savePlaylist(Playlist playlist, String filename) {
		// An invalid playlist or filename reports ERROR_SAVING without touching fileOperation.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(LoadStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// Set again here because the expand path calls this method directly.
		setStatus(LoadStatus.SAVING);
		fileOperation = new Playlist.PlaylistFile(playlist);
		if (fileOperation == null)
			return;
		try {
			fileOperation.write(this, filename);
			setStatus(LoadStatus.SAVED);
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcastIntent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(LoadStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	@Override
	public void onDestroy() {
		// A file operation that is reading or writing is marked cancelled unless a save is in
		// progress, so a save can finish writing.
		if (status != LoadStatus.SAVING
				&& fileOperation != null
				&& (fileOperation.isWriting() || fileOperation.isReading())) {
			fileOperation.state = Playlist.PlaylistFile.StoreState.CANCELLED;
		}
		// An expander that is running or pending is cancelled so it stops once the service goes
		// away.
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	/**
	 * onStartCommand runs on the main thread before the intent is queued, so a cancel takes effect
	 * at once instead of waiting behind queued work; the intent is still handed to the superclass
	 * and later reaches onHandleIntent's empty CANCEL branch.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (fileOperation != null)
					fileOperation.state = Playlist.PlaylistFile.StoreState.CANCELLED;
				if (expander != null)
					expander.cancel();
				// Stopping the service leads to onDestroy, which cancels anything still running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	/**
	 * The status is kept in the field for broadcasts and committed synchronously to preferences so
	 * getStatus in other components sees it straight away.
	 */
	private void setStatus(LoadStatus status) {
		this.status = status;
		final SharedPreferences settings = getSharedPreferences(
				PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(INFO_STATUS, status.name());
				editor.commit();
			}
		}
	}
	/**
	 * Gets the status of the PlaylistManager service, as saved in shared
	 * preferences. The status makes sense only if we know that the service
	 * has not been killed, otherwise we can only assume that the value returned
	 * was relevant at some point in the past, but is unknown what it is now.
	 * @param context The application context of the calling object
	 * @return The PlaylistManager's status, as saved in shared preferences
	 */
	static LoadStatus getStatus(ContextWrapper context) {
		// A missing key yields UNKNOWN; a stored name that is not a LoadStatus constant makes
		// valueOf throw IllegalArgumentException.
		LoadStatus status = LoadStatus.UNKNOWN;
		final SharedPreferences settings = context.getSharedPreferences(PREFERENCES_NAME,
				MODE_PRIVATE);
		if (settings != null && settings.contains(INFO_STATUS)) {
			final String statusName = settings.getString(
					INFO_STATUS, LoadStatus.UNKNOWN.name());
			status = LoadStatus.valueOf(statusName);
		}
		return status;
	}
	/**
	 * Gets the package prefix to namespace everything relative to the PlaylistManager
	 * @return the namespace prefix
	 */
	public static String getPackagePrefix() {
		// Matches the prefix of the ACTION_ and BROADCAST_ constants.
		return "com.nordeto.taramusicalbum.Audio472455.PlaylistManager.";
	}
   /**
    * Error broadcasts carry the current status name, plus the filename and playlist id only when
    * they are not null.
    */
   private void broadcastError(String filename, String playlistId) {
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(BROADCAST_ERROR);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
      if (filename != null)
         broadcastIntent.putExtra(EXTRA_FILENAME, filename);
      if (playlistId != null)
         broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      broadcastManager.sendBroadcast(broadcastIntent);
   }
}
