package com.nordeto.taramusicalbum;

final class Audio472452$18
  implements Runnable
{
  final Audio472452 audio;
  final AudioItem item;

  Audio472452$18(Audio472452 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // Same outcome as a null TrackInfo in Audio472452$17, except access$5500 runs before the
    // fields are filled rather than after.
    this.audio.removeDialog(3);
    Audio472452.access$5300(this.audio);
    Audio472452.access$5500(this.audio);
    this.audio.infoTitle = this.item.title;
    this.audio.infoArtist = "";
    this.audio.infoAlbum = "";
    this.audio.infoGenre = "";
    this.audio.infoComment = "";
    this.audio.infoLocation = this.item.location;
    Audio472452.access$5100(this.audio);
    this.audio.infoReady = true;
    this.audio.showDialog(2);
  }
}
