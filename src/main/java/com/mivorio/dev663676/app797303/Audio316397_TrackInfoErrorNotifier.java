/*
 * Runs as a Runnable that removes the activity's dialog 3 and shows the unable_to_get_track_info
 * string as a long toast.
 */
package com.mivorio.dev663676.app797303;

import android.widget.Toast;

final class Audio316397_TrackInfoErrorNotifier implements Runnable {

	final Audio316397 aActivity;

	Audio316397_TrackInfoErrorNotifier(final Audio316397 aActivity) {
		super();
		this.aActivity = aActivity;
	}

	@Override
	public final void run() {
		aActivity.removeDialog(3);
		Toast.makeText(aActivity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
