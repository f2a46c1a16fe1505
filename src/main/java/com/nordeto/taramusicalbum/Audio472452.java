package com.nordeto.taramusicalbum;

import android.content.Intent;

/**
 * The screen of album 472452, with the fields and methods that its helpers Audio472452$16 to $19 use.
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
    return new Audio472452$16(this, item);
  }

  static void access$3300(Audio472452 audio, AudioItem item, FileResult result)
  {
    audio.readTrackInfo(result, audio.lastResultDescription, new Audio472452$17(audio, item),
        new Audio472452$18(audio, item), new Audio472452$19(audio));
    audio.lastResultDescription = null;
  }

  static void access$5100(Audio472452 audio)
  {
    audio.setDetails(audio.infoTitle, audio.infoArtist, audio.infoAlbum, audio.infoGenre, audio.infoComment,
        audio.infoLocation);
  }

  static void access$5300(Audio472452 audio)
  {
    audio.resetDetails();
  }

  static void access$5500(Audio472452 audio)
  {
    audio.refreshTracks();
  }
}
