/*
 * Ties album 472459 to the last playlist of Audio472459_PlaylistManager and holds the track fields
 * shown in dialog 2. Its helpers work through static methods here that take the screen as an
 * argument, to start the tag read, drop and rebuild dialog 2's text, and redraw the list.
 */
package com.nordeto.taramusicalbum;

import android.content.Intent;

/**
 * The screen of album 472459, with the fields and methods that its helpers (Audio472459ResultCallback,
 * Audio472459TrackInfoCallback, Audio472459ShowDialogRunnable, Audio472459ToastRunnable) use.
 */
public class Audio472459 extends AlbumActivity {
   String statusMessage;
   String trackTitle;
   String trackArtist;
   String trackAlbum;
   String trackGenre;
   String trackComment;
   String trackDescription;
   boolean trackInfoLoaded;

   public Audio472459() {
      super("472459", R.string.audio472459_title, R.array.audio472459_files, R.array.audio472459_titles,
            R.array.audio472459_descriptions, R.array.audio472459_track_types);
   }

   @Override
   String managerPrefix() {
      return Audio472459_PlaylistManager.getActionPrefix();
   }

   @Override
   Intent loadIntent(String filename) {
      return Audio472459_PlaylistManager.createLoadIntent(this, filename);
   }

   @Override
   Playlist currentPlaylist() {
      // The base receiver reads this after a load or expand broadcast to fill the track list.
      return Audio472459_PlaylistManager.getLastPlaylist();
   }

   @Override
   void setCurrentPlaylist(Playlist playlist) {
      Audio472459_PlaylistManager.setLastPlaylist(playlist);
   }

   @Override
   FileRequest.ResultCallback resultCallback(AudioItem item) {
      return new Audio472459ResultCallback(this, item);
   }

   static void handleFileResult(Audio472459 activity, AudioItem item, FileResult result) {
      activity.readTrackInfo(result, activity.statusMessage, new Audio472459TrackInfoCallback(activity, item),
            new Audio472459ShowDialogRunnable(activity, item), new Audio472459ToastRunnable(activity));
      // Cleared after readTrackInfo has used it, so a message kept by onError serves one result
      // only.
      activity.statusMessage = null;
   }

   /**
    * Drops dialog 2, so the next showDialog(2) builds it from the details set last.
    */
   static void finishTrackInfoRequest(Audio472459 activity) {
      activity.resetDetails();
   }

   static void updateTrackInfo(Audio472459 activity) {
      // trackDescription, the item's description, fills the last slot of the details text.
      activity.setDetails(activity.trackTitle, activity.trackArtist, activity.trackAlbum, activity.trackGenre,
            activity.trackComment, activity.trackDescription);
   }

   static void refreshTrackView(Audio472459 activity) {
      activity.refreshTracks();
   }
}
