package com.nordeto.taramusicalbum;

import android.content.Intent;

/**
 * The screen of album 472457, with the fields and methods that its helpers Audio472457$16 to $19 use.
 */
public class Audio472457 extends AlbumActivity {
	String lastFailedFileName;
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoGenre;
	String infoComment;
	String infoFileName;
	boolean showingTrackInfo;

	public Audio472457() {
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
		return new Audio472457$16(this, item);
	}

	static void access$3300(Audio472457 audio, AudioItem item, FileResult result) {
		audio.readTrackInfo(result, audio.lastFailedFileName, new Audio472457$17(audio, item),
				new Audio472457$18(audio, item), new Audio472457$19(audio));
		audio.lastFailedFileName = null;
	}

	static void access$5100(Audio472457 audio) {
		audio.setDetails(audio.infoTitle, audio.infoArtist, audio.infoAlbum, audio.infoGenre, audio.infoComment,
				audio.infoFileName);
	}

	static void access$5300(Audio472457 audio) {
		audio.resetDetails();
	}

	static void access$5500(Audio472457 audio) {
		audio.refreshTracks();
	}
}
