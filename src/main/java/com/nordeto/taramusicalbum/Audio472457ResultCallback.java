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
	public final void onError(String fileName, int httpResult) {
		// Only result codes -3 and -1 remember the file name
		if ((httpResult != -3) && (httpResult != -1))
			return;
		audio.lastFailedFileName = fileName;
	}
}
