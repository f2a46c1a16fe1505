/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.nordeto.taramusicalbum;

import android.widget.Toast;

final class Audio472455ToastRunnable implements Runnable{
	final Audio472455 audio;

	Audio472455ToastRunnable(Audio472455 audio) {
		super();
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
