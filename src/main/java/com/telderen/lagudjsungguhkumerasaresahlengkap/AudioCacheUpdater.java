/*
 * Records a finished download in an index file. It starts from the map registered under
 * AUDIO_CACHE_FILENAME when there is one, else from the file or an empty map. It sets KEY's file
 * name, cached flag and DOWNLOADED state, writes the file, and broadcasts SAVED or ERROR.
 */
package com.telderen.lagudjsungguhkumerasaresahlengkap;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/*
    SET_DOWNLOADED: marks KEY as cached at PATH in the index file AUDIO_CACHE_FILENAME, which is not
    AudioCacheService's current one, and saves that file. The answer carries the request's extras
    (the download's AUTOPLAY ones among them).
 */
public class AudioCacheUpdater extends IntentService {
	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Its own notification id, but the same notification text and channel as the saver.
		startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.notification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.telderen.lagudjsungguhkumerasaresahlengkap.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.telderen.lagudjsungguhkumerasaresahlengkap.extra.KEY");
		File file = getFileStreamPath(filename);
		String event = "SAVED";
		try {
			// A map still registered under the name holds that file's newest state.
			AudioCacheMap cacheMap = AudioCacheService.getCache(filename);
			if (cacheMap == null) {
				// A missing file starts an empty map rather than failing, so the first recorded
				// download creates the index.
				cacheMap = file.exists() ? AudioCacheMap.read(file) : new AudioCacheMap(null);
			}
			// Only the last name is kept, because getPath joins it to the cache directory: a PATH
			// ending in "/audio_cache/ab12_song.mp3" stores "ab12_song.mp3".
			cacheMap.setFilename(key, new File(intent.getStringExtra("com.telderen.lagudjsungguhkumerasaresahlengkap.extra.PATH")).getName());
			cacheMap.setCached(key, true);
			// If the map is a registered one with a statusCallback, setStatus calls it on this
			// worker thread.
			cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);
			cacheMap.write(file);
		} catch (IOException | JSONException e) {
			event = "ERROR";
		}

		Intent broadcast = new Intent("com.telderen.lagudjsungguhkumerasaresahlengkap.AudioCacheUpdater.broadcast." + event);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
