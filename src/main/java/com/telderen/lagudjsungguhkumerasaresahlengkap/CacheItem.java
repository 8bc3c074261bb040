/*
 * A mutable record whose public fields callers read and set directly; empty() returns a new item
 * in the defaults: not cached, state NONE, progress zero.
 */
package com.telderen.lagudjsungguhkumerasaresahlengkap;

/*
    One entry of the cache index: the file a track is stored in, whether that file is complete,
    the download or playback state, and the stored playback progress.
 */
public class CacheItem {
	public enum CacheState {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
	}

	public boolean cached;
	public CacheState state = CacheState.NONE;
	// The file's name in AudioCacheMap.getDirectory()
	public String fileName = "";
	public int progress;

	public static CacheItem empty() {
		return new CacheItem();
	}
}
