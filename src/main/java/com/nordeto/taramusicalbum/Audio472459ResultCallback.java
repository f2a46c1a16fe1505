/*
 * Forwards a FileRequest result to Audio472459.handleFileResult with the activity and item
 * captured at construction. Errors with code -1 or -3 only store the message in statusMessage; all
 * other codes are ignored.
 */
package com.nordeto.taramusicalbum;

final class Audio472459ResultCallback implements FileRequest.ResultCallback {
   final Audio472459 activity;
   final AudioItem item;

   Audio472459ResultCallback(Audio472459 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onResult(FileResult result) {
      Audio472459.handleFileResult(this.activity, this.item, result);
   }

   @Override
   public final void onError(String message, int code) {
      switch(code) {
      case -3:
      case -1:
         this.activity.statusMessage = message;
         return;
      case -2:
      default:
      }
   }
}
