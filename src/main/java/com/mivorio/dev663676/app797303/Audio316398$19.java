package com.mivorio.dev663676.app797303;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying track info was unavailable.
 */
final class Audio316398$19 implements Runnable {
	final Audio316398 outer;

	Audio316398$19(Audio316398 paramAudio316398) {
		this.outer = paramAudio316398;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
