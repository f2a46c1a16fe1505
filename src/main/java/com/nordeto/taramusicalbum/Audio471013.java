/*
 * Ties album 471013 to Audio471013_PlaylistManager and holds the info fields its helper callbacks
 * fill. The base screen calls the four manager hooks to load or build the playlist, and a tapped
 * track's file result comes back through processFileResult.
 */
package com.nordeto.taramusicalbum;

import android.content.Intent;

/**
 * The screen of album 471013, with the fields and methods that its helpers (Audio471013ResultCallback,
 * Audio471013TrackInfoCallback, Audio471013ShowDialogRunnable, Audio471013ToastRunnable) use.
 */
public class Audio471013 extends AlbumActivity {
  String lastResultDescription;
  String infoTitle;
  String infoArtist;
  String infoAlbum;
  String infoGenre;
  String infoComment;
  String infoLocation;
  boolean infoReady;

  public Audio471013()
  {
    // The id gives the files Audio471013.playlist and Audio471013.cache; keep the arrays in this
    // order, since the expand request sends them as files, titles, descriptions and track types.
    super("471013", R.string.audio471013_title, R.array.audio471013_files, R.array.audio471013_titles,
        R.array.audio471013_descriptions, R.array.audio471013_track_types);
  }

  @Override
  String managerPrefix()
  {
    return Audio471013_PlaylistManager.getActionPrefix();
  }

  @Override
  Intent loadIntent(String filename)
  {
    return Audio471013_PlaylistManager.createLoadIntent(this, filename);
  }

  @Override
  Playlist currentPlaylist()
  {
    return Audio471013_PlaylistManager.getCurrentPlaylist();
  }

  @Override
  void setCurrentPlaylist(Playlist playlist)
  {
    Audio471013_PlaylistManager.setCurrentPlaylist(playlist);
  }

  @Override
  FileRequest.ResultCallback resultCallback(AudioItem item)
  {
    return new Audio471013ResultCallback(this, item);
  }

  void processFileResult(AudioItem item, FileResult result)
  {
    readTrackInfo(result, lastResultDescription, new Audio471013TrackInfoCallback(this, item),
        new Audio471013ShowDialogRunnable(this, item), new Audio471013ToastRunnable(this));
    // Cleared after readTrackInfo has used it, so a message stored by onError is used for one
    // result only.
    lastResultDescription = null;
  }

  void refreshInfo()
  {
    setDetails(infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoLocation);
  }
}
