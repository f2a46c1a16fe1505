package com.nordeto.taramusicalbum;

final class Audio471013ShowDialogRunnable
  implements Runnable
{
  final Audio471013 audio;
  final AudioItem item;

  Audio471013ShowDialogRunnable(Audio471013 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // Same outcome as a null TrackInfo in Audio471013TrackInfoCallback, except refreshTracks runs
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
