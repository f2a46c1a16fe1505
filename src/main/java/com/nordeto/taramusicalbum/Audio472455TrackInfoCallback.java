/*
 * Fills the metadata fields from a track-info result plus the item's title and description, then
 * shows dialog 2; a null result leaves artist, album and genre empty. Unlike
 * Audio472455ShowDialogRunnable, prepareMetadataDialog runs after refreshMetadata here.
 */
package com.nordeto.taramusicalbum;

final class Audio472455TrackInfoCallback implements TrackInfoListener{
	final Audio472455 audio;
	final AudioItem item;

	Audio472455TrackInfoCallback(Audio472455 audio, AudioItem item) {
		super();
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.dismissTrackInfo();
		audio.metadataTitle = item.title;
		if (null != trackInfo) {
			audio.metadataArtist = trackInfo.artist;
			audio.metadataAlbum = trackInfo.album;
			audio.metadataGenre = trackInfo.genre;
		} else {
			audio.metadataArtist = "";
			audio.metadataAlbum = "";
			audio.metadataGenre = "";
		}
		audio.metadataComment = "";
		audio.metadataDescription = item.description;
		audio.refreshMetadata();
		audio.showingMetadata = true;
		audio.prepareMetadataDialog();
		audio.showDialog(2); 
	}
}
