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
	public final void onError(String extra, int result) {
		// Only codes -3 and -1 store the extra text as the status message. All other codes are
		// ignored.
		switch (result) {
		case -3:
			// fall through ...
		case -1:
			audio.statusMessage = extra;
			break;
		default:
			break;
		}			
	}
}
