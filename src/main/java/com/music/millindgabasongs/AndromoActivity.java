/*
 * Base screen that sets up the shared toolbar and the up button for every subclass. onCreate first
 * calls the subclass's setContentView, then installs the layout's toolbar as the support action
 * bar. It also posts the theme's primary colour to onToolbarSwatchReady on the main thread's
 * queue. Subclasses answer the abstract questions: the parent list, whether the toolbar is on, and
 * the analytics labels. ParentChecker checks getParentClassNamesArray against the package manager
 * to decide whether up navigation has anywhere to go.
 */
package com.music.millindgabasongs;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * The app's base screen. onCreate lets the subclass set its layout, then makes the layout's
 * Toolbar the action bar and hands the toolbar's colour to onToolbarSwatchReady.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before findViewById, because the toolbar view only exists once the subclass's
        // layout is set.
        setContentView();

        // A layout with no view of id toolbar makes findViewById answer null, so the screen gets
        // no action bar from here.
        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);

            if (toolbar != null) {
                setSupportActionBar(toolbar);

                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    // The up arrow shows only when the subclass reports a reachable parent.
                    actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
                }

                // The swatch is handed over once the subclass's onCreate has finished, so the
                // views it colours (such as an inflated control bar) exist by then.
                final int toolbarColor = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);

                // The Handler binds to the main looper because onCreate runs there. The Runnable
                // therefore runs on a later pass of the loop, after every onCreate in the chain
                // has returned.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        onToolbarSwatchReady(toolbarColor, -1);
                    }
                });
            }
        }
    }

    /**
     * Sets the layout of the screen; called from onCreate.
     */
    protected abstract void setContentView();

    public void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * primaryPalette is the toolbar's colour, titlePalette the colour of its title; -1 means none.
     */
    protected void onToolbarSwatchReady(int primaryPalette, int titlePalette) {
    }

    /**
     * Hook for ads that load after the screen is up. The base screen has none of its own.
     */
    public void onDelayedAdLoad() {
    }

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * Finishes the subclass's options menu. hideMenu true keeps the whole menu from showing.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hideMenu) {
        // When hideMenu is true, the super call is skipped and false is returned, so no menu is
        // displayed. The inflater is not used here.
        return !hideMenu && super.onCreateOptionsMenu(menu);
    }

    /**
     * Decides whether there is a parent screen to go up to.
     */
    public static class ParentChecker {

        /**
         * True when one of the activity's parent class names, other than the activity itself,
         * is an activity of this app. Names are relative to the package. navigationStyle names
         * the app's navigation style; the parent list alone decides.
         */
        public boolean isReachable(Activity activity, String navigationStyle) {
            // Activities outside this hierarchy have no parent list, so they never count as
            // reachable.
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }

            String[] parentNames = ((AndromoActivity)activity).getParentClassNamesArray();

            // A subclass returning null declares no parents at all.
            if (parentNames == null) {
                return false;
            }

            String packagePrefix = activity.getPackageName() + ".";

            for (String parentName : parentNames) {
                String className = packagePrefix + parentName;

                // A screen that lists itself as a parent is skipped, so a self-reference alone
                // cannot turn on the up arrow.
                if (className.equals(activity.getClass().getName())) {
                    continue;
                }

                try {
                    // A successful lookup shows the class is declared as an activity of this app.
                    // The first such name ends the search.
                    activity.getPackageManager().getActivityInfo(
                        new ComponentName(activity, className), 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    // Not an activity of this app.
                }
            }

            // Reached for an empty array, or when every listed name failed the lookup or was the
            // activity itself.
            return false;
        }
    }
}
