/*
 * The failure path for readTrackInfo when a track's tags can't be read: it closes progress dialog
 * 3 and shows a long toast.
 */
package com.nordeto.taramusicalbum;

import android.widget.Toast;

final class Audio471013ToastRunnable
  implements Runnable
{
  final Audio471013 audio;

  Audio471013ToastRunnable(Audio471013 audio)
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
