/*
 * Static helpers share one Context that init stores; until init has run, every check here throws
 * on the null context.
 */
package com.telderen.lagudjsungguhkumerasaresahlengkap;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.net.ConnectivityManagerCompat;

/*
    Network and storage checks for the audio cache. They take no Context: the application
    context is remembered by init, which the screens' base calls when a screen is created.
 */
public class NetworkUtils {
	static Context context;

	public static void init(Context context) {
		// Keeping the application context means the static field holds no screen after it closes.
		NetworkUtils.context = context.getApplicationContext();
	}

	public static boolean isAvailable() {
		NetworkInfo info = connectivity().getActiveNetworkInfo();
		// A network that exists but is not connected counts as unavailable.
		return info != null && info.isConnected();
	}

	// The cached files live in the app's external files (AudioCacheMap.getDirectory), which
	// Android does not give while shared storage is unavailable.
	public static boolean isStorageReady() {
		return context.getExternalFilesDir(null) != null;
	}

	// Downloads that nobody asked for wait for a network that is not metered.
	public static boolean isDownloadAllowed() {
		// Both checks query the active network, so a connected but metered network returns false.
		return isAvailable() && !ConnectivityManagerCompat.isActiveNetworkMetered(connectivity());
	}

	private static ConnectivityManager connectivity() {
		return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}
}
