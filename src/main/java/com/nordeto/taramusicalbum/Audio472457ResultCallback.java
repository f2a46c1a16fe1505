/*
 * Forwards a tapped track's file result, with its item, to Audio472457.processFileResult, and
 * keeps an error message there for it to show.
 */
package com.nordeto.taramusicalbum;

final class Audio472457ResultCallback implements FileRequest.ResultCallback {
	final Audio472457 audio;
	final AudioItem item;

	Audio472457ResultCallback(Audio472457 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(FileResult result) {
		this.audio.processFileResult(this.item, result);
	}

	@Override
	public final void onError(String message, int code) {
		// Only result codes -3 and -1 remember the message
		if ((code != -3) && (code != -1))
			return;
		// This replaces any earlier message until processFileResult clears it.
		audio.lastErrorMessage = message;
	}
}
