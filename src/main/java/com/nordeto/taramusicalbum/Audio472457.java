/*
 * Ties album 472457 to Audio472457_PlaylistManager and holds the info fields that its dialog
 * runnable and track-info callback fill before dialog 2 opens. refreshInfo turns those fields into
 * the details that dialog 2 shows.
 */
package com.nordeto.taramusicalbum;

import android.content.Intent;

/**
 * The screen of album 472457, with the fields and methods that its helpers (Audio472457ResultCallback,
 * Audio472457TrackInfoCallback, Audio472457ShowDialogRunnable, Audio472457ToastRunnable) use.
 */
public class Audio472457 extends AlbumActivity {
	String lastErrorMessage;
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoGenre;
	String infoComment;
	String infoFileName;
	boolean showingTrackInfo;

	public Audio472457() {
		// The id names the files Audio472457.playlist and Audio472457.cache; keep the arrays in
		// files, titles, descriptions, track types order, as the expand request sends them that
		// way.
		super("472457", R.string.audio472457_title, R.array.audio472457_files, R.array.audio472457_titles,
				R.array.audio472457_descriptions, R.array.audio472457_track_types);
	}

	@Override
	String managerPrefix() {
		return Audio472457_PlaylistManager.getActionPrefix();
	}

	@Override
	Intent loadIntent(String filename) {
		return Audio472457_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	Playlist currentPlaylist() {
		return Audio472457_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist) {
		Audio472457_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	FileRequest.ResultCallback resultCallback(AudioItem item) {
		return new Audio472457ResultCallback(this, item);
	}

	void processFileResult(AudioItem item, FileResult result) {
		readTrackInfo(result, lastErrorMessage, new Audio472457TrackInfoCallback(this, item),
				new Audio472457ShowDialogRunnable(this, item), new Audio472457ToastRunnable(this));
		// Cleared after the call, since readTrackInfo has already used it, so an old message is
		// not reused on the next tap.
		lastErrorMessage = null;
	}

	void refreshInfo() {
		setDetails(infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoFileName);
	}
}
