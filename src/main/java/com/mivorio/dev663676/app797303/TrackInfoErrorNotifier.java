/*
 * Removes the owner's dialog 3, then shows a long toast telling the user that the track info could
 * not be obtained.
 */
package com.mivorio.dev663676.app797303;

import android.widget.Toast;

final class TrackInfoErrorNotifier implements Runnable
{
    final Audio316399 owner;

    TrackInfoErrorNotifier(Audio316399 paramOwner)
    {
        owner = paramOwner;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
