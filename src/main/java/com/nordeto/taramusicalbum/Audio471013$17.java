package com.nordeto.taramusicalbum;

final class Audio471013$17
  implements TrackInfoListener
{
  final Audio471013 audio;
  final AudioItem item;

  Audio471013$17(Audio471013 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.audio.removeDialog(3);
    Audio471013.access$5300(this.audio);
    this.audio.infoTitle = this.item.title;
    // A null trackInfo still opens dialog 2, with artist, album and genre blank.
    if (trackInfo != null)
    {
      this.audio.infoArtist = trackInfo.artist;
      this.audio.infoAlbum = trackInfo.album;
      this.audio.infoGenre = trackInfo.genre;
    }
    else
    {
      this.audio.infoArtist = "";
      this.audio.infoAlbum = "";
      this.audio.infoGenre = "";
    }
    this.audio.infoComment = "";
    this.audio.infoLocation = this.item.location;
    Audio471013.access$5100(this.audio);
    // infoReady turns true only after every info field is filled and access$5100 has run.
    this.audio.infoReady = true;
    Audio471013.access$5500(this.audio);
    this.audio.showDialog(2);
  }
}
