/*
 * Fills the owning audio object's info fields when track details arrive, then removes dialog 3 and
 * shows dialog 2. Title and location come from the item. Artist, album and genre come from
 * trackInfo, or are empty when it is null, and the comment is always empty. refreshTracks runs
 * only after infoReady is set.
 */
package com.nordeto.taramusicalbum;

final class Audio471013TrackInfoCallback
  implements TrackInfoListener
{
  final Audio471013 audio;
  final AudioItem item;

  Audio471013TrackInfoCallback(Audio471013 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.audio.removeDialog(3);
    this.audio.resetDetails();
    this.audio.infoTitle = this.item.title;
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
    this.audio.refreshInfo();
    // infoReady turns true only after every info field is filled and refreshInfo has run.
    this.audio.infoReady = true;
    this.audio.refreshTracks();
    this.audio.showDialog(2);
  }
}
