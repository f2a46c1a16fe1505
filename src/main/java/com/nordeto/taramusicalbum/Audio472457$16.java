package com.nordeto.taramusicalbum;

final class Audio472457$16 implements FileRequest.ResultCallback {
	final Audio472457 audio;
	final AudioItem item;

	Audio472457$16(Audio472457 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(FileResult result) {
		Audio472457.access$3300(this.audio, this.item, result);
	}

	@Override
	public final void onError(String fileName, int httpResult) {
		// Only result codes -3 and -1 remember the file name
		if ((httpResult != -3) && (httpResult != -1))
			return;
		audio.lastFailedFileName = fileName;
	}
}
