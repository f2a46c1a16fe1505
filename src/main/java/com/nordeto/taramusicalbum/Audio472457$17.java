package com.nordeto.taramusicalbum;

final class Audio472457$17 implements TrackInfoListener {
	final Audio472457 audio;
	final AudioItem item;

	Audio472457$17(Audio472457 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		audio.removeDialog(3);
		Audio472457.access$5300(audio);
		audio.infoTitle = item.title;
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
		Audio472457.access$5100(audio);
		audio.showingTrackInfo = true;
		Audio472457.access$5500(audio);
		audio.showDialog(2);
	}
}
