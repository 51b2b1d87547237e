// Stand-in for the ad service: this build has no ad SDK, so no ad is loaded and the container stays empty.
package com.mivorio.dev663676.app797303;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Loads a content ad into a screen's ad container; as a stand-in it does nothing.
 */
final class AdLoader {

    private AdLoader() {
    }

    static void load(Activity activity, LinearLayout container) {
    }

    static void reset() {
    }
}
