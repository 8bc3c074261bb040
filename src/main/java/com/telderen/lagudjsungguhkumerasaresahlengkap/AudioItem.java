/*
 * Holds a track's text fields and its StreamType, and decides from the type how a track is
 * handled: only FILE tracks can be downloaded, and ASSET tracks have no shareable URI. isSameAs
 * compares type, uri and title only, ignoring description, album, artist and year. The Parcel code
 * writes and reads the fields in one fixed order and carries the type by its name.
 */
package com.telderen.lagudjsungguhkumerasaresahlengkap;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. An asset's uri is its file name in the playlist's asset folder; the
 * other types carry a URL.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of a track, named in a screen's track types array by its lower-case name:
     * "asset" (a file in the app's assets), "file" (an audio file at a URL), "live" (a live
     * stream) or "playlist" (a list of tracks at a URL, one URI a line, that expanding reads).
     */
    public enum StreamType {
        ASSET, FILE, LIVE, PLAYLIST;

        public boolean isLiveStream() {
            return this == LIVE;
        }

        static StreamType fromName(String name) {
            // A null name means FILE. Case and surrounding spaces are ignored, so " Live " gives
            // LIVE, while an unknown name throws IllegalArgumentException. Locale.US keeps "live"
            // from upper-casing to a dotted İ under a Turkish locale.
            return name == null ? FILE : valueOf(name.trim().toUpperCase(java.util.Locale.US));
        }
    }

    /**
     * A FILE item with no title, description or uri.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, StreamType.FILE);

    public String title;
    public String description;
    public String uri;
    public String album;
    public String artist;
    public String year;
    public StreamType streamType;

    public AudioItem(String title, String description, String uri, StreamType streamType) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.streamType = streamType;
    }

    /**
     * The item that stands for no track: it is the same as no real item.
     */
    public static AudioItem empty() {
        // Always the same instance, so callers can compare it with ==.
        return EMPTY;
    }

    public boolean isAsset() {
        return streamType == StreamType.ASSET;
    }

    public boolean isDownloadable() {
        return streamType == StreamType.FILE;
    }

    /**
     * A URL can be shared; an asset's name means nothing outside the app.
     */
    public boolean hasShareableUri() {
        // A null or empty uri is never shareable.
        return streamType != StreamType.ASSET && uri != null && uri.length() > 0;
    }

    public boolean isSameAs(AudioItem other) {
        // Two null fields count as equal; a null other is never the same.
        return other != null && streamType == other.streamType && equal(uri, other.uri) && equal(title, other.title);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls are the same; a null and an item never are.
        return a == null ? b == null : a.isSameAs(b);
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(uri);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        // streamType has to be set here, since name() on a null type throws.
        dest.writeString(streamType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The reads follow writeToParcel's order (title, description, uri, album, artist,
            // year, type), so changing one side means changing the other.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            // valueOf throws if the parcel holds a name that no constant has.
            item.streamType = StreamType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
