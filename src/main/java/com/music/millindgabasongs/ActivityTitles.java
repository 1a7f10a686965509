/*
 * Looks up the label the package manager reports for one of the app's activities, picked by its
 * position in the activity_000_classes string array, and falls back to the application's own
 * label. It keeps no state, so callers need only a Context.
 */
package com.music.millindgabasongs;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Titles of the app's activities, as listed in activity_000_classes (names relative to the
 * package).
 */
public final class ActivityTitles {

    private ActivityTitles() {
    }

    /**
     * The label of the activity at index in activity_000_classes; the app's name for -1 or an
     * index whose activity is not found.
     */
    public static String getTitle(Context context, int index) {
        PackageManager packageManager = context.getPackageManager();
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);

        // Negative or too-large indexes skip the lookup and go straight to the app label. With a
        // three-entry array, both -1 and 3 give the app label.
        if (index >= 0 && index < classes.length) {
            try {
                // The array holds names relative to the package, so an entry "Main" is looked up
                // as the package name plus ".Main". Flag 0 asks for no extra metadata.
                return packageManager.getActivityInfo(
                    new ComponentName(context, context.getPackageName() + "." + classes[index]), 0)
                    .loadLabel(packageManager).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // Falls back to the app's name.
            }
        }

        return context.getApplicationInfo().loadLabel(packageManager).toString();
    }
}
