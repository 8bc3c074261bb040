/*
 * Tests drive AudioService through its start-command actions and watch what it announces, by
 * turning each local broadcast into a short string such as "STATE_CHANGED Playing", and by reading
 * the service's getters. Before each test, setUp gives the shadow media player a 1000 ms entry for
 * each of the three URIs, starts recording broadcasts, creates the service and hands it a
 * three-track playlist. Each action goes through send(), which idles the main looper so that the
 * player's posted callbacks run before the asserts. expectEvents checks and then clears the
 * recording, so each check sees only the events since the previous one.
 */
package com.telderen.lagudjsungguhkumerasaresahlengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Index i here is track i of the playlist built in setUp, so a track index sent with play
     * picks out the matching URI.
     */
    private static final String[] URIS = {"http://localhost/1.mp3", "http://localhost/2.mp3", "http://localhost/3.mp3"};
    /**
     * Given to the playlist as its activityClassName; the notification test expects the
     * notification's content intent to target this class.
     */
    private static final String SCREEN = "com.telderen.lagudjsungguhkumerasaresahlengkap.Audio604817";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Recorded broadcasts in arrival order, each as the action suffix plus the first non-null
     * extra, for example "NOW_PLAYING_TEXT_CHANGED Two".
     */
    private final List<String> events = new ArrayList<String>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        for (String uri : URIS) {
            // MediaInfo(1000, 0) gives every stream a 1000 ms duration and no preparation delay,
            // so preparing finishes on the next idle of the looper.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction("com.telderen.lagudjsungguhkumerasaresahlengkap.broadcast." + action);
        }
        // The default category lets broadcasts that carry it still match this filter; broadcasts
        // with no category match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                String extra = null;
                // Keys are tried in order and a later non-null value replaces an earlier one. With
                // no extras the array is empty and only the action suffix is recorded.
                for (String key : intent.getExtras() == null ? new String[0] : new String[]{"STATE", "NOW_PLAYING_TEXT", "SEEK_POSITION", "ERROR_MESSAGE"}) {
                    Object value = intent.getExtras().get("com.telderen.lagudjsungguhkumerasaresahlengkap.extra." + key);
                    extra = value != null ? value.toString() : extra;
                }
                String action = intent.getAction();
                // Keeps the text after the last dot, so an action ending in
                // ".broadcast.STATE_CHANGED" with STATE Playing becomes "STATE_CHANGED Playing".
                events.add(action.substring(action.lastIndexOf('.') + 1) + (extra != null ? " " + extra : ""));
            }
        }, filter);
        // setupService runs onCreate first, so the playlist is set on a service that is already
        // created.
        service = Robolectric.setupService(AudioService.class);
        playlist = playlist("Audio604817/list");
        service.setPlaylist(playlist);
    }

    /**
     * Builds three tracks titled One, Two and Three with empty descriptions and type "file". The
     * id is a parameter so the download test can build a second playlist that does not match.
     */
    private static Playlist playlist(String id) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, "List");
        expander.activityClassName = SCREEN;
        return expander.expand(URIS, new String[]{"One", "Two", "Three"}, new String[]{"", "", ""},
                new String[]{"file", "file", "file"}).build();
    }

    private void send(String action, Intent intent) {
        // Calls onStartCommand directly with flags 0 and start id 1, then idles the looper so
        // prepare, seek and completion callbacks are delivered before the caller asserts.
        service.onStartCommand(intent.setAction(action), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void send(String action, int index) {
        send(action, new Intent().putExtra(AudioService.EXTRA_TRACK_INDEX, index));
    }

    /**
     * Compares the whole list, including order, and then clears it, so an unexpected extra
     * broadcast fails the test.
     */
    private void expectEvents(String... expected) {
        assertEquals(Arrays.asList(expected), events);
        events.clear();
    }

    @Test
    public void playPreparesTheTrackAndBroadcastsEachStep() {
        send(service.getPlayAction(), 1);
        // Track index 1 gives the title "Two", and the state passes through Preparing before
        // Playing because preparing runs on the looper.
        expectEvents("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Two", "STATE_CHANGED Preparing", "STATE_CHANGED Playing");
        assertTrue(service.isPlaying());
        assertEquals(URIS[1], service.getCurrentItem().uri);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);
        // 1000 is the duration registered for URIS[1] in setUp.
        assertEquals(1000, service.getDuration());

        // The seek completes through a posted callback, so the looper must idle before
        // POSITION_CHANGED 400 shows up.
        service.seekTo(400);
        shadowOf(Looper.getMainLooper()).idle();
        expectEvents("POSITION_CHANGED 400");
    }

    @Test
    public void theNotificationOpensThePlaylistsScreen() {
        send(service.getPlayAction(), 0);
        // Playing puts the service in the foreground; the notification's content intent must open
        // SCREEN and carry fromNotification=true.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SCREEN, intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("fromNotification", false));

        send(service.getStopAction(), new Intent());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void pauseResumeNextPreviousAndStop() {
        // Set before play so that playback begins at 300 ms. The looper is only idled and the
        // clock is not moved forward, so the position still reads 300.
        service.startPosition = 300;
        send(service.getPlayAction(), 0);
        assertEquals(300, service.getCurrentPosition());
        send(service.getPauseAction(), new Intent());
        assertTrue(service.isPaused());
        // The events from the pause are not checked here, so they are discarded.
        events.clear();
        // Playing the same index while paused resumes it: there is only one Playing event, with no
        // TRACK_CHANGED and no Preparing, and the position stays at 300.
        send(service.getPlayAction(), 0);
        expectEvents("STATE_CHANGED Playing");
        assertEquals(300, service.getCurrentPosition());

        send(service.getNextAction(), new Intent());
        assertEquals(URIS[1], service.getCurrentItem().uri);
        // The next track starts at 0, so startPosition did not carry over to it.
        assertEquals(0, service.getCurrentPosition());
        send(service.getPreviousAction(), new Intent());
        assertEquals(URIS[0], service.getCurrentItem().uri);
        assertTrue(service.isPlaying());

        events.clear();
        send(service.getStopAction(), new Intent());
        expectEvents("STATE_CHANGED Stopped");
        assertTrue(service.isStopped());
        // A stopped service reports the position as -1.
        assertEquals(-1, service.getCurrentPosition());
    }

    /**
     * Advances the clock by 1000 ms, the length of every track here, so the completion fires.
     * Returns the state and the index, for example "Playing 1".
     */
    private String afterTheEndOf(int track, Playlist.RepeatMode mode) {
        service.setRepeatMode(mode);
        send(service.getPlayAction(), track);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        return service.getState() + " " + playlist.getCurrentIndex();
    }

    @Test
    public void theEndOfATrackFollowsTheRepeatMode() {
        // These calls run one after another on the same service, each starting a fresh play. With
        // OFF, track 0 advances to 1, and track 2 (the last) stops and stays on 2. ONE_TRACK
        // replays 2, and ALL_TRACKS wraps around to 0.
        assertEquals("Playing 1", afterTheEndOf(0, Playlist.RepeatMode.OFF));
        assertEquals("Stopped 2", afterTheEndOf(2, Playlist.RepeatMode.OFF));
        assertEquals("Playing 2", afterTheEndOf(2, Playlist.RepeatMode.ONE_TRACK));
        assertEquals("Playing 0", afterTheEndOf(2, Playlist.RepeatMode.ALL_TRACKS));
    }

    @Test
    public void aPlayerErrorIsBroadcastAndStops() {
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(1000, 0);
        // Replaces the setUp entry for URIS[2] with one that raises MEDIA_ERROR_UNKNOWN 500 ms
        // into playback.
        info.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URIS[2]), info);
        send(service.getPlayAction(), 2);
        // The preparing and playing events are cleared so that only the error's effects are
        // compared.
        events.clear();
        // Moving the clock 500 ms reaches the scheduled error. The service broadcasts Stopped
        // first, then ERROR with the audio_player_error string.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        expectEvents("STATE_CHANGED Stopped", "ERROR " + context.getString(R.string.audio_player_error));
        assertTrue(service.isStopped());
    }

    @Test
    public void aCachedTrackPlaysFromItsFileAndIsNotStreaming() throws Exception {
        NetworkUtils.init(context);
        AudioCacheMap cache = new AudioCacheMap(null);
        // Marks URIS[1] as cached and creates an empty file at its cache path. That file's path is
        // registered with 2000 ms, so the duration shows whether the file or the URL was played.
        cache.setFilename(URIS[1], cache.createFilename(URIS[1]));
        cache.setCached(URIS[1], true);
        File file = new File(cache.getPath(URIS[1]));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(2000, 0));
        // The registration is static, so the finally block clears it with null to keep it from
        // leaking into other tests.
        AudioCacheService.registerCache("audio_cache.dat", cache);
        try {
            send(service.getPlayAction(), 1);
            assertEquals(2000, service.getDuration());
            assertFalse(service.isStreaming());
            // Track 0 has no cache entry, so it streams from its URL with the 1000 ms duration.
            send(service.getPlayAction(), 0);
            assertEquals(1000, service.getDuration());
            assertTrue(service.isStreaming());
        } finally {
            AudioCacheService.registerCache("audio_cache.dat", null);
        }
    }

    @Test
    public void aDownloadsPlayLoadsItsPlaylistThenPlaysTheTrack() {
        // With no playlist, play cannot start straight away and must use the load intent carried
        // in the request.
        service.setPlaylist(null);
        Intent load = Audio604817_PlaylistManager.createLoadIntent(context, "Audio604817_playlist.json");
        send(service.getPlayAction(), new Intent()
                .putExtra(AudioService.EXTRA_TRACK_INDEX, 2)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, playlist.id)
                .putExtra(AudioService.EXTRA_TITLE, "Three")
                .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT,
                        PendingIntent.getService(context, 0, load, PendingIntent.FLAG_IMMUTABLE)));
        // The service fires the load PendingIntent, which shows up as the next started service,
        // and it stays stopped while it waits.
        assertEquals(load.getAction(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
        assertTrue(service.isStopped());

        // A playlist whose id differs from EXTRA_PLAYLIST_ID is ignored, so nothing starts
        // playing.
        AudioService.onPlaylistLoaded(playlist("Audio604822/other"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(service.isPlaying());
        // The matching playlist is adopted as this very instance, and the requested track index 2
        // starts playing.
        AudioService.onPlaylistLoaded(playlist);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(playlist, service.getPlaylist());
        assertTrue(service.isPlaying());
        assertEquals(URIS[2], service.getCurrentItem().uri);
    }
}
