/*
 * Reads single theme attributes. Colours come through obtainStyledAttributes, with a fallback when
 * the theme lacks the attribute; resource ids come through resolveAttribute. resolveTheme wraps a
 * context with a given style so the getters can read that style.
 */
package com.mivorio.dev663676.app797303;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resource ids from a context's theme.
 */
final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource id the theme gives the attribute, 0 when it gives none. */
    static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs false, data holds the value as declared; for a reference that is the
        // referenced resource id.
        return context.getTheme().resolveAttribute(attr, value, false) ? value.data : 0;
    }

    static Context resolveTheme(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    static int getTextColor(Context themed) {
        return getColor(themed, android.R.attr.textColorPrimary, 0);
    }

    static int getInactiveColor(Context themed, int fallbackColor) {
        return getColor(themed, android.R.attr.textColorSecondary, fallbackColor);
    }

    static int getAttrColor(Context context, int attr) {
        return getColor(context, attr, 0);
    }

    private static int getColor(Context context, int attr, int fallbackColor) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        int color = a.getColor(0, fallbackColor);
        // The TypedArray is recycled once its colour has been read.
        a.recycle();
        return color;
    }
}
