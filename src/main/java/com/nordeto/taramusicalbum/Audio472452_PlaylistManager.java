/*
 * Loads, expands and saves a playlist on the IntentService worker thread, reporting each outcome
 * by local broadcast. The action of each intent picks the path. Load reads a file through
 * Playlist.PlaylistFile and checks its age. Expand builds a longer playlist from string-array
 * resources through Playlist.PlaylistExpander. Save writes the current playlist. The resulting
 * playlist lives in a static field shared through getCurrentPlaylist and setCurrentPlaylist, and
 * every status change is mirrored into SharedPreferences so the static isLoading-style queries
 * work without the service instance. A cancel is caught in onStartCommand on the main thread,
 * which sets volatile flags the busy worker thread then checks.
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

public class Audio472452_PlaylistManager extends IntentService {

	/**
	 * onHandleIntent dispatches on these exact strings; ACTION_CANCEL is also intercepted earlier
	 * in onStartCommand.
	 */
	private static final String ACTION_LOAD = "com.nordeto.taramusicalbum.Audio472452.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.nordeto.taramusicalbum.Audio472452.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.nordeto.taramusicalbum.Audio472452.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.nordeto.taramusicalbum.Audio472452.PlaylistManager.action.CANCEL";
	
	/**
	 * Each broadcast is sent through LocalBroadcastManager, so only receivers in this app's
	 * process get it, and each carries CATEGORY_DEFAULT.
	 */
	private static final String BROADCAST_ERROR = "com.nordeto.taramusicalbum.Audio472452.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.nordeto.taramusicalbum.Audio472452.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.nordeto.taramusicalbum.Audio472452.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.nordeto.taramusicalbum.Audio472452.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.nordeto.taramusicalbum.Audio472452.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	

	
	/**
	 * These extra keys do not start with getActionPrefix, because they lack the Audio472452
	 * segment.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.nordeto.taramusicalbum.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_FILENAME = "com.nordeto.taramusicalbum.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.nordeto.taramusicalbum.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.nordeto.taramusicalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_STATUS = "com.nordeto.taramusicalbum.PlaylistManager.extra.STATUS";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.nordeto.taramusicalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.nordeto.taramusicalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.nordeto.taramusicalbum.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.nordeto.taramusicalbum.PlaylistManager.extra.TITLES_RES_ID";
	
	
	/**
	 * Assigned in onCreate; every broadcast goes through it, so no task can run before onCreate.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * The status is stored here as the enum's name, which is what getStatus parses back with
	 * valueOf.
	 */
	public static final String PREFS_NAME = "com.nordeto.taramusicalbum.Audio472452.PlaylistManager";
	public static final String PREFS_STATUS_KEY = "STATUS";
	
	/**
	 * These are volatile because the worker thread writes them while onStartCommand and onDestroy
	 * read them on the main thread; each new task replaces the loader or expander.
	 */
	private volatile LoadStatus status = LoadStatus.UNKNOWN;
	private volatile Playlist.PlaylistFile fileLoader;
	private volatile Playlist.PlaylistExpander expander;
	
	
	
	/**
	 * A max age of 0 disables the age check in loadPlaylist, so the file is accepted however old;
	 * without this extra, onHandleIntent would default to one day.
	 */
	static Intent createLoadIntent(Context context, String filename){
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio472452_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	public static final  String getActionPrefix() {
		return "com.nordeto.taramusicalbum.Audio472452.PlaylistManager.";
	}
	
	
	/**
	 * Set only in onStartCommand and never reset, so after one cancel every later load or expand
	 * in this instance reports a cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives the service instance; successful loads and expands replace it, and
	 * save and expand read it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * An {@link android.app.IntentService} subclass for handling asynchronous playlist handling tasks 
	 * requests in a service on a separate handler thread.
	 */
	public Audio472452_PlaylistManager() { super("Audio472452_PlaylistManager"); }

	/** Loads the playlist, returning null on failure. */
	private Playlist loadPlaylist(String filename, long maxAge) {
		// Returns non-null only on the FRESH path. Example: with maxAge 3,600,000 and a timestamp
		// 5,000 ms before the load, the age of 5,000 is accepted; a timestamp 4,000,000 ms old
		// gives STALE and null. A timestamp later than the load time gives a negative age, which
		// is stale unless maxAge ≤ 0.
		Playlist result = null;
		fileLoader = new Playlist.PlaylistFile();
		if (null != fileLoader){
			try {
				// The clock is read before the file is read, so the time spent reading does not
				// count toward the file's age.
				long loadTimeMillis = System.currentTimeMillis();
				fileLoader.read(this, filename);
				// On a cancelled read no status is set here; onHandleIntent then sees isCancelled
				// and reports CANCELLED_LOADING.
				if (!fileLoader.isCancelled() && !fileLoader.isFailed()) {
					long fileTime = fileLoader.timestamp;
					long fileAge = loadTimeMillis - fileTime;
					if (maxAge <= 0 || (fileAge >= 0 && fileAge <= maxAge)) {
						result = fileLoader.toPlaylist(this);
						setStatus(LoadStatus.FRESH);
						// AudioService learns of the playlist before onHandleIntent stores it in
						// currentPlaylist and broadcasts.
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(LoadStatus.STALE);
					}
				} else if (fileLoader.isFailed()) {
					setStatus(LoadStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fileNotFoundException) {
				setStatus(LoadStatus.NOT_FOUND);
			} catch (IOException ioException) {
				ioException.printStackTrace();
				setStatus(LoadStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename is reported as ERROR_SAVING; a null filename
		// is simply left out of the broadcast.
		if (null == playlist || null == filename || "".equals(filename)) {
			setStatus(LoadStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(LoadStatus.SAVING);
			// The loader is kept in the field so a cancel arriving during the write can reach it.
			fileLoader = new Playlist.PlaylistFile(playlist);
			if (null == fileLoader) {
				return;
			}
			// On success the method broadcasts PLAYLIST_SAVED and returns; only an IOException
			// falls through to the ERROR_SAVING broadcast.
			boolean failed = false;
			try {
				fileLoader.write(this, filename);
				setStatus(LoadStatus.SAVED);
				Intent broadcastReceiverIntent = new Intent();
				broadcastReceiverIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastReceiverIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastReceiverIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastReceiverIntent);
			} catch (IOException ioException) {
				ioException.printStackTrace();
				failed = true;
			}
			if (!failed) {
				return;
			}				
			setStatus(LoadStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}		
	}
	
	/**
	 * The broadcast carries the current status name, so callers set the status first; the filename
	 * and id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastReceiverIntent = new Intent();
		broadcastReceiverIntent.setAction(BROADCAST_ERROR);
		broadcastReceiverIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastReceiverIntent.putExtra(EXTRA_STATUS, status.name());
		if (null != filename) {
			broadcastReceiverIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (null != playlistId) {
			broadcastReceiverIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastReceiverIntent);
	}
	
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns UNKNOWN when nothing is stored; otherwise it returns the last persisted value, which
	 * may come from an earlier instance of the service.
	 */
	static LoadStatus getStatus(ContextWrapper context) {
		LoadStatus result = LoadStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (null != settings && settings.contains(PREFS_STATUS_KEY)) {
			result = LoadStatus.valueOf(settings.getString(PREFS_STATUS_KEY, LoadStatus.UNKNOWN.name()));
		}
		return result;		
	}
	
	/**
	 * Both isLoading and isSaving also report true during EXPANDING.
	 */
	static boolean isLoading(ContextWrapper context) {
		LoadStatus status = getStatus(context);
		return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		LoadStatus status = getStatus(context);
		return status == LoadStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
		LoadStatus status = getStatus(context);
		return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
	}

	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
		
	}
	
	/**
	 * The field is updated first, and commit() then writes synchronously on the calling thread, so
	 * a getStatus call right afterwards sees the new value.
	 */
	private void setStatus(LoadStatus newStatus) {
		status = newStatus;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (null != settings) {
			SharedPreferences.Editor editor = settings.edit();
			if (null != editor) {
				editor.putString(PREFS_STATUS_KEY, newStatus.name());
				editor.commit();
			}
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader still reading or writing is marked cancelled unless the status is SAVING; a
		// pending or running expander is cancelled.
		if (status != LoadStatus.SAVING && fileLoader != null && (fileLoader.isReading() || fileLoader.isWriting())) {
			fileLoader.state = Playlist.PlaylistFile.StoreState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
		
    @Override 
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// This runs on the main thread, even while onHandleIntent is busy on the worker thread, so
    	// a cancel reaches the running task. The intent is still passed to super, which queues it
    	// for onHandleIntent, where it does nothing.
    	if (null != intent) {
    		if (ACTION_CANCEL.equals(intent.getAction())){
    			cancelled = true;
    			if (null != fileLoader){
    				fileLoader.state = Playlist.PlaylistFile.StoreState.CANCELLED;
    			}
    			if (null != expander){
    				expander.cancel();
    			}
    			stopSelf();
    		}
    	}
        return super.onStartCommand(intent, flags, startId);
    }
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(LoadStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent, the default is 86,400,000 ms (24 hours);
				// createLoadIntent passes 0 instead.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (null == filename || "".equals(filename)) {
					setStatus(LoadStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Any cancel flag overrides whatever loadPlaylist produced and yields
					// CANCELLED_LOADING.
					if (!cancelled && (null == fileLoader || !fileLoader.isCancelled()) && (null == expander || !expander.isCancelled())) {
						if (null != playlist) {
							if (null != playlist) {
								Intent broadcastReceiverIntent = new Intent();
								broadcastReceiverIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastReceiverIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is replaced before the broadcast, so receivers
								// that call getCurrentPlaylist see the new playlist.
								currentPlaylist = playlist;
								broadcastReceiverIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastReceiverIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastReceiverIntent);
							}
						} else {
							Intent broadcastReceiverIntent = new Intent();
							broadcastReceiverIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastReceiverIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here can be NOT_FOUND, STALE or ERROR_LOADING.
							broadcastReceiverIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastReceiverIntent.putExtra(EXTRA_FILENAME,  filename);
							broadcastManager.sendBroadcast(broadcastReceiverIntent);
						}
					} else {
						setStatus(LoadStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(LoadStatus.EXPANDING);
				// Expanding needs a playlist loaded earlier; without one, ERROR_EXPANDING is
				// broadcast with no filename or id.
				final Playlist oldPlaylist = currentPlaylist;
				if (null == oldPlaylist) {
					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					final String playlistId = oldPlaylist.id;
					// An absent resource id extra reads as 0.
					final int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test; savePlaylist then reports
					// ERROR_SAVING.
					boolean isSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist playlist = null;
					if (cancelled) {
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
					} else if (null != oldPlaylist) {
						Resources resources = getResources();
						if (null != resources) {
							// The expander starts from the old playlist's id, title, description,
							// album, artist and image, then appends tracks from the four parallel
							// resource arrays.
							expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
							if (null != expander) {
								String[] files = resources.getStringArray(files_res_id);
								String[] titles = resources.getStringArray(titles_res_id);
								String[] descriptions = resources.getStringArray(descriptions_res_id);
								String[] trackTypes = resources.getStringArray(track_types_res_id);
								expander.description = oldPlaylist.description;
								expander.album = oldPlaylist.album;
								expander.artist = oldPlaylist.artist;
								expander.image = oldPlaylist.image;
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Outcomes are checked in order: a cancelled expander, then the cancelled flag
					// (already reported above), then a null result as an error, and otherwise
					// success.
					if (null != expander && expander.isCancelled()) {
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (cancelled) {
						// Reported as CANCELLED_EXPANDING above.
					} else if (null == playlist) {
						setStatus(LoadStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						setStatus(LoadStatus.EXPANDED);
						// AudioService is handed the old playlist before currentPlaylist is
						// replaced by the expanded one.
						AudioService.onPlaylistExpanded(oldPlaylist);
						if (null != playlist) {
							Intent broadcastReceiverIntent = new Intent();
							broadcastReceiverIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastReceiverIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastReceiverIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastReceiverIntent);
						}
						// The save runs after the EXPANDED broadcast, so the persisted status ends
						// up as SAVED or ERROR_SAVING rather than EXPANDED.
						if (isSave) {
							savePlaylist(playlist, filename);
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again, or sets ERROR_SAVING when there is no current
				// playlist or filename.
				setStatus(LoadStatus.SAVING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}
}
