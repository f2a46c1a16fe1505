package com.nordeto.taramusicalbum;

import android.content.Intent;

/**
 * The screen of album 471013, with the fields and methods that its helpers Audio471013$16 to $19 use.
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
    return new Audio471013$16(this, item);
  }

  static void access$3300(Audio471013 audio, AudioItem item, FileResult result)
  {
    audio.readTrackInfo(result, audio.lastResultDescription, new Audio471013$17(audio, item),
        new Audio471013$18(audio, item), new Audio471013$19(audio));
    audio.lastResultDescription = null;
  }

  static void access$5100(Audio471013 audio)
  {
    audio.setDetails(audio.infoTitle, audio.infoArtist, audio.infoAlbum, audio.infoGenre, audio.infoComment,
        audio.infoLocation);
  }

  static void access$5300(Audio471013 audio)
  {
    audio.resetDetails();
  }

  static void access$5500(Audio471013 audio)
  {
    audio.refreshTracks();
  }
}
