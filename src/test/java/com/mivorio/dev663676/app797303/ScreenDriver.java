package com.mivorio.dev663676.app797303;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Runs the screens as the system would under Robolectric: a live AudioService answers their binding,
 * every service a screen starts gets the intent (an IntentService on its own worker thread, waited
 * for), and rows are tapped and long-pressed through their views.
 */
class ScreenDriver {
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audioService;
    private int startId;

    ScreenDriver() {
        // every track the player opens lasts three seconds
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        Intent start = new Intent("com.mivorio.dev663676.app797303.audio.action.START", null, app, AudioService.class);
        audioService = Robolectric.buildService(AudioService.class, start).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audioService.onBind(start));
    }

    /** Hands each service start the app made to its service, until none is left. */
    void relay() throws Exception {
        idle(0);
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle(0)) {
            deliver(intent);
        }
    }

    /** Hands the intent to the service it names; an IntentService's work is waited for. */
    void deliver(Intent intent) throws Exception {
        Class<?> type = Class.forName(intent.getComponent().getClassName());
        if (AudioService.class.isAssignableFrom(type)) {
            audioService.onStartCommand(intent, 0, ++startId);
            return;
        }
        @SuppressWarnings("unchecked")
        Service service = Robolectric.buildService((Class<? extends Service>) type, intent).create().startCommand(0, ++startId).get();
        long end = System.currentTimeMillis() + 10000;
        while (!shadowOf(service).isStoppedBySelf()) {
            if (System.currentTimeMillis() > end) {
                fail(type.getSimpleName() + " did not finish " + intent);
            }
            Thread.sleep(10);
        }
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Relays the services the screen starts until the condition holds. */
    void await(java.util.function.BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        for (relay(); !done.getAsBoolean(); relay()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(10);
        }
    }

    static View row(RecyclerView recycler, int position) {
        idle(0);
        RecyclerView.ViewHolder holder = recycler.findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position, holder);
        return holder.itemView;
    }

    /** Long-presses the row and picks the context-menu entry of the group, as the user does. */
    static boolean longPress(android.app.Activity activity, RecyclerView recycler, int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(recycler, position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                return activity.onContextItemSelected(item);
            }
        }
        return false;
    }
}
