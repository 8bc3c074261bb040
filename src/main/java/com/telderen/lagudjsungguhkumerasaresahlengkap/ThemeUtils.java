/*
 * Reads colours and resource ids from themes through TypedArrays, and derives contrast and muted
 * colours from them. Each lookup uses a fresh TypedArray, which is recycled before the method
 * returns.
 */
package com.telderen.lagudjsungguhkumerasaresahlengkap;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;

/**
 * Colours and styles read from the theme.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The colour the theme gives the attribute, 0 without one. */
    public static int getColor(Context context, int attr) {
        return color(context.getTheme(), attr, 0);
    }

    /** The resource (for example a style) the theme's attribute points at, 0 without one. */
    public static int getAttributeResourceId(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        // The result is also 0 when the attribute is set but is not a resource reference.
        int id = a.getResourceId(0, 0);
        a.recycle();
        return id;
    }

    /** The context's theme with the style laid over it. */
    public static Resources.Theme resolveStyle(Context context, int styleRes) {
        // The new theme is a copy of the context's theme, so applying the style never changes the
        // theme the context keeps.
        Resources.Theme theme = context.getResources().newTheme();
        theme.setTo(context.getTheme());
        // force is true, so the style's values override values the copied theme already sets.
        theme.applyStyle(styleRes, true);
        return theme;
    }

    public static int getPrimaryTextColor(Resources.Theme style) {
        return color(style, android.R.attr.textColorPrimary, Color.BLACK);
    }

    public static int getSecondaryTextColor(Resources.Theme style, int fallback) {
        return color(style, android.R.attr.textColorSecondary, fallback);
    }

    /** The primary colour of the context's theme with the given theme laid over it. */
    public static int getThemeColor(Context context, int themeRes) {
        // This uses the package's own R.attr.colorPrimary, not android.R.attr.colorPrimary.
        return color(resolveStyle(context, themeRes), R.attr.colorPrimary, 0);
    }

    /** Black or white, whichever reads better on the colour. */
    public static int getContrastColor(int color) {
        // Luminance runs from 0 to 1. White, at 1.0, gets black, while mid grey 0x808080, at about
        // 0.22, gets white.
        return ColorUtils.calculateLuminance(color) > 0.5 ? Color.BLACK : Color.WHITE;
    }

    /** The accent half-way to the background colour. */
    public static int getMutedColor(int color, int accent) {
        // A ratio of 0.5 mixes each ARGB channel equally, so black and white give a grey of about
        // 0x80 per channel.
        return ColorUtils.blendARGB(accent, color, 0.5f);
    }

    private static int color(Resources.Theme theme, int attr, int fallback) {
        TypedArray a = theme.obtainStyledAttributes(new int[] {attr});
        int color = a.getColor(0, fallback);
        a.recycle();
        return color;
    }
}
