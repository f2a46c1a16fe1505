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
    // A duration of 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
  }
}
