/*
 * Copies the TrackInfo for one AudioItem into Audio472461's track fields, then refreshes the view
 * and opens dialog 2 after closing dialog 3. Title and path always come from the item; a null info
 * leaves artist, album and genre blank.
 */
package com.nordeto.taramusicalbum;

final class Audio472461TrackInfoCallback implements TrackInfoListener {
	final Audio472461 audio;
	final AudioItem item;

	Audio472461TrackInfoCallback(Audio472461 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override public final void onTrackInfo(TrackInfo info) {
		audio.removeDialog(3);
		audio.resetTrackState();
		audio.trackTitle = item.title;
		if (info != null) {
			audio.trackArtist = info.artist;
			audio.trackAlbum = info.album;
			audio.trackGenre = info.genre;
		} else {
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackGenre = "";
		}
		audio.trackComment = "";
		audio.trackPath = item.location;
		audio.updateTrackView();
		audio.trackInfoLoaded = true;
		// Here the pending track is cleared after the view update, unlike the show-dialog
		// runnable, which clears it before filling the fields.
		audio.clearPendingTrack();
		audio.showDialog(2);
	}

}
