/*
 * Closes dialog 3, ends the pending track-info request and refreshes the track view. It then fills
 * the activity's track fields from the item alone, leaving artist, album, genre and comment blank.
 * Finally it marks the info as loaded and shows dialog 2.
 */
package com.nordeto.taramusicalbum;

final class Audio472459ShowDialogRunnable implements Runnable {
   final Audio472459 activity;
   final AudioItem item;

   Audio472459ShowDialogRunnable(Audio472459 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      Audio472459.finishTrackInfoRequest(this.activity);
      Audio472459.refreshTrackView(this.activity);
      this.activity.trackTitle = this.item.title;
      this.activity.trackArtist = "";
      this.activity.trackAlbum = "";
      this.activity.trackGenre = "";
      this.activity.trackComment = "";
      this.activity.trackDescription = this.item.description;
      Audio472459.updateTrackInfo(this.activity);
      this.activity.trackInfoLoaded = true;
      this.activity.showDialog(2);
   }
}
