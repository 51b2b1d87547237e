/*
 * Checks the app's custom views and setup under Robolectric, without a device. The image-view
 * tests build views from attribute sets and measure them with explicit specs against a 200x100
 * drawable, a 2:1 ratio. Each expected size follows from that ratio. The recycler test attaches a
 * view to the activity's window and then replaces it. The last two tests check Glide's decode
 * format and the declared soundboard receiver.
 */
package com.mivorio.dev663676.app797303;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    /**
     * JUnit makes a new instance for each test method, so each test gets its own freshly set-up
     * activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Passing null for relativeTo leaves out both the ancestor and the ratio attributes, so there
     * is no cap.
     */
    private AspectRatioImageView imageView(String fit, String relativeTo, String widthRatio) {
        Robolectric.AttributeSetBuilder attributes = Robolectric.buildAttributeSet().addAttribute(R.attr.fit, fit);
        if (relativeTo != null) {
            attributes.addAttribute(R.attr.relativeTo, relativeTo).addAttribute(R.attr.widthRatio, widthRatio);
        }
        AttributeSet set = attributes.build();
        AspectRatioImageView view = new AspectRatioImageView(activity, set);
        // The drawable's intrinsic 200x100 size gives the 2:1 ratio that every expected
        // measurement is derived from.
        GradientDrawable image = new GradientDrawable();
        image.setSize(200, 100);
        view.setImageDrawable(image);
        return view;
    }

    private static int exactly(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    }

    private static String size(View view) {
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    @Test
    public void aspectRatioImageViewFollowsTheImage() {
        // Width fixed at 300 with height unspecified gives 300 / 2 = 150. Height fixed at 300
        // gives 600. With both fixed at 400, the result fits inside as 400x200.
        AspectRatioImageView width = imageView("width", null, null);
        width.measure(exactly(300), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals("300x150", size(width));

        AspectRatioImageView height = imageView("height", null, null);
        height.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), exactly(300));
        assertEquals("600x300", size(height));

        AspectRatioImageView both = imageView("width|height", null, null);
        both.measure(exactly(400), exactly(400));
        assertEquals("400x200", size(both));
    }

    @Test
    public void aspectRatioImageViewIsCappedByItsAncestor() {
        FrameLayout ancestor = new FrameLayout(activity);
        // This id is what "@android:id/content" resolves to, so this frame is the ancestor the
        // view looks up.
        ancestor.setId(android.R.id.content);
        // The ancestor is never measured or laid out, so this is the only place its 1000 px size
        // is set.
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(1000, 1000));
        FrameLayout inner = new FrameLayout(activity);
        ancestor.addView(inner);
        AspectRatioImageView view = imageView("width", "@android:id/content", "0.5");
        inner.addView(view);

        view.measure(exactly(800), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // half the ancestor's 1000 px caps the width the height is derived from
        assertEquals("800x250", size(view));

        // in a window, with no ancestor of that id, nothing is capped
        AspectRatioImageView unmatched = imageView("width", "@android:id/button1", "0.5");
        activity.setContentView(unmatched);
        unmatched.measure(exactly(800), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals("800x400", size(unmatched));
    }

    @Test
    public void detachingRecyclerViewLetsGoOfItsAdapter() {
        // Each of the three items is a plain TextView. The adapter exists only so the recycler has
        // something to hold and then drop.
        DetachingRecyclerView recycler = new DetachingRecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 3;
            }
        });
        activity.setContentView(recycler);
        assertNotNull(recycler.getAdapter());

        // Replacing the content view detaches the recycler from the window, which is what clears
        // its adapter.
        activity.setContentView(new FrameLayout(activity));
        assertNull(recycler.getAdapter());
    }

    @Test
    public void glideDecodesInArgb8888() throws Exception {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // The format is read from Glide's private field by reflection, so this depends on that
        // field name in the Glide version in use.
        Field decodeFormat = Glide.class.getDeclaredField("decodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.get(glide));
    }

    @Test
    public void soundboardIntentReceiverIsDeclaredAndDoesNothing() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // getReceiverInfo throws if the manifest does not declare the receiver, so this line fails
        // when the declaration is missing.
        assertNotNull(app.getPackageManager().getReceiverInfo(new android.content.ComponentName(app, SoundboardIntentReceiver.class), 0));
        new SoundboardIntentReceiver().onReceive(app, new android.content.Intent("any"));
        // An arbitrary action is enough: the receiver must start no service whatever intent it
        // gets.
        assertNull(org.robolectric.Shadows.shadowOf(app).getNextStartedService());
    }
}
