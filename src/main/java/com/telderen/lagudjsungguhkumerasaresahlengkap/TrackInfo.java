/*
 * Holds the artist, album and year tags that read() takes from a MediaMetadataRetriever.
 */
package com.telderen.lagudjsungguhkumerasaresahlengkap;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/*
    The tags of a track file. A tag the file lacks is null.
 */
public class TrackInfo {
    public final String artist;
    public final String album;
    public final String year;

    public TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /*
        Reads the tags from a retriever whose data source is set, then releases it. Null when the
        file has none of the three.
     */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        try {
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            // A file that has only a year still gives a TrackInfo, with artist and album null.
            return artist == null && album == null && year == null ? null : new TrackInfo(artist, album, year);
        } finally {
            try {
                // The release sits in finally, so the retriever is freed even when a lookup
                // throws; callers must not use it afterwards.
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }
}
