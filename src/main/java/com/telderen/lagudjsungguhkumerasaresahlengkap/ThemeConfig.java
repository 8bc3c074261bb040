/*
 * Reads the application's theme resource id and label from its ApplicationInfo.
 */
package com.telderen.lagudjsungguhkumerasaresahlengkap;

import android.content.Context;

/**
 * The app's theme and name.
 */
public final class ThemeConfig {

    private ThemeConfig() {
    }

    public static int getThemeId(Context context) {
        // This is 0 when the application sets no theme.
        return context.getApplicationInfo().theme;
    }

    /** The app's name, as shown under the given theme. */
    public static String getAppName(Context context, int themeId) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
