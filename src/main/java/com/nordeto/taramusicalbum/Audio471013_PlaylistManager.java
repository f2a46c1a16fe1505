/*
 * Runs playlist work in the background. LOAD reads a stored playlist file, EXPAND builds a fuller
 * playlist from the current one plus four string-array resources, and SAVE writes the current
 * playlist to a file. IntentService hands each intent to onHandleIntent one at a time on a worker
 * thread, while CANCEL is acted on at once in onStartCommand on the main thread, so the fields
 * both threads touch are volatile. Each step's LoadStatus is stored in shared preferences for the
 * static getters, and outcomes go out as local broadcasts. The static currentPlaylist links the
 * actions: LOAD and EXPAND set it, and EXPAND and SAVE read it.
 */
package com.nordeto.taramusicalbum;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio471013_PlaylistManager extends IntentService
{
  /**
   * Set by a successful LOAD or EXPAND or by setCurrentPlaylist. While it is null, EXPAND reports
   * ERROR_EXPANDING and SAVE reports ERROR_SAVING.
   */
  private static Playlist currentPlaylist = null;
  /**
   * Set only by a CANCEL in onStartCommand and never cleared, so later LOAD and EXPAND intents
   * handled by this instance also report a cancel.
   */
  private volatile boolean cancelled;
  /**
   * These two hold the operation in progress so that onStartCommand and onDestroy can cancel it
   * from the main thread.
   */
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistFile loader;
  private android.support.v4.content.LocalBroadcastManager broadcastManager;
  /**
   * In-memory copy of the last status set. Broadcasts read this field, while getStatus reads the
   * stored copy.
   */
  private volatile LoadStatus status = LoadStatus.UNKNOWN;

  public Audio471013_PlaylistManager()
  {
    super("Audio471013_PlaylistManager");
  }

  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent("com.nordeto.taramusicalbum.Audio471013.PlaylistManager.action.LOAD", null, context, Audio471013_PlaylistManager.class);
    intent.putExtra("com.nordeto.taramusicalbum.PlaylistManager.extra.FILENAME", filename);
    // A max age of 0 turns off the staleness check in load. A LOAD intent without this extra gets
    // the 86400000 ms (24 hour) default in onHandleIntent.
    intent.putExtra("com.nordeto.taramusicalbum.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  // Returns null when the stored playlist is older than ageLimit (if ageLimit > 0) or could not be read.
  private Playlist load(String filename, long ageLimit)
  {
    this.loader = new Playlist.PlaylistFile();
    Playlist result = null;
    if (this.loader != null)
    {
      LoadStatus failure;
      try
      {
        // The clock is read before the file is read, so the time spent reading does not count
        // toward the age.
        long now = System.currentTimeMillis();
        this.loader.read(this, filename);
        // A cancelled open returns null without calling setStatus, and the caller reports the
        // cancel. A failed one sets ERROR_LOADING below.
        if ((!this.loader.isCancelled()) && (!this.loader.isFailed()))
        {
          long age = now - this.loader.timestamp;
          // With ageLimit 86400000 and a timestamp 90000000 ms in the past, age exceeds the limit
          // and the result is STALE. A timestamp later than now gives a negative age, which is
          // also STALE.
          if ((ageLimit > 0L) && ((age < 0L) || (age > ageLimit)))
          {
            setStatus(LoadStatus.STALE);
            return null;
          }
          result = this.loader.toPlaylist(this);
          setStatus(LoadStatus.FRESH);
          AudioService.onPlaylistLoaded(result);
          return result;
        }
        if (this.loader.isFailed())
          setStatus(LoadStatus.ERROR_LOADING);
        return result;
      }
      catch (FileNotFoundException e)
      {
        // FileNotFoundException is caught before IOException because it is a subclass of it. That
        // order keeps NOT_FOUND distinct from ERROR_LOADING.
        failure = LoadStatus.NOT_FOUND;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        failure = LoadStatus.ERROR_LOADING;
      }
      // Reached only through one of the two catches, so the stored status is NOT_FOUND or
      // ERROR_LOADING and null is returned.
      setStatus(failure);
    }
    return result;
  }

  static LoadStatus getStatus(ContextWrapper contextWrapper)
  {
    // Falls back to UNKNOWN when no status has been stored yet.
    LoadStatus status = LoadStatus.UNKNOWN;
    SharedPreferences preferences = contextWrapper.getSharedPreferences("com.nordeto.taramusicalbum.Audio471013.PlaylistManager", MODE_PRIVATE);
    // Stored names must match LoadStatus constants. Renaming a constant makes valueOf throw
    // IllegalArgumentException for a value saved earlier.
    if ((preferences != null) && (preferences.contains("STATUS")))
      status = LoadStatus.valueOf(preferences.getString("STATUS", LoadStatus.UNKNOWN.name()));
    return status;
  }

  public static String getActionPrefix()
  {
    // Common prefix of every action and broadcast name used in this class. The extra names use a
    // different prefix.
    return "com.nordeto.taramusicalbum.Audio471013.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  private void save(Playlist playlist, String newFilename)
  {
    // A null playlist, or a null or empty filename, skips the write and falls through to
    // ERROR_SAVING with an ERROR broadcast.
    if ((playlist != null) && (newFilename != null) && (!"".equals(newFilename)))
    {
      setStatus(LoadStatus.SAVING);
      this.loader = new Playlist.PlaylistFile(playlist);
      if (this.loader == null)
        return;
      try
      {
        this.loader.write(this, newFilename);
        // SAVED and the PLAYLIST_SAVED broadcast follow only a write that returned without an
        // IOException. An IOException falls through to ERROR_SAVING.
        setStatus(LoadStatus.SAVED);
        Intent intent = new Intent();
        intent.setAction("com.nordeto.taramusicalbum.Audio471013.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.nordeto.taramusicalbum.PlaylistManager.extra.FILENAME", newFilename);
        this.broadcastManager.sendBroadcast(intent);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(LoadStatus.ERROR_SAVING);
    broadcastError(newFilename, null);
  }

  private void setStatus(LoadStatus newStatus)
  {
    this.status = newStatus;
    SharedPreferences preferences = getSharedPreferences("com.nordeto.taramusicalbum.Audio471013.PlaylistManager", MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("STATUS", newStatus.name());
        // commit stores the value before returning, so the stored status matches the field by the
        // time setStatus returns.
        editor.commit();
      }
    }
  }

  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.nordeto.taramusicalbum.Audio471013.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    // Receivers learn the kind of failure from this extra, so setStatus must run before
    // broadcastError is called.
    intent.putExtra("com.nordeto.taramusicalbum.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null)
      intent.putExtra("com.nordeto.taramusicalbum.PlaylistManager.extra.FILENAME", filename);
    if (playlistId != null)
      intent.putExtra("com.nordeto.taramusicalbum.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.broadcastManager.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    return getStatus(contextWrapper) == LoadStatus.EXPANDING;
  }

  static boolean isLoading(ContextWrapper contextWrapper)
  {
    LoadStatus status = getStatus(contextWrapper);
    // Read from preferences, so any component can ask without a reference to the service.
    // EXPANDING counts as loading too.
    return (status == LoadStatus.LOADING) || (status == LoadStatus.EXPANDING);
  }

  static boolean isSaving(ContextWrapper contextWrapper)
  {
    LoadStatus status = getStatus(contextWrapper);
    return (status == LoadStatus.SAVING) || (status == LoadStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // LocalBroadcastManager delivers only to receivers registered in this app's process.
    this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A save in progress is left to finish. Only a read or write running under another status is
    // marked CANCELLED.
    if ((this.status != LoadStatus.SAVING) && (this.loader != null) && ((this.loader.isReading()) || (this.loader.isWriting())))
      this.loader.state = Playlist.PlaylistFile.StoreState.CANCELLED;
    // An expander that is pending or running is cancelled so its work does not outlive the
    // service.
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning())))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.nordeto.taramusicalbum.Audio471013.PlaylistManager.action.LOAD".equals(action))
      {
        // LOADING is stored first so that isLoading reports true while the file is read.
        setStatus(LoadStatus.LOADING);
        String filename = intent.getStringExtra("com.nordeto.taramusicalbum.PlaylistManager.extra.FILENAME");
        long maxAge = intent.getLongExtra("com.nordeto.taramusicalbum.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((filename == null) || ("".equals(filename)))
        {
          setStatus(LoadStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
        else
        {
          Playlist newPlaylist = load(filename, maxAge);
          // Outcomes are checked in order: the cancel flag, then a cancelled loader or expander,
          // then a null result, then success.
          if (this.cancelled)
          {
            setStatus(LoadStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else if (((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
          {
            setStatus(LoadStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else if (newPlaylist == null)
          {
            Intent broadcast = new Intent();
            broadcast.setAction("com.nordeto.taramusicalbum.Audio471013.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcast.addCategory("android.intent.category.DEFAULT");
            // STATUS carries the reason that load recorded, such as STALE, NOT_FOUND or
            // ERROR_LOADING.
            broadcast.putExtra("com.nordeto.taramusicalbum.PlaylistManager.extra.STATUS", this.status.name());
            broadcast.putExtra("com.nordeto.taramusicalbum.PlaylistManager.extra.FILENAME", filename);
            this.broadcastManager.sendBroadcast(broadcast);
          }
          else
          {
            Intent broadcast = new Intent();
            broadcast.setAction("com.nordeto.taramusicalbum.Audio471013.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcast.addCategory("android.intent.category.DEFAULT");
            // currentPlaylist is replaced only on success, so a failed LOAD keeps the previous
            // playlist.
            currentPlaylist = newPlaylist;
            broadcast.putExtra("com.nordeto.taramusicalbum.PlaylistManager.extra.FILENAME", filename);
            broadcast.putExtra("com.nordeto.taramusicalbum.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
            this.broadcastManager.sendBroadcast(broadcast);
          }
        }
      }
      else if ("com.nordeto.taramusicalbum.Audio471013.PlaylistManager.action.EXPAND".equals(action))
      {
        // EXPANDING is stored before the null check, so isLoading is true while the expansion
        // runs.
        setStatus(LoadStatus.EXPANDING);
        Playlist playlist = currentPlaylist;
        if (playlist == null)
        {
          setStatus(LoadStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
        else
        {
          String playlistId = playlist.id;
          // Each of the four IDs must name a string-array resource. A missing extra gives 0, which
          // names no resource.
          int filesResId = intent.getIntExtra("com.nordeto.taramusicalbum.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.nordeto.taramusicalbum.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.nordeto.taramusicalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.nordeto.taramusicalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String filename = intent.getStringExtra("com.nordeto.taramusicalbum.PlaylistManager.extra.FILENAME");
          boolean savePlaylist = false;
          // A null filename passes this test, so SAVE_AFTER_EXPANDING is still read and save then
          // reports ERROR_SAVING.
          if (!"".equals(filename))
          {
            savePlaylist = intent.getBooleanExtra("com.nordeto.taramusicalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
          }
          Playlist expandedPlaylist;
          if (this.cancelled)
          {
            setStatus(LoadStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            expandedPlaylist = null;
          }
          else if (playlist != null)
          {
            Resources resources = getResources();
            expandedPlaylist = null;
            if (resources != null)
            {
              this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
              if (this.expander != null)
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                this.expander.description = playlist.description;
                this.expander.artist = playlist.artist;
                this.expander.album = playlist.album;
                this.expander.image = playlist.image;
                // Metadata is copied from the current playlist, and the tracks come from the four
                // arrays.
                expandedPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          else
          {
            expandedPlaylist = null;
          }
          // A cancel issued from onStartCommand during addTracks or build shows up here through
          // the expander.
          if ((this.expander != null) && (this.expander.isCancelled()))
          {
            setStatus(LoadStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if (expandedPlaylist != null)
          {
            // EXPANDED is stored and the broadcast sent before any save, so receivers see the
            // expansion even if the save then fails.
            setStatus(LoadStatus.EXPANDED);
            AudioService.onPlaylistExpanded(playlist);
            if (expandedPlaylist != null)
            {
              Intent broadcast = new Intent();
              broadcast.setAction("com.nordeto.taramusicalbum.Audio471013.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              broadcast.addCategory("android.intent.category.DEFAULT");
              currentPlaylist = expandedPlaylist;
              broadcast.putExtra("com.nordeto.taramusicalbum.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
              this.broadcastManager.sendBroadcast(broadcast);
            }
            if (savePlaylist)
              save(expandedPlaylist, filename);
          }
          else if (!this.cancelled)
          {
            setStatus(LoadStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
      }
      else if ("com.nordeto.taramusicalbum.Audio471013.PlaylistManager.action.SAVE".equals(action))
      {
        // save sets SAVING again itself and ends in SAVED or ERROR_SAVING.
        setStatus(LoadStatus.SAVING);
        save(currentPlaylist, intent.getStringExtra("com.nordeto.taramusicalbum.PlaylistManager.extra.FILENAME"));
      }
      else if ("com.nordeto.taramusicalbum.Audio471013.PlaylistManager.action.CANCEL".equals(action))
      {
        // Cancellation is handled in onStartCommand.
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // CANCEL must act here, because onHandleIntent would only see it after the current work ends.
    // The changes reach the worker thread through the volatile fields.
    if ((intent != null) && ("com.nordeto.taramusicalbum.Audio471013.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null)
        this.loader.state = Playlist.PlaylistFile.StoreState.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      // stopSelf without a start ID asks to stop whatever other starts are pending.
      stopSelf();
    }
    // The CANCEL intent is still passed on, so onHandleIntent later receives it and does nothing.
    return super.onStartCommand(intent, flags, startId);
  }
}
