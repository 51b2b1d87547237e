/*
 * Sizes an ImageView so that its drawable keeps its intrinsic aspect ratio. The constructor reads
 * a fit bit set, an optional ancestor id and two ratios from XML attributes once. onMeasure takes
 * the space offered by the measure specs minus padding, can cap it at a fraction of that
 * ancestor's size, then scales the drawable's intrinsic size into it and hands EXACTLY specs to
 * ImageView. With no drawable, no usable intrinsic size or no fit bit set, measuring falls back to
 * plain ImageView behaviour.
 */
package com.mivorio.dev663676.app797303;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    private final boolean fitWidth;
    private final boolean fitHeight;
    private final int relativeToId;
    private final double widthRatio, heightRatio;

    public AspectRatioImageView(final Context context, final AttributeSet attribs) {
        this(context, attribs, 0);
    }

    public AspectRatioImageView(final Context context, final AttributeSet attribs, final int defStyle) {
        super(context, attribs, defStyle);

        /* Certain styles can be applied. */
        final TypedArray arr = context.obtainStyledAttributes(attribs, R.styleable.AspectRatioImageView, defStyle, 0);

        // fit is a bit set: bit 1 fits width and bit 2 fits height, so a value of 3 fits
        // both.
        this.fitWidth = (arr.getInt(R.styleable.AspectRatioImageView_fit, 0) & 1) == 1;
        this.fitHeight = (arr.getInt(R.styleable.AspectRatioImageView_fit, 0) & 2) == 2;
        // With no relativeTo attribute the id stays View.NO_ID, which turns off the ancestor cap
        // in onMeasure.
        this.relativeToId = arr.getResourceId(R.styleable.AspectRatioImageView_relativeTo, View.NO_ID);
        // Both ratios default to 1.0, and the ancestor cap is only applied when at least one of
        // them differs from 1.0.
        this.widthRatio = arr.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        this.heightRatio = arr.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        // Recycling returns the TypedArray for reuse, so every value must be read into the final
        // fields before this point.
        arr.recycle();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        final int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
        final int paddingH = getPaddingLeft() + getPaddingRight();
        final int paddingV = getPaddingTop() + getPaddingBottom();
        // Start from the content box, which is the offered size minus padding.
        double w = widthSpecSize - paddingH;
        double h = heightSpecSize - paddingV;

        // if we have a reference id, then adjust the space to conform to the reference size
        if ((relativeToId != View.NO_ID) && ((widthRatio != 1.0) || (heightRatio != 1.0))) {
            // locate the parent
            ViewParent parent = getParent();
            // Walks up the ancestors until one has the reference id. The loop ends without a cap
            // once the chain reaches a parent that is not a View.
            while (parent instanceof View) {
                // is the parent the view we are relative to?
                if (((View) parent).getId() == relativeToId) {
                    // get the width and height
                    final ViewGroup.LayoutParams params = ((View) parent).getLayoutParams();
                    if (params != null) {
                        double parentW;
                        double parentH;
                        double maxW;
                        double maxH;
                        // initialise the maximum with the parent's layout dimensions or measured dimensions
                        if (params.width > 0) {
                            parentW = params.width;
                        } else {
                            parentW = ((View) parent).getMeasuredWidth();
                        }
                        // Example: a 400 px wide parent, widthRatio 0.5 and 20 px of horizontal
                        // padding give maxW 180, so an offered content width of 380 shrinks to
                        // 180. The cap only ever shrinks the size, and a non-positive cap is
                        // ignored.
                        maxW = (parentW * widthRatio) - paddingH;
                        if (params.height > 0) {
                            parentH = params.height;
                        } else {
                            parentH = ((View) parent).getMeasuredHeight();
                        }
                        maxH = (parentH * heightRatio) - paddingV;
                        // reduce the target accordingly
                        if ((maxW > 0) && (w > maxW)) {
                            w = maxW;
                        }
                        if ((maxH > 0) && (h > maxH)) {
                            h = maxH;
                        }
                    }
                    // Only the nearest matching ancestor counts.
                    break;
                }
                parent = parent.getParent();
            }
        }

        final Drawable image = getDrawable();
        if (image == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            // fit policy on both width and height
            if (fitWidth && fitHeight) {
                final double w_orig = image.getIntrinsicWidth();
                final double h_orig = image.getIntrinsicHeight();
                // Drawables without an intrinsic size report -1, so a non-positive value on either
                // side falls back to the default measurement.
                if ((w_orig <= 0) || (h_orig <= 0)) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                } else {
                    // The smaller scale factor makes the image fit inside both limits. Example: a
                    // 200x100 drawable in 300x300 gives factors 1.5 and 3, so 1.5 is used and the
                    // result is 300x150. Adding .5 before the cast rounds to the nearest pixel,
                    // and padding is added back afterwards.
                    final double ratio = Math.min(Math.abs(w / w_orig), Math.abs(h / h_orig));
                    final int newW = (int) (w_orig * ratio + .5);
                    final int newH = (int) (h_orig * ratio + .5);
                    super.onMeasure(MeasureSpec.makeMeasureSpec(newW + paddingH, MeasureSpec.EXACTLY),
                                    MeasureSpec.makeMeasureSpec(newH + paddingV, MeasureSpec.EXACTLY));
                }
            }
            // fit policy on just one dimension
            // 1. width is fixed, and height maintains aspect ratio relative to width
            else if (fitWidth) {
                final double w_orig = image.getIntrinsicWidth();
                final double h_orig = image.getIntrinsicHeight();
                if (w_orig <= 0) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                } else {
                    // The height follows the offered width. With width 300 and a 200x100 drawable,
                    // (int)(300*100/200+.5) = 150, so the height spec becomes EXACTLY 150 plus
                    // vertical padding. The width spec is passed through unchanged.
                    final int newH = (int) (w * h_orig / w_orig + .5);
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(newH + paddingV, MeasureSpec.EXACTLY));
                }
            }
            // 2. height is fixed, and width maintains aspect ratio relative to height
            else if (fitHeight) {
                final double w_orig = image.getIntrinsicWidth();
                final double h_orig = image.getIntrinsicHeight();
                if (h_orig <= 0) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                } else {
                    // Mirror of the width case: the offered height sets the width, and the height
                    // spec is passed through unchanged.
                    final int newW = (int) (h * w_orig / h_orig + .5);
                    super.onMeasure(MeasureSpec.makeMeasureSpec(newW + paddingH, MeasureSpec.EXACTLY), heightMeasureSpec);
                }
            }
            // fit policy on neither dimension
            else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
    }
}
