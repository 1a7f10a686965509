/*
 * Resolves theme attributes to colours and resource ids through a context's theme, and mixes the
 * theme's secondary text alpha into a given colour. Each TypedArray is recycled right after its
 * value is read. createThemedContext wraps a context so later lookups resolve against another
 * theme.
 */
package com.music.millindgabasongs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours and resources from a context's theme.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The colour the theme gives attr, or 0 when the theme has none.
     */
    public static int getAttrColor(Context context, int attr) {
        // The attribute array has one element, so index 0 is attr's value.
        TypedArray typedArray = context.obtainStyledAttributes(new int[] { attr });
        int color = typedArray.getColor(0, 0);
        typedArray.recycle();
        return color;
    }

    /**
     * The resource id the theme gives attr, or 0 when the theme has none.
     */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references to the final resource. A literal colour or size has
        // resourceId 0.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * The theme's primary text colour.
     */
    public static int getTextColor(Context context) {
        return getAttrColor(context, android.R.attr.textColorPrimary);
    }

    /**
     * The colour as the theme shows secondary text: its RGB with the theme's secondary text
     * alpha applied. Without a secondary text colour in the theme, the colour itself.
     */
    public static int getSecondaryTextColor(Context context, int color) {
        TypedArray typedArray = context.obtainStyledAttributes(
            new int[] { android.R.attr.textColorSecondary });
        // hasValue is read before recycle, because a TypedArray must not be used after it is
        // recycled.
        boolean hasValue = typedArray.hasValue(0);
        int secondary = typedArray.getColor(0, 0);
        typedArray.recycle();

        if (!hasValue) {
            return color;
        }

        // Alphas multiply as fractions of 255, with integer division: an opaque colour and a
        // secondary alpha of 102 give 102, and a colour at alpha 128 gives 128*102/255 = 51.
        int alpha = Color.alpha(color) * Color.alpha(secondary) / 255;
        // The new alpha goes into the top byte and the colour's RGB is kept; the secondary
        // colour's own RGB is not used.
        return (alpha << 24) | (color & 0x00ffffff);
    }

    public static Context createThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }
}
