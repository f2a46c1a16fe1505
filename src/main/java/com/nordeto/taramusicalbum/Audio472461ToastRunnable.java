/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast, using Audio472461
 * as the toast's context.
 */
package com.nordeto.taramusicalbum;

import android.widget.Toast;

final class Audio472461ToastRunnable implements Runnable {
	final Audio472461 audio;

	Audio472461ToastRunnable(Audio472461 audio) {
		this.audio = audio;
	}

	@Override public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
