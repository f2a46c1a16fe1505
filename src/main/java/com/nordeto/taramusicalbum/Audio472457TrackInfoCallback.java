/*
 * Gets a track's read tags on the UI thread: it closes dialog 3, drops dialog 2, fills the info
 * fields and reopens dialog 2.
 */
package com.nordeto.taramusicalbum;

final class Audio472457TrackInfoCallback implements TrackInfoListener {
	final Audio472457 audio;
	final AudioItem item;

	Audio472457TrackInfoCallback(Audio472457 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		audio.removeDialog(3);
		audio.resetDetails();
		audio.infoTitle = item.title;
		// A null info still opens dialog 2, with artist, album and genre blank.
		if (info != null) {
			audio.infoArtist = info.artist;
			audio.infoAlbum = info.album;
			audio.infoGenre = info.genre;
		} else {
			audio.infoArtist = "";
			audio.infoAlbum = "";
			audio.infoGenre = "";
		}
		audio.infoComment = "";
		audio.infoFileName = item.location;
		audio.refreshInfo();
		audio.showingTrackInfo = true;
		audio.refreshTracks();
		audio.showDialog(2);
	}
}
