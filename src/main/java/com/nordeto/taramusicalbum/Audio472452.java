/*
 * Connects album 472452 to Audio472452_PlaylistManager and keeps the info fields its helper
 * callbacks fill. The base screen uses the four manager hooks to load or build the playlist, and a
 * tapped track's file result arrives at processFileResult.
 */
package com.nordeto.taramusicalbum;

import android.content.Intent;

/**
 * The screen of album 472452, with the fields and methods that its helpers (Audio472452ResultCallback,
 * Audio472452TrackInfoCallback, Audio472452ShowDialogRunnable, Audio472452ToastRunnable) use.
 */
public class Audio472452 extends AlbumActivity {
  String lastResultDescription;
  String infoTitle;
  String infoArtist;
  String infoAlbum;
  String infoGenre;
  String infoComment;
  String infoLocation;
  boolean infoReady;

  public Audio472452()
  {
    // With id 472452, the playlist and cache files are Audio472452.playlist and Audio472452.cache;
    // the arrays stay in files, titles, descriptions, track types order, as the expand request
    // sends them.
    super("472452", R.string.audio472452_title, R.array.audio472452_files, R.array.audio472452_titles,
        R.array.audio472452_descriptions, R.array.audio472452_track_types);
  }

  @Override
  String managerPrefix()
  {
    return Audio472452_PlaylistManager.getActionPrefix();
  }

  @Override
  Intent loadIntent(String filename)
  {
    return Audio472452_PlaylistManager.createLoadIntent(this, filename);
  }

  @Override
  Playlist currentPlaylist()
  {
    return Audio472452_PlaylistManager.getCurrentPlaylist();
  }

  @Override
  void setCurrentPlaylist(Playlist playlist)
  {
    Audio472452_PlaylistManager.setCurrentPlaylist(playlist);
  }

  @Override
  FileRequest.ResultCallback resultCallback(AudioItem item)
  {
    return new Audio472452ResultCallback(this, item);
  }

  void processFileResult(AudioItem item, FileResult result)
  {
    readTrackInfo(result, lastResultDescription, new Audio472452TrackInfoCallback(this, item),
        new Audio472452ShowDialogRunnable(this, item), new Audio472452ToastRunnable(this));
    // Cleared once readTrackInfo has used it, so text stored by onError applies to one result
    // only.
    lastResultDescription = null;
  }

  void refreshInfo()
  {
    setDetails(infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoLocation);
  }
}
