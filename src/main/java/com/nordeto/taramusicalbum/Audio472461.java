/*
 * Ties album 472461 to the last playlist of Audio472461_PlaylistManager and holds the track fields
 * shown in dialog 2. onFileResult starts the tag read with this album's helpers, and the small
 * methods below wrap the base screen's dialog and list calls for them.
 */
package com.nordeto.taramusicalbum;

import android.content.Intent;

/**
 * The screen of album 472461, with the fields and methods that its helpers (Audio472461ResultCallback,
 * Audio472461TrackInfoCallback, Audio472461ShowDialogRunnable, Audio472461ToastRunnable) use.
 */
public class Audio472461 extends AlbumActivity {
	String pendingMessage;
	String trackTitle;
	String trackArtist;
	String trackAlbum;
	String trackGenre;
	String trackComment;
	String trackPath;
	boolean trackInfoLoaded;

	public Audio472461() {
		super("472461", R.string.audio472461_title, R.array.audio472461_files, R.array.audio472461_titles,
				R.array.audio472461_descriptions, R.array.audio472461_track_types);
	}

	@Override String managerPrefix() {
		return Audio472461_PlaylistManager.getActionPrefix();
	}

	@Override Intent loadIntent(String filename) {
		return Audio472461_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override Playlist currentPlaylist() {
		// The base receiver reads this after a load or expand broadcast to rebuild the list.
		return Audio472461_PlaylistManager.getLastPlaylist();
	}

	@Override void setCurrentPlaylist(Playlist playlist) {
		Audio472461_PlaylistManager.setLastPlaylist(playlist);
	}

	@Override FileRequest.ResultCallback resultCallback(AudioItem item) {
		return new Audio472461ResultCallback(this, item);
	}

	void onFileResult(AudioItem item, FileResult result) {
		readTrackInfo(result, pendingMessage, new Audio472461TrackInfoCallback(this, item), new Audio472461ShowDialogRunnable(this, item),
				new Audio472461ToastRunnable(this));
		// Cleared after the call, so a message kept by onError serves only one result.
		pendingMessage = null;
	}

	void resetTrackState() {
		resetDetails();
	}

	void updateTrackView() {
		setDetails(trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackPath);
	}

	/**
	 * This only redraws the track list through refreshTracks; no field is cleared here.
	 */
	void clearPendingTrack() {
		refreshTracks();
	}
}
