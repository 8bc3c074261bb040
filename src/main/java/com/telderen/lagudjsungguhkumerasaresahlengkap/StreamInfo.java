/*
 * Holds one snapshot of a stream's listener counts, bitrate and name as final fields.
 */
package com.telderen.lagudjsungguhkumerasaresahlengkap;

/*
    The live stats of a stream, as the stream server's /7.html status line gives them.
    empty() stands for no stats and is compared by identity.
 */
public class StreamInfo {
    /**
     * Every empty() call returns this one object, so callers test for "no stats" with ==. A
     * StreamInfo built with the same zeros and empty name is a different object and does not count
     * as empty.
     */
    private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    public final int online;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String stationName;

    public StreamInfo(int currentListeners, int online, int peakListeners, int maxListeners,
                      int uniqueListeners, int bitrate, String stationName) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.stationName = stationName;
    }

    public static StreamInfo empty() {
        return EMPTY;
    }

    // The song title the server is playing now.
    public String getStationName() {
        return stationName;
    }
}
