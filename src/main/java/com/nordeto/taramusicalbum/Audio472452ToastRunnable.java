/*
 * The failure path when a track's tags can't be read: it closes progress dialog 3 and shows a long
 * toast instead of dialog 2.
 */
package com.nordeto.taramusicalbum;

import android.widget.Toast;

final class Audio472452ToastRunnable
  implements Runnable
{
  final Audio472452 audio;

  Audio472452ToastRunnable(Audio472452 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
