package com.mivorio.dev663676.app797303;

final class Audio316395$16 implements TrackDataLoader.DownloadListener {
   final Audio316395 owner;
   final AudioItem item;

   Audio316395$16(Audio316395 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void onResult(TrackData data) {
      Audio316395.applyTrackResult(this.owner, this.item, data);
   }

   @Override
   public final void onError(String message, int code) {
      // Only codes -3 and -1 store the message; other codes are ignored and leave trackInfoError
      // unchanged.
      if(code == -3 || code == -1) {
         this.owner.trackInfoError = message;
      }

   }
}
