/*
 * Receives a cache item's key and its new state each time that status is set.
 */
package com.telderen.lagudjsungguhkumerasaresahlengkap;

/*
    Told of every status that AudioCacheMap.setStatus sets.
 */
public interface StatusCallback {
	void onStatusChanged(String key, CacheItem.CacheState status);
}
