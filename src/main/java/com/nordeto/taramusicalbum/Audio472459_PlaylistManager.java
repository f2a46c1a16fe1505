/*
 * Loads a saved playlist on the service's worker thread and checks its age, builds an expanded
 * playlist from string-array resources, and writes playlists back to files. Each outcome is
 * reported through local broadcasts. The status lives in a volatile field and also in shared
 * preferences, so the static helpers can read it from any context. The static lastPlaylist links
 * the actions: a load or expansion sets it, and expansion and saving read it. So an EXPAND or SAVE
 * needs an earlier load or a setLastPlaylist call. Cancel requests arrive through onStartCommand
 * on the main thread and set flags that the worker checks after each step.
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

// This class responds to requests to asynchronously load and expand playlists.

public class Audio472459_PlaylistManager extends IntentService {

	/**
	 * Set during static initialisation through getActionPrefix; the action and broadcast constants
	 * below are built from it.
	 */
	private static final String LACTION_PREFIX = getActionPrefix();

	// --- (start) public actions that may be invoked
	private static final String LACTION_LOAD = LACTION_PREFIX + "action.LOAD";
	/**
	 * CANCEL takes effect in onStartCommand; when the same intent later reaches onHandleIntent it
	 * does nothing.
	 */
	private static final String LACTION_CANCEL = LACTION_PREFIX + "action.CANCEL";
	private static final String LACTION_EXPAND = LACTION_PREFIX + "action.EXPAND";
	private static final String LACTION_SAVE = LACTION_PREFIX + "action.SAVE";
	// --- (end) public actions that may be invoked

	// --- (start) broadcast actions
	private static final String LBROADCAST_PREFIX = LACTION_PREFIX + "broadcast.";
	/**
	 * All broadcasts go through LocalBroadcastManager with CATEGORY_DEFAULT, so only receivers in
	 * this process that register these exact action strings get them.
	 */
	private static final String LBROADCAST_PLAYLIST_LOADED = LBROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String LBROADCAST_PLAYLIST_EXPANDED = LBROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String LBROADCAST_PLAYLIST_SAVED = LBROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String LBROADCAST_PLAYLIST_NOT_LOADED = LBROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String LBROADCAST_ERROR = LBROADCAST_PREFIX + "ERROR";
	// --- (end) broadcast actions

	private static final String LDATA_PREFIX = "com.nordeto.taramusicalbum.PlaylistManager.";
	/**
	 * Extra keys use a prefix without the Audio472459 part, unlike actions and broadcasts, so
	 * senders and receivers must use these constants rather than derive keys from the action
	 * prefix.
	 */
	private static final String LDATA_STATUS = LDATA_PREFIX + "extra.STATUS";
	private static final String LDATA_FILENAME = LDATA_PREFIX + "extra.FILENAME";
	private static final String LDATA_FILES_RES_ID = LDATA_PREFIX + "extra.FILES_RES_ID";
	private static final String LDATA_TITLES_RES_ID = LDATA_PREFIX + "extra.TITLES_RES_ID";
	private static final String LDATA_DESCRIPTIONS_RES_ID = LDATA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String LDATA_TRACK_TYPES_RES_ID = LDATA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String LDATA_PLAYLIST_ID = LDATA_PREFIX + "extra.PLAYLIST_ID";
	private static final String LDATA_MAX_AGE_MILLISECS = LDATA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String LDATA_SAVE_AFTER_EXPANDING = LDATA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	/**
	 * The status is stored here so that readStatus works for callers that hold no reference to the
	 * running service.
	 */
	private static final String PREFS_NAME = "com.nordeto.taramusicalbum.Audio472459.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	// Stale time in milliseconds
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24; // 24 hours

	// Most recently loaded or expanded playlist
	private static Playlist lastPlaylist;

	/**
	 * Volatile because onStartCommand writes it on the main thread and onHandleIntent reads it on
	 * the worker. Once set it stays true for this service instance, so any LOAD or EXPAND still
	 * queued on it ends as cancelled.
	 */
	private volatile boolean cancelled;

	// Local broadcast manager
	private LocalBroadcastManager localBroadcastManager;

	// The status of the most recent action
	private volatile LoadStatus status = LoadStatus.UNKNOWN;

	// The most recent expander
	private volatile Playlist.PlaylistExpander expander;

	// Delegates to a PlaylistFile instance for file I/O
	private volatile Playlist.PlaylistFile playlistStore;

	/**
	 * The name given to IntentService names its worker thread.
	 */
	public Audio472459_PlaylistManager() {
		super("Audio472459_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(LACTION_LOAD, null, context, Audio472459_PlaylistManager.class);
		intent.putExtra(LDATA_FILENAME, fileName);
		// A max age of 0 turns off the staleness check in loadPlaylist, so loads started with this
		// intent never report STALE. The 24-hour default applies only when this extra is absent.
		intent.putExtra(LDATA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns UNKNOWN when no status has been stored. Only setStatus writes the key, and it writes
	 * a LoadStatus name, so valueOf gets a valid constant.
	 */
	static LoadStatus readStatus(ContextWrapper context) {
		LoadStatus status = LoadStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(PREF_STATUS)) {
				status = LoadStatus.valueOf(preferences.getString(PREF_STATUS, LoadStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		LoadStatus status = readStatus(context);
		return status == LoadStatus.EXPANDING;
	}

	/**
	 * Like the other two checks, this reads the persisted status, so it reflects the last
	 * setStatus call in any process that shares these preferences.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		LoadStatus status = readStatus(context);
		return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		LoadStatus status = readStatus(context);
		return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
	}

	/**
	 * Supplies the playlist that a later EXPAND uses as its template and that SAVE writes.
	 */
	static void setLastPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}
	
	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}

	public static String getActionPrefix() {
		return "com.nordeto.taramusicalbum.Audio472459.PlaylistManager.";
	}
	// Send a broadcast - useful when all that needs to be sent is the status
	private void broadcastError(
		String fileName,
		String playlistId) {
		Intent local = new Intent();
		local.setAction(LBROADCAST_ERROR);
		local.addCategory(Intent.CATEGORY_DEFAULT);
		// The field is read when the broadcast is sent, so every caller sets the status before
		// calling this method.
		local.putExtra(LDATA_STATUS, status.name());
		if (fileName != null)
			local.putExtra(LDATA_FILENAME, fileName);
		if (playlistId != null)
			local.putExtra(LDATA_PLAYLIST_ID, playlistId);
		localBroadcastManager.sendBroadcast(local);
	}

	// Save the status to shared preferences storage
	private void setStatus(LoadStatus status) {
		this.status = status;
		// commit() writes synchronously on the worker thread, so readStatus sees the new value as
		// soon as this returns.
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	// Load a playlist
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist playlist = null;
		// Stored in the field before reading so that onStartCommand or onDestroy can mark this
		// read CANCELLED while it runs.
		playlistStore = new Playlist.PlaylistFile();
		if (playlistStore != null) {
			// A local status that shadows the field; null means no final status to set, which is
			// the case for FRESH and for a silent cancel.
			LoadStatus status = null;
			try {
				// The clock is read before the file is read, so slow I/O does not add to the
				// computed age.
				long currentTimeMillis = System.currentTimeMillis();
				playlistStore.read(this, fileName);
				// A cancelled read that throws nothing sets no status here, and the caller
				// reports the cancel. A failed one is ERROR_LOADING.
				if (playlistStore.isFailed())
					status = LoadStatus.ERROR_LOADING;
				if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {
					// Age of the stored data: for example, with now at 100,000,000 and a timestamp
					// of 10,000,000, the age is 90,000,000 ms (25 hours), which is more than the
					// 86,400,000 default, so the result is STALE. A timestamp in the future gives
					// a negative age and is also STALE.
					long fileReadTimeMillis = currentTimeMillis - playlistStore.timestamp;
					if (maxAgeMillis > 0L && (fileReadTimeMillis < 0L || fileReadTimeMillis > maxAgeMillis)) {
						status = LoadStatus.STALE;
					} else {
						// Convert from playlist-data to playlist
						playlist = playlistStore.toPlaylist(this);
						// FRESH is set before AudioService is told, so status queries from that
						// call already see the completed load.
						setStatus(LoadStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				status = LoadStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				status = LoadStatus.ERROR_LOADING;
			}
			if (status != null)
				setStatus(status);
		}
		return playlist;
	}

	// Save a playlist
	private void savePlaylist(Playlist playlist, String fileName) {
		// A null playlist or a null or empty name fails at once, without creating a store.
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(LoadStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		} else {
			setStatus(LoadStatus.SAVING);
			// Assigned to the field so that a cancel request can reach the write; onDestroy leaves
			// it alone while the status is SAVING.
			playlistStore = new Playlist.PlaylistFile(playlist);
			if (playlistStore != null) {
				try {
					playlistStore.write(this, fileName);
					setStatus(LoadStatus.SAVED);
					Intent local = new Intent();
					local.setAction(LBROADCAST_PLAYLIST_SAVED);
					local.addCategory(Intent.CATEGORY_DEFAULT);
					local.putExtra(LDATA_FILENAME, fileName);
					localBroadcastManager.sendBroadcast(local);
					// Returning here skips the failure path below, which is reached only when the
					// store is null or write throws IOException.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			setStatus(LoadStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}
	
	// Background service to process playlist expansion, or loading, or storing
	@Override protected void onHandleIntent(Intent intent) {
		// IntentService calls this on one worker thread, one intent at a time, so the actions
		// never overlap within an instance.
		if (intent != null) {
			final String action = intent.getAction();
			if (LACTION_LOAD.equals(action)) {
				setStatus(LoadStatus.LOADING);
				String fileName = intent.getStringExtra(LDATA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(LDATA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (fileName == null || "".equals(fileName)) {
					setStatus(LoadStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					// The checks below run after the read, so a cancel that arrives during
					// loadPlaylist wins over any playlist it returned. The expander check sees
					// whichever expansion ran last in this instance.
					Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
					if (cancelled ||
					    (playlistStore != null && playlistStore.isCancelled()) ||
					    (expander != null && expander.isCancelled())) {
						setStatus(LoadStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent local = new Intent();
							local.setAction(LBROADCAST_PLAYLIST_LOADED);
							local.addCategory(Intent.CATEGORY_DEFAULT);
							// lastPlaylist is replaced before sending, so receivers that call
							// getLastPlaylist get the newly loaded playlist.
							lastPlaylist = playlist;
							local.putExtra(LDATA_FILENAME, fileName);
							local.putExtra(LDATA_PLAYLIST_ID, playlist.id);
							localBroadcastManager.sendBroadcast(local);
						}
					} else {
						Intent local = new Intent();
						local.setAction(LBROADCAST_PLAYLIST_NOT_LOADED);
						local.addCategory(Intent.CATEGORY_DEFAULT);
						// This carries STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist.
						local.putExtra(LDATA_STATUS, status.name());
						local.putExtra(LDATA_FILENAME, fileName);
						localBroadcastManager.sendBroadcast(local);
					}
				}
			} else if (LACTION_EXPAND.equals(action)) {
				setStatus(LoadStatus.EXPANDING);
				// With no earlier load there is no template, and the request ends with
				// ERROR_EXPANDING and no ids.
				Playlist template = lastPlaylist;
				if (template != null) {
					String playlistId = template.id;
					Playlist playlist = null;
					// A missing extra defaults to 0, and getStringArray(0) throws
					// Resources.NotFoundException, which is not caught here, so the caller must
					// supply all four ids.
					int filesResId = intent.getIntExtra(LDATA_FILES_RES_ID, 0);;
					int titlesResId = intent.getIntExtra(LDATA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(LDATA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(LDATA_TRACK_TYPES_RES_ID, 0);
					String fileNameAfterExpansion = intent.getStringExtra(LDATA_FILENAME);
					// A null file name passes this check. If the flag is true, savePlaylist then
					// rejects the null name with ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(fileNameAfterExpansion) &&
					                             intent.getBooleanExtra(LDATA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, template.id);
					} else if (template != null) {
						Resources r = getResources();
						if (r != null) {
							// Kept in the field so that onStartCommand and onDestroy can cancel it
							// while tracks are added. The template's metadata is copied onto it
							// before the build.
							expander = new Playlist.PlaylistExpander(template.id, template.title);
							if (expander != null) {
								String[] files = r.getStringArray(filesResId);
								String[] titles = r.getStringArray(titlesResId);
								String[] descriptions = r.getStringArray(descriptionsResId);
								String[] types = r.getStringArray(trackTypesResId);
								expander.description = template.description;
								expander.album = template.album;
								expander.artist = template.artist;
								expander.image = template.image;
								playlist = expander.addTracks(files, titles, descriptions, types).build();
							}
						}
					}
					// A cancel that is seen after the build takes precedence over a playlist that
					// may have been produced.
					if (expander != null && expander.isCancelled()) {
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(LoadStatus.EXPANDED);
						AudioService.onPlaylistExpanded(template);
						if (playlist != null) {
							Intent local = new Intent();
							local.setAction(LBROADCAST_PLAYLIST_EXPANDED);
							local.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the template, so a later SAVE or
							// EXPAND works on it.
							lastPlaylist = playlist;
							local.putExtra(LDATA_PLAYLIST_ID, playlist.id);
							localBroadcastManager.sendBroadcast(local);
						}
						// This runs after the EXPANDED broadcast, so the status then moves on to
						// SAVING and finally SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, fileNameAfterExpansion);
						}
					} else if (!cancelled) {
						setStatus(LoadStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (LACTION_SAVE.equals(action)) {
				setStatus(LoadStatus.SAVING);
				// SAVING is set again inside savePlaylist; a null lastPlaylist or file name ends
				// in ERROR_SAVING.
				savePlaylist(lastPlaylist, intent.getStringExtra(LDATA_FILENAME));
			} else if (LACTION_CANCEL.equals(action)) {
				// Ignore (request already processed)
			}
		}
	}

	@Override public void onCreate() {
		super.onCreate();
		// Obtained here, before any intent is handled, because every action path sends through it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	// Cancel unfinished file work (unless a save is in progress) and any running expansion
	@Override public void onDestroy() {
		// A save in progress is left to finish; other reads and writes, and a pending or running
		// expansion, are marked cancelled.
		if (status != LoadStatus.SAVING && playlistStore != null && (playlistStore.isReading() || playlistStore.isWriting())) {
			playlistStore.state = Playlist.PlaylistFile.StoreState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	// The only request that can be serviced in the foreground is a request to cancel, signalled by the
	// calling of onStartCommand().
	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel reaches work
		// already running on the worker. stopSelf then leads to onDestroy, which applies the same
		// cancellation.
		if (intent != null && LACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistStore != null)
				playlistStore.state = Playlist.PlaylistFile.StoreState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
