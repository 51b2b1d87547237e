package com.mivorio.dev663676.app797303;

final class Audio316396$18 implements Runnable {
   final AudioItem item;
   final Audio316396 owner;

   Audio316396$18(Audio316396 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(3);
      // Matches the details callback with null details, except that notifyTrackChanged runs before
      // the info fields are filled in.
      Audio316396.resetTrackState(this.owner);
      Audio316396.notifyTrackChanged(this.owner);
      this.owner.infoTitle = this.item.title;
      this.owner.infoArtist = "";
      this.owner.infoAlbum = "";
      this.owner.infoYear = "";
      this.owner.infoComment = "";
      this.owner.infoDescription = this.item.description;
      Audio316396.updateTrackView(this.owner);
      this.owner.trackInfoRequested = true;
      this.owner.showDialog(2);
   }
}
