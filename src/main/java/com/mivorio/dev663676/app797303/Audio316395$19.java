package com.mivorio.dev663676.app797303;

import android.widget.Toast;

final class Audio316395$19 implements Runnable {
   final Audio316395 owner;

   Audio316395$19(Audio316395 owner) {
      this.owner = owner;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(3);
      // Duration 1 is Toast.LENGTH_LONG; dialog 3 is closed first.
      Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
   }
}
