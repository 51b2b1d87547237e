package com.mivorio.dev663676.app797303;

final class Audio316395$18 implements Runnable {
   final AudioItem item;
   final Audio316395 owner;

   Audio316395$18(Audio316395 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(3);
      // Gives the same result as the details callback with null details, but notifyTrackChanged
      // runs before the info fields are set.
      Audio316395.resetTrackState(this.owner);
      Audio316395.notifyTrackChanged(this.owner);
      this.owner.infoTitle = this.item.title;
      this.owner.infoArtist = "";
      this.owner.infoAlbum = "";
      this.owner.infoYear = "";
      this.owner.infoComment = "";
      this.owner.infoDescription = this.item.description;
      Audio316395.updateTrackView(this.owner);
      this.owner.trackInfoRequested = true;
      this.owner.showDialog(2);
   }
}
