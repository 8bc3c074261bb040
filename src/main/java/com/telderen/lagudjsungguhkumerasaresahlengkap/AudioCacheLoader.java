/*
 * Loads a saved cache index on the IntentService worker thread, one request at a time. The map is
 * registered with AudioCacheService only when the read succeeds. The outcome becomes the last
 * segment of the broadcast action, so a receiver tells LOADED, FILE_NOT_FOUND and ERROR apart by
 * its filter.
 */
package com.telderen.lagudjsungguhkumerasaresahlengkap;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/*
    Reads the index file FILENAME from the app's files into a map, registers it with
    AudioCacheService under that name, and answers with MERGE_AND_DELETE as it was asked.
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		String event = "LOADED";
		try {
			AudioCacheService.registerCache(filename, AudioCacheMap.read(getFileStreamPath(filename)));
		} catch (FileNotFoundException e) {
			event = "FILE_NOT_FOUND";
		} catch (IOException | JSONException e) {
			event = "ERROR";
		}

		Intent broadcast = new Intent("com.telderen.lagudjsungguhkumerasaresahlengkap.AudioCacheLoader.broadcast." + event);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		// Defaults to false when the request carried no such extra.
		broadcast.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE,
				intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
