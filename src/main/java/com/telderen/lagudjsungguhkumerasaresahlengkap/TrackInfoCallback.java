/*
 * Gets one track's tags, or null when the file carries none.
 */
package com.telderen.lagudjsungguhkumerasaresahlengkap;

/*
    Hears the tags that AssetInfoTask or MetadataTask read; null when the file has none.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
