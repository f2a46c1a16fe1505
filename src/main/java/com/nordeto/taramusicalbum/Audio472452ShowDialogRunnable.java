package com.nordeto.taramusicalbum;

final class Audio472452ShowDialogRunnable
  implements Runnable
{
  final Audio472452 audio;
  final AudioItem item;

  Audio472452ShowDialogRunnable(Audio472452 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // Same outcome as a null TrackInfo in Audio472452TrackInfoCallback, except refreshTracks runs
    // before the fields are filled rather than after.
    this.audio.removeDialog(3);
    this.audio.resetDetails();
    this.audio.refreshTracks();
    this.audio.infoTitle = this.item.title;
    this.audio.infoArtist = "";
    this.audio.infoAlbum = "";
    this.audio.infoGenre = "";
    this.audio.infoComment = "";
    this.audio.infoLocation = this.item.location;
    this.audio.refreshInfo();
    this.audio.infoReady = true;
    this.audio.showDialog(2);
  }
}
