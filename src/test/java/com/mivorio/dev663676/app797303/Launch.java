/*
 * Looks up every MAIN/LAUNCHER activity of the app's own package, starts each one with Robolectric
 * and relays the services it started through ScreenDriver. The decor view is then measured and
 * laid out at a fixed 480 by 800 pixels, walked for its visible texts and drawn into a bitmap.
 * NATIVE graphics mode makes draw produce real pixels rather than an empty image.
 */
package com.mivorio.dev663676.app797303;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): opens each launcher activity as the launcher does, prints the texts on its
 * screen and writes a picture of it to target/launch/&lt;Activity&gt;.png.
 * Run with: mvn -B test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void openLauncherActivities() throws Exception {
        // Built first so the AudioService binding is answered before any activity asks for it.
        ScreenDriver driver = new ScreenDriver();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(driver.app.getPackageName());
        for (ResolveInfo info : driver.app.getPackageManager().queryIntentActivities(launcher, 0)) {
            // asSubclass throws ClassCastException if a resolved class is not an Activity.
            Class<? extends Activity> type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
            // setClassName aims the launcher intent at this activity; setup() drives its lifecycle
            // until it is visible.
            Activity activity = Robolectric.buildActivity(type, new Intent(launcher).setClassName(driver.app, info.activityInfo.name)).setup().get();
            // Delivers the service starts the activity made during setup, so the screen reflects
            // their results.
            driver.relay();
            View screen = activity.getWindow().getDecorView();
            // EXACTLY specs fix the size at 480 by 800, so layout and picture do not depend on the
            // emulated display.
            screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            screen.layout(0, 0, 480, 800);
            StringBuilder texts = new StringBuilder(type.getSimpleName() + ":");
            collectTexts(screen, texts);
            System.out.println(texts);
            Bitmap picture = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(picture));
            // The path is relative to the working directory and named after the activity's simple
            // class name.
            File file = new File("target/launch/" + type.getSimpleName() + ".png");
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so the quality value 100 has no effect.
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("  picture: " + file.getAbsolutePath());
        }
    }

    /**
     * Depth-first walk: a view that is INVISIBLE or GONE is skipped together with its whole
     * subtree, and empty texts are left out.
     */
    private static void collectTexts(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append("\n  ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
