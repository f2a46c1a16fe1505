package com.nordeto.taramusicalbum;

final class Audio472457$18 implements Runnable {
	final Audio472457 audio;
	final AudioItem item;

	Audio472457$18(Audio472457 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio472457.access$5300(audio);
		Audio472457.access$5500(audio);
		audio.infoTitle = item.title;
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoGenre = "";
		audio.infoComment = "";
		audio.infoFileName = item.location;
		Audio472457.access$5100(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
