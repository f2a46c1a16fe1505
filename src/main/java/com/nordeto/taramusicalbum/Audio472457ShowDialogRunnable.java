/*
 * Runs on the UI thread when a file result has no file: it closes dialog 3, drops dialog 2, and
 * reopens it with only the track's title and location.
 */
package com.nordeto.taramusicalbum;

final class Audio472457ShowDialogRunnable implements Runnable {
	final Audio472457 audio;
	final AudioItem item;

	Audio472457ShowDialogRunnable(Audio472457 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.resetDetails();
		audio.refreshTracks();
		audio.infoTitle = item.title;
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoGenre = "";
		audio.infoComment = "";
		audio.infoFileName = item.location;
		audio.refreshInfo();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
