/*
 * Routes a file request's outcome back to the owning audio object, tagged with the item that the
 * request was made for.
 */
package com.nordeto.taramusicalbum;

final class Audio472452ResultCallback
  implements FileRequest.ResultCallback
{
  final Audio472452 audio;
  final AudioItem item;

  Audio472452ResultCallback(Audio472452 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onResult(FileResult result)
  {
    this.audio.processFileResult(this.item, result);
  }

  @Override
  public final void onError(String resultDescription, int code)
  {
    // Only codes -3 and -1 update lastResultDescription. Any other error code is dropped.
    if ((code != -3) && (code != -1))
      return;
    this.audio.lastResultDescription = resultDescription;
  }
}
