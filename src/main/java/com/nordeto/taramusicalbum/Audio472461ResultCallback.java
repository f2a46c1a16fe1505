/*
 * Passes file-request callbacks for one AudioItem back to Audio472461: results go to onFileResult
 * together with the item, and some error messages are stored in pendingMessage.
 */
package com.nordeto.taramusicalbum;

final class Audio472461ResultCallback implements FileRequest.ResultCallback {
	final Audio472461 audio;
	final AudioItem item;

	Audio472461ResultCallback(Audio472461 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override public final void onResult(FileResult result) {
		audio.onFileResult(item, result);
	}

	// Keeps the message only for codes -3 and -1
	@Override public final void onError(String message, int code) {
		// Messages for any other code are dropped, and pendingMessage keeps its previous value.
		switch (code) {
			case -3:
			case -1:
				audio.pendingMessage = message;
				break;
		}
	}

}
