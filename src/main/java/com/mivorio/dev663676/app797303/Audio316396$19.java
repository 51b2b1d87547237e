package com.mivorio.dev663676.app797303;

import android.widget.Toast;

final class Audio316396$19 implements Runnable {
   final Audio316396 owner;

   Audio316396$19(Audio316396 owner) {
      this.owner = owner;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(3);
      // Duration 1 is Toast.LENGTH_LONG; dialog 3 is closed first.
      Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
   }
}
