/*
 * Returns STREAM as the player mode, whatever context it is given.
 */
package com.mivorio.dev663676.app797303;

import android.content.Context;

/** The user's playback settings. */
final class PodcastPreferences {

    static PlayerMode getPlayerMode(Context context) {
        return PlayerMode.STREAM;
    }
}
