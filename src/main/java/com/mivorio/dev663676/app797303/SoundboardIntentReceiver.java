/*
 * Receives broadcasts but does nothing with them, so any delivered intent has no effect.
 */
package com.mivorio.dev663676.app797303;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SoundboardIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
    }
}
