/*
 * Runs when readTrackInfo can't read a track's tags: it closes dialog 3 and shows a long failure
 * toast.
 */
package com.nordeto.taramusicalbum;

import android.widget.Toast;

final class Audio472457ToastRunnable implements Runnable {
	final Audio472457 audio;

	Audio472457ToastRunnable(Audio472457 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
