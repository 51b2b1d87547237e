package com.mivorio.dev663676.app797303;

final class Audio316396$16 implements TrackDataLoader.DownloadListener {
   final Audio316396 owner;
   final AudioItem item;

   Audio316396$16(Audio316396 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void onResult(TrackData data) {
      Audio316396.applyTrackResult(owner, item, data);
   }

   @Override
   public final void onError(String message, int code) {
      // Only codes -3 and -1 keep the message; any other code leaves trackInfoError as it was.
      if(code == -3 || code == -1) {
         this.owner.trackInfoError = message;
      }

   }
}
