package com.mivorio.dev663676.app797303;

import android.content.Context;

/**
 * The app's name, from its manifest label.
 */
final class AppName {

    private AppName() {
    }

    static int getResourceId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The label text; without a label resource (resId <= 0), the label as the package manager gives it. */
    static String getString(Context context, int resId) {
        return resId > 0 ? context.getString(resId) : context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
