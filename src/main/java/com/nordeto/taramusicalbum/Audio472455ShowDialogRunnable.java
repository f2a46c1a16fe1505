/*
 * Shows dialog 2 for an item using only its title and description, with artist, album, genre and
 * comment cleared, after removing dialog 3 and dismissing any track info.
 */
package com.nordeto.taramusicalbum;

final class Audio472455ShowDialogRunnable implements Runnable{
	final private Audio472455 audio;
	final private AudioItem item;

	Audio472455ShowDialogRunnable(Audio472455 audio, AudioItem item) {
		super();
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3); 
		audio.dismissTrackInfo();
		audio.prepareMetadataDialog();
		audio.metadataTitle = item.title;
		audio.metadataArtist = "";
		audio.metadataAlbum = "";
		audio.metadataGenre = "";
		audio.metadataComment = "";
		audio.metadataDescription = item.description;
		audio.refreshMetadata();
		audio.showingMetadata = true;
		audio.showDialog(2);
	}
}
