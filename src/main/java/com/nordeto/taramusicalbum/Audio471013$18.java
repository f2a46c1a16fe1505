package com.nordeto.taramusicalbum;

final class Audio471013$18
  implements Runnable
{
  final Audio471013 audio;
  final AudioItem item;

  Audio471013$18(Audio471013 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // Same outcome as a null TrackInfo in Audio471013$17, except access$5500 runs before the
    // fields are filled rather than after.
    this.audio.removeDialog(3);
    Audio471013.access$5300(this.audio);
    Audio471013.access$5500(this.audio);
    this.audio.infoTitle = this.item.title;
    this.audio.infoArtist = "";
    this.audio.infoAlbum = "";
    this.audio.infoGenre = "";
    this.audio.infoComment = "";
    this.audio.infoLocation = this.item.location;
    Audio471013.access$5100(this.audio);
    this.audio.infoReady = true;
    this.audio.showDialog(2);
  }
}
