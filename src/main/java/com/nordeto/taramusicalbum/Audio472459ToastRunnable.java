/*
 * The failure path for readTrackInfo when the tags can't be read: it removes progress dialog 3 and
 * shows a long toast.
 */
package com.nordeto.taramusicalbum;

import android.widget.Toast;

final class Audio472459ToastRunnable implements Runnable {
   final Audio472459 activity;

   Audio472459ToastRunnable(Audio472459 activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
