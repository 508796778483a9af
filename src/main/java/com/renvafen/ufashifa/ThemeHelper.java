/*
 * Resolves theme attributes to colours and style ids. Every colour lookup goes through
 * resolveColor, which accepts a colour literal or a colour resource reference and otherwise
 * returns the caller's fallback.
 */
package com.renvafen.ufashifa;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours and styles from the screen's theme.
 */
final class ThemeHelper {
    private ThemeHelper() {
    }

    /** The colour an attribute of the context's theme names, or -1 when it names none. */
    static int getColor(Context context, int attr) {
        return resolveColor(context.getTheme(), attr, -1);
    }

    /** The style an attribute of the context's theme names, or 0. */
    static int getStyleId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references, so resourceId is the style at the end of the chain.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * Builds a new theme from this style alone, not layered on the context's theme; force true
     * lets the style's values override.
     */
    static Resources.Theme loadTheme(Context context, int styleId) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.applyStyle(styleId, true);
        return theme;
    }

    /** The theme's primary text colour, white when it has none. */
    static int getPrimaryColor(Resources.Theme theme) {
        return resolveColor(theme, android.R.attr.textColorPrimary, Color.WHITE);
    }

    /** The theme's secondary text colour, else the active colour at half its opacity. */
    static int getInactiveColor(Resources.Theme theme, int activeColor) {
        // Shifts the alpha byte right by one to halve it while keeping the RGB bits: 0xFFFFFFFF
        // becomes 0x7FFFFFFF.
        int halfAlpha = ((activeColor >>> 25) << 24) | (activeColor & 0xffffff);
        return resolveColor(theme, android.R.attr.textColorSecondary, halfAlpha);
    }

    private static int resolveColor(Resources.Theme theme, int attr, int fallback) {
        TypedValue value = new TypedValue();
        if (!theme.resolveAttribute(attr, value, true))
            return fallback;
        // A colour literal in any of the ARGB or RGB forms is returned as it is.
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT)
            return value.data;
        // A reference, such as a colour state list, gives its default colour; this overload of
        // getColorStateList, which takes a theme, needs API 23.
        if (value.resourceId != 0)
            return theme.getResources().getColorStateList(value.resourceId, theme).getDefaultColor();
        // The attribute resolved to something that is neither a colour nor a resource, such as a
        // dimension.
        return fallback;
    }
}
