/*
 * When track info arrives, it closes dialog 3, ends the request and fills the activity's track
 * fields, taking title and description from the item and artist, album and genre from the info. It
 * then marks the info as loaded, refreshes the track view and shows dialog 2.
 */
package com.nordeto.taramusicalbum;

final class Audio472459TrackInfoCallback implements TrackInfoListener {
   final Audio472459 activity;
   final AudioItem item;

   Audio472459TrackInfoCallback(Audio472459 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.activity.removeDialog(3);
      Audio472459.finishTrackInfoRequest(this.activity);
      this.activity.trackTitle = this.item.title;
      // A null info blanks artist, album and genre instead. That matches
      // Audio472459ShowDialogRunnable, except that here the view is refreshed after the fields are
      // set, not before.
      if(info != null) {
         this.activity.trackArtist = info.artist;
         this.activity.trackAlbum = info.album;
         this.activity.trackGenre = info.genre;
      } else {
         this.activity.trackArtist = "";
         this.activity.trackAlbum = "";
         this.activity.trackGenre = "";
      }

      this.activity.trackComment = "";
      this.activity.trackDescription = this.item.description;
      Audio472459.updateTrackInfo(this.activity);
      this.activity.trackInfoLoaded = true;
      Audio472459.refreshTrackView(this.activity);
      this.activity.showDialog(2);
   }
}
