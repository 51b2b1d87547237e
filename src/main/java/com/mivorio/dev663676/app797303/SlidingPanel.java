/*
 * A LinearLayout that reads a slide duration from its XML attributes, loads a fade animation when
 * it is built, and holds a listener that hides the panel once an animation ends. Its nested
 * SavedState stores a visibility value in a Parcel.
 */
package com.mivorio.dev663676.app797303;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
    private int duration = 300;
    private boolean animating = false;
    private Animation fadeAnimation = null;
    /**
     * Visibility becomes GONE only in onAnimationEnd, so the panel stays on screen until the
     * animation finishes. The start and repeat callbacks do nothing.
     */
    Animation.AnimationListener hideListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationEnd(Animation animation)
        {
            setVisibility(LinearLayout.GONE);
        }

        @Override
        public void onAnimationStart(Animation animation)
        {
        }

        @Override
        public void onAnimationRepeat(Animation animation)
        {
        }
    };

    public SlidingPanel(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // The two zeros mean no default style attribute and no default style resource.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        // It falls back to 300 when the attribute is absent.
        duration = a.getInt(R.styleable.SlidingPanel_slideDuration, 300);
        // The TypedArray must be recycled once its values are read, so it cannot be used after
        // this line.
        a.recycle();

        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    static class SavedState extends BaseSavedState
    {
        int visibility;

        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel source) {
                return new SavedState(source);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        private SavedState(Parcel in)
        {
            super(in);

            // Fields are read in the order they are written: superclass state first, then this
            // int.
            visibility = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);

            out.writeInt(visibility);
        }
    }
}
