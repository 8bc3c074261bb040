/*
 * Saves the map that AudioCacheService holds under the request's file name. It runs as a
 * foreground IntentService, handling save requests one by one on its worker thread. Each request
 * ends in a local broadcast whose action ends in SAVED, CANCELLED or ERROR and that carries the
 * file name.
 */
package com.telderen.lagudjsungguhkumerasaresahlengkap;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/*
    Writes the map that AudioCacheService registered under FILENAME to that file in the app's
    files. A map no longer registered is not saved: CANCELLED.
 */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	// AudioCacheService starts the index services with startForegroundService, in its channel.
	static Notification notification(Context context) {
		// Uses the "audio_cache" channel, apart from the player's "audio_player" one;
		// AudioCacheUpdater builds its notification here too.
		return new NotificationCompat.Builder(context, "audio_cache")
				.setContentTitle(context.getString(R.string.audio_manager_notification_channel))
				.setSmallIcon(android.R.drawable.stat_notify_sync).build();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Called in onCreate, before any intent is handled, so that a service started with
		// startForegroundService enters the foreground in time.
		startForeground(R.id.audio_cache_saver_notification, notification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		AudioCacheMap cacheMap = AudioCacheService.getCache(filename);
		String event = "SAVED";
		if (cacheMap == null) {
			event = "CANCELLED";
		} else {
			try {
				// The concurrent map can be written while it is still being changed; its iteration
				// does not throw, so the file holds the entries as seen during the walk.
				cacheMap.write(getFileStreamPath(filename));
			} catch (IOException | JSONException e) {
				event = "ERROR";
			}
		}

		Intent broadcast = new Intent("com.telderen.lagudjsungguhkumerasaresahlengkap.AudioCacheSaver.broadcast." + event);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
