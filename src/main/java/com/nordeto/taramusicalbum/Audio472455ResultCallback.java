package com.nordeto.taramusicalbum;

/**
 * Forwards a file result for one item to its Audio472455.
 */
final class Audio472455ResultCallback implements FileRequest.ResultCallback{					
	final Audio472455 audio;
	final AudioItem item;
	
	Audio472455ResultCallback(Audio472455 audio, AudioItem item) {
		super();
		this.audio = audio;
		this.item = item;
	}

	// implement ResultCallback
	@Override
	public final void onResult(FileResult fileResult) {
		audio.processFileResult(item, fileResult);
	}

	// implement ResultCallback
	@Override
	public final void onError(String message, int code) {
		// Only codes -3 and -1 store the message as the status message. All other codes are
		// ignored.
		switch (code) {
		case -3:
			// fall through ...
		case -1:
			audio.statusMessage = message;
			break;
		default:
			break;
		}			
	}
}
