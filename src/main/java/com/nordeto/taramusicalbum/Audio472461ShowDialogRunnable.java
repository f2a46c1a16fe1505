/*
 * Closes dialog 3 and resets Audio472461's track state. It fills in only the AudioItem's title and
 * location, blanks every other field, refreshes the track view and opens dialog 2.
 */
package com.nordeto.taramusicalbum;

final class Audio472461ShowDialogRunnable implements Runnable {
	final Audio472461 audio;
	final AudioItem item;

	Audio472461ShowDialogRunnable(Audio472461 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override public final void run() {
		audio.removeDialog(3);
		audio.resetTrackState();
		audio.clearPendingTrack();
		audio.trackTitle = item.title;
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackGenre = "";
		audio.trackComment = "";
		audio.trackPath = item.location;
		audio.updateTrackView();
		// The loaded flag is set only after the view is updated, just before the dialog opens.
		audio.trackInfoLoaded = true;
		audio.showDialog(2);
	}

}
