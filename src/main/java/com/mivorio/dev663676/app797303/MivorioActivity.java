package com.mivorio.dev663676.app797303;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: the subclass sets its content view through {@link #setContentView()},
 * the layout's Toolbar {@code toolbar} becomes the action bar, Up goes to a reachable parent screen,
 * and {@link #onToolbarSwatchReady} gets the toolbar colours once the screen is built.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    protected abstract void setContentView();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary),
                toolbarTheme != 0 ? ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, toolbarTheme)) : Color.WHITE);
    }

    /** Called once the content view exists, with the toolbar's background and text colours. */
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
    }

    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int resId) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(resId);
        }
    }

    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean added) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            startActivity(new Intent(this, ParentNavigator.parentClass(this)).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Finds the screen's parent among the classes named by {@link #getParentClassNamesArray()}. */
    public static class ParentNavigator {

        public boolean isReachable(MivorioActivity activity, String themeName) {
            return parentClass(activity) != null;
        }

        static Class<?> parentClass(MivorioActivity activity) {
            for (String name : activity.getParentClassNamesArray()) {
                try {
                    return Class.forName(name);
                } catch (ClassNotFoundException e) {
                    // not in this app: try the next name
                }
            }
            return null;
        }
    }
}
