package com.mivorio.dev663676.app797303;

final class Audio316396$17 implements DetailsCallback {
   final Audio316396 owner;
   final AudioItem item;

   Audio316396$17(Audio316396 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void onDetailsLoaded(TrackDetails details) {
      // Dialog 3 is removed before dialog 2 is shown at the end, so the two are not open at once.
      this.owner.removeDialog(3);
      Audio316396.resetTrackState(this.owner);
      this.owner.infoTitle = this.item.title;
      if(details != null) {
         this.owner.infoArtist = details.artist;
         this.owner.infoAlbum = details.album;
         this.owner.infoYear = details.year;
      } else {
         this.owner.infoArtist = "";
         this.owner.infoAlbum = "";
         this.owner.infoYear = "";
      }

      this.owner.infoComment = "";
      this.owner.infoDescription = this.item.description;
      Audio316396.updateTrackView(this.owner);
      this.owner.trackInfoRequested = true;
      Audio316396.notifyTrackChanged(this.owner);
      this.owner.showDialog(2);
   }
}
