package com.telderen.lagudjsungguhkumerasaresahlengkap;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network: the app is built without ads, so the ad slot stays empty.
 */
public final class AdLoader {

    private AdLoader() {
    }

    public static void load(Activity activity, LinearLayout layout) {
    }

    public static void refresh() {
    }
}
