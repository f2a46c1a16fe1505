/*
 * Ties album 472455 to Audio472455_PlaylistManager and holds the metadata fields shown in dialog
 * 2. processFileResult passes statusMessage to readTrackInfo with this album's helpers, and
 * refreshMetadata then builds the dialog text from the metadata fields.
 */
package com.nordeto.taramusicalbum;

import android.content.Intent;

/**
 * The screen of album 472455, with the fields and methods that its helpers (Audio472455ResultCallback,
 * Audio472455TrackInfoCallback, Audio472455ShowDialogRunnable, Audio472455ToastRunnable) use.
 */
public class Audio472455 extends AlbumActivity {
	String statusMessage;
	String metadataTitle;
	String metadataArtist;
	String metadataAlbum;
	String metadataGenre;
	String metadataComment;
	String metadataDescription;
	boolean showingMetadata;

	public Audio472455() {
		super("472455", R.string.audio472455_title, R.array.audio472455_files, R.array.audio472455_titles,
				R.array.audio472455_descriptions, R.array.audio472455_track_types);
	}

	@Override
	String managerPrefix() {
		// The receiver strips this many characters from each action, so it must be the exact
		// prefix the manager puts on its broadcasts.
		return Audio472455_PlaylistManager.getPackagePrefix();
	}

	@Override
	Intent loadIntent(String filename) {
		return Audio472455_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	Playlist currentPlaylist() {
		return Audio472455_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist) {
		Audio472455_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	FileRequest.ResultCallback resultCallback(AudioItem item) {
		return new Audio472455ResultCallback(this, item);
	}

	void processFileResult(AudioItem item, FileResult result) {
		readTrackInfo(result, statusMessage, new Audio472455TrackInfoCallback(this, item),
				new Audio472455ShowDialogRunnable(this, item), new Audio472455ToastRunnable(this));
		statusMessage = null;
	}

	/**
	 * Both this and prepareMetadataDialog drop dialog 2 through resetDetails, so the next
	 * showDialog(2) builds it from the details set last.
	 */
	void dismissTrackInfo() {
		resetDetails();
	}

	void prepareMetadataDialog() {
		resetDetails();
	}

	/**
	 * metadataDescription fills the last slot of the track_details text, after the comment.
	 */
	void refreshMetadata() {
		setDetails(metadataTitle, metadataArtist, metadataAlbum, metadataGenre, metadataComment, metadataDescription);
	}
}
