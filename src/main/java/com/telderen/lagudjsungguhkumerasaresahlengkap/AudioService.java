/*
 * Plays one playlist through a single MediaPlayer that is released and made anew for every track.
 * Everything runs on the main thread. Intents from onStartCommand and the player callbacks move a
 * PlaybackState through Preparing, Playing, Paused and Stopped, and every move passes through
 * setState. setState mirrors the state into the playlist, broadcasts it, and enters or leaves the
 * foreground. The static instance lets the playlist managers hand loaded playlists to a running
 * service. A track that the "audio_cache.dat" index marks as downloaded plays from its local file.
 */
package com.telderen.lagudjsungguhkumerasaresahlengkap;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist with a MediaPlayer. The screens bind to it (action START) and
 * drive it with the PLAY, PAUSE, STOP, PREVIOUS and NEXT intents; each change of state goes out
 * as a local broadcast with category DEFAULT.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    /**
     * Keeps every action and extra name under the app's package so that they cannot clash with
     * other apps' names.
     */
    private static final String PREFIX = "com.telderen.lagudjsungguhkumerasaresahlengkap.";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    /**
     * When absent, PLAY uses the playlist's current index, or 0 when no playlist is held.
     */
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    /**
     * Every broadcast goes out with category DEFAULT, so a receiver's IntentFilter has to list
     * that category for it to match.
     */
    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    /**
     * Carries PlaybackState.name(), such as "Paused", which a receiver can turn back with valueOf.
     */
    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    private static final String CHANNEL_ID = "audio_player";

    /**
     * The playlist managers call this when a saved playlist has been loaded: a running service
     * takes it (a download's PLAY intent waits for it).
     */
    public static void onPlaylistLoaded(Playlist playlist) {
        // Read once into a local, because onDestroy can clear the volatile field between the null
        // check and the call.
        AudioService service = instance;
        if (service != null && playlist != null) {
            service.playlistReady(playlist);
        }
    }

    /**
     * The playlist managers call this with the playlist that an expansion started from, which
     * holds no tracks: the service takes nothing from it. The screens hand it the expanded
     * playlist themselves when they hear PLAYLIST_EXPANDED, keeping the playing track current.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
    }

    public enum PlaybackState {
        Preparing, Playing, Paused, Stopped
    }

    /**
     * Set in onCreate and cleared in onDestroy; volatile because the managers read it from their
     * own threads.
     */
    private static volatile AudioService instance;

    private Playlist playlist;

    /**
     * The position, in milliseconds, the next track that starts begins at.
     */
    public int startPosition;
    // the next track that starts stays paused once prepared
    private boolean startPaused;
    /**
     * Taken from each PLAY intent that carries it and kept otherwise; it only goes out again in
     * STATE_CHANGED broadcasts.
     */
    private int playerType;
    private MediaPlayer player;
    private AudioItem currentItem;
    // the current track plays from its file in the download cache
    private boolean playingCachedFile;
    /**
     * Never null: setNowPlayingText turns null into "".
     */
    private String nowPlayingText = "";
    private PlaybackState state = PlaybackState.Stopped;
    // a download's PLAY intent for a playlist the service does not hold waits here for it
    private String pendingPlaylistId;
    /**
     * Only meaningful while pendingPlaylistId is set.
     */
    private int pendingTrackIndex;
    private Handler handler;
    private LocalBroadcastManager broadcastManager;

    /**
     * The managers call from their worker thread; the player is driven on the main thread. A
     * playlist that a download's PLAY intent waits for is played; otherwise it is taken when the
     * service holds none or the same one.
     */
    void playlistReady(final Playlist loaded) {
        // Posting moves the work to the main thread that owns the player and orders it after
        // anything already queued there.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // An awaited playlist is taken and played even when a different one is held; any
                // other playlist that neither is awaited nor matches the held one is ignored.
                if (loaded.id != null && loaded.id.equals(pendingPlaylistId)) {
                    pendingPlaylistId = null;
                    playlist = loaded;
                    playTrack(pendingTrackIndex);
                } else if (playlist == null || playlist.matches(loaded)) {
                    playlist = loaded;
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The main looper, so the posts from playlistReady run on the thread that handles
        // onStartCommand and the player callbacks.
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Set only after handler and broadcastManager exist, so playlistReady never finds them
        // null.
        instance = this;

        // The channel id must equal the one the notification builder is given.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // Low importance with no badge, lights or vibration keeps the ongoing playback
            // notification quiet; VISIBILITY_SECRET keeps it off the lock screen.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // Cleared first, so onPlaylistLoaded stops posting to a service that is going away.
        instance = null;
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent falls through every branch and only returns START_NOT_STICKY.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // The previous player type is kept when the extra is missing.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // Only a PLAY naming a playlist other than the held one waits; without PLAYLIST_ID,
            // the held playlist is played.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // A download finished for a playlist the service does not hold: have its manager
                // load it, and play the track once onPlaylistLoaded hands it over.
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                // Without a load intent the request is dropped, and nothing plays.
                if (loadIntent != null) {
                    pendingPlaylistId = playlistId;
                    pendingTrackIndex = index;
                    String title = intent.getStringExtra(EXTRA_TITLE);
                    if (title != null) {
                        // The title shows at once, though nothing plays until the playlist
                        // arrives.
                        setNowPlayingText(title);
                    }
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        // If the load intent has been cancelled, nothing stays pending, so a later
                        // load of that playlist is only stored and not played.
                        pendingPlaylistId = null;
                    }
                }
            } else if (state == PlaybackState.Paused && playlist != null && playlist.isCurrent(index)
                    && AudioItem.areSame(currentItem, playlist.getItem(index))) {
                // The paused player resumes rather than re-preparing when the same track, by
                // isSameAs, sits at that index; areSame catches an item that changed under the
                // same index.
                player.start();
                setState(PlaybackState.Playing);
            } else {
                // Any other PLAY restarts from the beginning or from startPosition, even PLAY for
                // the track already playing: PLAY for index 2 while it plays releases the player
                // and prepares index 2 again.
                playTrack(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // PAUSE is ignored while Preparing, so the track still starts once it is prepared.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            // Besides releasing the player, stop() also stops the service.
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.previous()) {
                // playTrack takes the index that previous() has just moved to; when previous()
                // returns false, playback is left as it is.
                playTrack(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                playTrack(playlist.getCurrentIndex());
            }
        }
        // A service killed by the system is not restarted to replay its last intent.
        return START_NOT_STICKY;
    }

    /**
     * Starts preparing the track at the index of the playlist: an asset from the playlist's
     * folder, or a URL (a file or a live stream) from the network.
     */
    private void playTrack(int index) {
        // The old player is released first, even when the index proves invalid, so two players
        // never exist at once.
        releasePlayer();
        if (playlist == null || playlist.getItem(index) == null) {
            // An index with no item ends playback and the service.
            stop();
            return;
        }
        // Set before anything can fail, so the playlist points at the track being tried.
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // The partial wake lock keeps the CPU running with the screen off while the track plays;
        // it needs the WAKE_LOCK permission.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        // A track with a null or empty title shows its uri: title "" and uri "song.mp3" show
        // "song.mp3".
        setNowPlayingText(currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri);
        // A track that the screens' cache index holds as downloaded plays from its file.
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        File cachedFile = cache != null && cache.isCached(currentItem.uri) ? new File(cache.getPath(currentItem.uri)) : null;
        // The index flag alone is not enough: an entry whose file is gone falls back to the item's
        // uri.
        playingCachedFile = cachedFile != null && cachedFile.exists();
        try {
            if (currentItem.isAsset()) {
                String folder = playlist.folder;
                // With folder "music" and uri "a.mp3" this opens "music/a.mp3"; a null or empty
                // folder opens "a.mp3" at the assets root. openFd needs the asset stored
                // uncompressed.
                AssetFileDescriptor afd = getAssets().openFd(folder != null && !"".equals(folder) ? folder + "/" + currentItem.uri : currentItem.uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // The descriptor can be closed once setDataSource has returned.
                afd.close();
            } else if (playingCachedFile) {
                player.setDataSource(cachedFile.getPath());
            } else {
                player.setDataSource(currentItem.uri);
            }
            // Preparation goes on in the background, and onPrepared or onError follows later on
            // this thread.
            player.prepareAsync();
            setState(PlaybackState.Preparing);
        } catch (IOException e) {
            // A data source that cannot be set takes the same path as a player error: stop, then
            // an ERROR broadcast.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        // stopSelf ends the service only once no screen is bound; a bound screen keeps it alive.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            // Nulled after release, because calls on a released player throw; the null checks
            // elsewhere rely on this.
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (startPosition > 0) {
            // startPosition is in milliseconds: 30000 starts the track at 30 seconds.
            mp.seekTo(startPosition);
        }
        // Used once: it is cleared whether or not it was applied, so the following track starts at
        // 0.
        startPosition = 0;
        // Also one-shot. Such a track reports Paused, which isPrepared accepts, so a later PLAY
        // for it resumes with start().
        if (startPaused) {
            startPaused = false;
            setState(PlaybackState.Paused);
        } else {
            mp.start();
            setState(PlaybackState.Playing);
        }
    }

    /**
     * The playlist picks the next track by its repeat and shuffle modes; at the end of the list
     * without ALL_TRACKS playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
            playTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // After the Stopped state, whose handler in the screens clears the title: the message stays.
        stop();
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.audio_player_error));
        broadcast(intent);
        // Returning true tells MediaPlayer that the error was handled, so onCompletion is not
        // called after it.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        // Sends the position the player actually reached, which can differ from the position asked
        // for.
        intent.putExtra(EXTRA_SEEK_POSITION, mp.getCurrentPosition());
        broadcast(intent);
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // Mirrors the state into the playlist, so code holding the playlist sees the player's
            // state without the service.
            playlist.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);

        // In the foreground while a track plays; a paused track keeps its notification.
        if (newState == PlaybackState.Preparing || newState == PlaybackState.Playing) {
            // Calling startForeground again with the same id replaces the notification, so a title
            // set during Preparing shows once Playing.
            startForeground(R.id.audio_player_notification, buildNotification());
        } else {
            // false on Paused lets the service leave the foreground while the notification stays;
            // true on Stopped removes it as well.
            stopForeground(newState == PlaybackState.Stopped);
        }
    }

    /**
     * A tap opens the playlist's screen, which then knows not to start playing by itself.
     */
    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                .setContentTitle(nowPlayingText)
                .setContentText(playlist != null ? playlist.name : null)
                .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setOnlyAlertOnce(true)
                .setShowWhen(false);
        // Without an activity class name, tapping the notification opens nothing.
        if (playlist != null && playlist.activityClassName != null) {
            Intent intent = new Intent().setClassName(this, playlist.activityClassName);
            intent.putExtra("fromNotification", true);
            // Request code 0 with FLAG_UPDATE_CURRENT keeps one pending intent whose extras each
            // build replaces; FLAG_IMMUTABLE from API 23 stops others from filling in its intent.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT
                    | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0)));
        }
        return builder.build();
    }

    private void setNowPlayingText(String text) {
        // Every change is broadcast, even one that sets the same text again.
        nowPlayingText = text != null ? text : "";
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Public accessors for the package-private action constants.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public void setPlaylist(Playlist playlist) {
        // Only swaps the reference: the track playing goes on, and NEXT, PREVIOUS and completion
        // then use the new list.
        this.playlist = playlist;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setStartPaused(boolean startPaused) {
        // Applies to the next onPrepared only, which resets it.
        this.startPaused = startPaused;
    }

    public PlaybackState getState() {
        return state;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public int getDuration() {
        // 0 while Preparing or Stopped, when no prepared player can be asked.
        return isPrepared() ? player.getDuration() : 0;
    }

    /**
     * The position in the current track in milliseconds, -1 when no track is prepared.
     */
    public int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public boolean isPrepared() {
        // Preparing does not count, so seekTo, getDuration and getCurrentPosition wait for
        // onPrepared.
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * True when the current track comes from the network rather than from the app's assets or
     * the download cache.
     */
    public boolean isStreaming() {
        // A cached download plays from a local file, so a FILE track can be either streaming or
        // not.
        return currentItem != null && !currentItem.isAsset() && !playingCachedFile;
    }

    public void seekTo(int position) {
        if (isPrepared()) {
            // Ignored before the track is prepared; onSeekComplete then broadcasts where it
            // landed.
            player.seekTo(position);
        }
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            // With no playlist the mode is dropped, and the getters report OFF and SEQUENTIAL.
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
