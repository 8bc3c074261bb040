package com.telderen.lagudjsungguhkumerasaresahlengkap;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AudioService extends Service {

    /**
     * The playlist managers call this when a saved playlist has been loaded: a running service
     * takes it (a download's PLAY intent waits for it).
     */
    public static void onPlaylistLoaded(Playlist playlist) {
        AudioService service = instance;
        if (service != null && playlist != null) {
            service.playlistReady(playlist);
        }
    }

    /**
     * The playlist managers call this when a playlist has been expanded: a running service that
     * holds a playlist with the same id takes the expanded one.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
        AudioService service = instance;
        if (service != null && playlist != null && playlist.matches(service.playlist)) {
            service.playlistReady(playlist);
        }
    }

    public enum PlaybackState {
        Preparing, Playing, Paused, Stopped
    }

    private static volatile AudioService instance;

    private Playlist playlist;

    void playlistReady(Playlist playlist) {
        this.playlist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public void onDestroy() {
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }
}
