/*
 * Records local broadcasts whose action is one of the given ones and lets a test poll for them.
 * The constructor registers the receiver with LocalBroadcastManager, and onReceive appends each
 * intent to received in arrival order. await drains the main looper, searches with first, and
 * sleeps between tries until a match appears or the deadline passes.
 */
package com.mivorio.dev663676.app797303;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

/** Collects the local broadcasts of the given actions, and waits for them on the main looper. */
class Broadcasts extends BroadcastReceiver {
    /**
     * Tests read, clear and remove entries of this list directly; a match found once stays until
     * it is removed.
     */
    final List<Intent> received = new ArrayList<>();

    Broadcasts(Context context, String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // A filter only matches an intent whose every category it lists, so this lets intents
        // carrying the default category through as well.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    void idle() {
        // LocalBroadcastManager hands broadcasts over through the main looper, so nothing reaches
        // onReceive until queued main-thread work is run here.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the earliest matching intent, or null when none arrived yet.
     */
    Intent first(String action) {
        for (Intent intent : received) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    Intent await(String action) throws InterruptedException {
        // Ten-second deadline, polled every 20 ms.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            idle();
            Intent intent = first(action);
            if (intent != null) {
                return intent;
            }
            Thread.sleep(20);
        }
        // fail throws AssertionError, so the return below only satisfies the compiler.
        fail("no broadcast " + action + " in " + received);
        return null;
    }
}
