/*
 * Keeps one mutable record per key. The setters create a blank record on the first write to a key,
 * while the getters fall back to CacheItem.empty() and add nothing. setStatus also notifies
 * statusCallback. write turns every record into a JSON object and replaces the file through
 * AtomicFile; read rebuilds a listener-less map from such a file.
 */
package com.telderen.lagudjsungguhkumerasaresahlengkap;

import android.net.Uri;
import android.support.v4.util.AtomicFile;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/*
    The cache index: a CacheItem per track URI. The saver, loader and updater services write and
    read it as a JSON object in the app's files while the service keeps changing it, hence the
    concurrent map.
 */
public class AudioCacheMap {
	public interface CacheMapListener {
		void onDeleted(String key, String path, boolean success);
	}

	/**
	 * A shared map with no listener; anything written to it is seen by every user of EMPTY.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	public CacheMapListener cacheMapListener;
	public StatusCallback statusCallback;

	private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

	public AudioCacheMap(CacheMapListener listener) {
		cacheMapListener = listener;
	}

	/**
	 * Returns the stored record, first storing a blank one for a new key, so the setters never
	 * fail on an unknown key.
	 */
	private CacheItem item(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	// The other map's entries are the newer ones: they replace entries of the same key.
	public void merge(AudioCacheMap other) {
		// putAll copies references, so both maps then hold the same CacheItem objects.
		items.putAll(other.items);
	}

	public boolean hasItem(String key) {
		return items.containsKey(key);
	}

	public CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		// Never null; the fallback is not stored, so hasItem stays false for that key.
		return item != null ? item : CacheItem.empty();
	}

	public boolean isCached(String key) {
		return getItem(key).cached;
	}

	public void setCached(String key, boolean cached) {
		item(key).cached = cached;
	}

	public CacheItem.CacheState getStatus(String key) {
		return getItem(key).state;
	}

	public void setStatus(String key, CacheItem.CacheState status) {
		item(key).state = status;

		// Read once into a local, so the null check and the call see the same callback even if the
		// field changes meanwhile.
		StatusCallback callback = statusCallback;
		if (callback != null) {
			callback.onStatusChanged(key, status);
		}
	}

	public void setProgress(String key, int progress) {
		item(key).progress = progress;
	}

	// A name that is no key is taken as a file name (the screens look up CacheItem.fileName).
	public String getPath(String key) {
		CacheItem item = items.get(key);
		// For a stored key whose fileName is "a.mp3", this gives the cache directory plus
		// "/a.mp3".
		return new File(getDirectory(), item != null ? item.fileName : key).getPath();
	}

	// In the app's external files, through the context that NetworkUtils remembers
	public String getDirectory() {
		return new File(NetworkUtils.context.getExternalFilesDir(null), "audio_cache").getPath();
	}

	// The URI's hash keeps names apart; its last segment keeps them readable.
	public String createFilename(String key) {
		String name = Uri.parse(key).getLastPathSegment();
		// toHexString prints a negative hash as eight digits with no minus sign; a segment "my
		// song!.mp3" becomes "my_song_.mp3", and a URI with no path leaves only the hash and "_".
		return Integer.toHexString(key.hashCode()) + "_"
				+ (name != null ? name.replaceAll("[^\\w.-]", "_") : "");
	}

	public void setFilename(String key, String filename) {
		item(key).fileName = filename;
	}

	void write(File file) throws IOException, JSONException {
		JSONObject json = new JSONObject();
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			// state is stored by name() and read back with valueOf, so renaming a CacheState
			// constant makes files written earlier unreadable.
			json.put(entry.getKey(), new JSONObject().put("fileName", item.fileName)
					.put("cached", item.cached).put("state", item.state.name())
					.put("progress", item.progress));
		}

		// AtomicFile keeps the previous file until finishWrite, so a failed write leaves the old
		// index; failWrite discards the partial one.
		AtomicFile atomicFile = new AtomicFile(file);
		FileOutputStream out = atomicFile.startWrite();
		try {
			out.write(json.toString().getBytes("UTF-8"));
			atomicFile.finishWrite(out);
		} catch (IOException e) {
			atomicFile.failWrite(out);
			throw e;
		}
	}

	static AudioCacheMap read(File file) throws IOException, JSONException {
		// readFully reads the whole file; a missing file surfaces as FileNotFoundException, which
		// the loader reports on its own.
		JSONObject json = new JSONObject(new String(new AtomicFile(file).readFully(), "UTF-8"));
		AudioCacheMap map = new AudioCacheMap(null);
		for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
			String key = keys.next();
			JSONObject object = json.getJSONObject(key);
			// Every field is required; one missing field throws JSONException, and no map is
			// returned.
			CacheItem item = map.item(key);
			item.fileName = object.getString("fileName");
			item.cached = object.getBoolean("cached");
			item.state = CacheItem.CacheState.valueOf(object.getString("state"));
			item.progress = object.getInt("progress");
		}
		return map;
	}
}
