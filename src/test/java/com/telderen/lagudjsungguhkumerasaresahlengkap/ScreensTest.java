/*
 * Drives each of three playlist screens through Robolectric, doing the host's work for the app's
 * services so that taps, menus and dialogs reach a real AudioService. setUp makes every track one
 * minute long, runs async tasks inline, binds the created AudioService and AudioCacheService, and
 * opens the screen. pump then replays each started service intent into the matching service or
 * IntentService and records it in started as "Class ACTION", which the tests compare against.
 * Every helper that triggers work calls pump afterwards, so service state and screen views agree
 * before any assertion. tearDown closes the latest screen before it destroys the services.
 */
package com.telderen.lagudjsungguhkumerasaresahlengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;
import com.sun.net.httpserver.HttpServer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/**
 * The runner constructs one instance per entry of screens() and names each run by "{0}", the class
 * handed to the constructor.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Each one-element array is one run. Audio604817 takes its titles from a string array and has
     * no refresh entry, while the other two expand a tones.m3u asset through their playlist
     * manager.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[]{Audio604817.class}, new Object[]{Audio604822.class},
                new Object[]{Audio604830.class});
    }

    private final Class<? extends AndromoActivity> screenClass;
    private final Application app = RuntimeEnvironment.getApplication();
    // the services the screen started, as "Class ACTION"
    private final List<String> started = new ArrayList<>();
    /**
     * Both services are created per test instance, before setUp runs. setUp casts services[0] to
     * AudioService and services[1] to AudioCacheService, so this order must stay.
     */
    private final ServiceController<?>[] services = {Robolectric.buildService(AudioService.class).create(),
            Robolectric.buildService(AudioCacheService.class).create()};
    /**
     * The one bound AudioService; tests read its play state, modes and playlist directly instead
     * of through the screen.
     */
    private AudioService audio;
    /**
     * open replaces this whenever a test reopens the screen, so tearDown closes only the latest
     * controller.
     */
    private ActivityController<? extends AndromoActivity> controller;
    private AndromoActivity screen;

    public ScreensTest(Class<? extends AndromoActivity> screenClass) {
        this.screenClass = screenClass;
    }

    @Before
    public void setUp() {
        // The host's part: every track plays a minute; an asset's tags are registered as "asset".
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // tasks work at once; their results still come through the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        audio = (AudioService) services[0].get();
        AudioCacheService cache = (AudioCacheService) services[1].get();
        // Binding to AudioService hands back this instance's binder, so the screen and the test
        // observe the same player.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(null));
        // The cache service is registered against its intent as well as its component, so a bind
        // with that intent resolves to this instance.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        // Opened without the fromNotification extra, so a fresh start autoplays the first track.
        open(new Intent(app, screenClass));
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager outlives the test: the receivers of the screen and services must go.
        controller.close();
        for (ServiceController<?> service : services) {
            service.destroy();
        }
    }

    private void open(Intent intent) {
        // setup() runs the whole create-to-resume sequence. pump then delivers the intents the
        // screen started on the way (LOAD, EXPAND, PLAY) before any test looks at it.
        controller = Robolectric.buildActivity(screenClass, intent).setup();
        screen = controller.get();
        pump();
    }

    // The host's part: hands the intents the app started to the services, as Android would.
    private void pump() {
        // The loop is capped at 50 rounds so that services which keep starting intents cannot spin
        // forever; it normally returns early, once no started intent is left.
        for (int i = 0; i < 50; i++) {
            // Idling first runs posted work, which may start the next service intent.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            String name = intent.getComponent().getClassName();
            String action = intent.getAction();
            // The job is the simple class name, a space, and the action's text after its last dot.
            // For example, AudioService with an action ending ".PLAY" gives "AudioService PLAY",
            // and SetRingtoneService with a null action gives "SetRingtoneService " with a
            // trailing space.
            String job = name.substring(name.lastIndexOf('.') + 1) + " " + (action == null ? "" : action.substring(action.lastIndexOf('.') + 1));
            // AudioService intents whose job ends in START are neither recorded nor delivered; all
            // other AudioService intents go to the single bound instance.
            if (name.equals(AudioService.class.getName()) && !job.endsWith("START")) {
                started.add(job);
                audio.onStartCommand(intent, 0, 1);
            } else if (name.endsWith("_PlaylistManager") || name.equals(SetRingtoneService.class.getName())) {
                started.add(job);
                try {
                    Robolectric.buildIntentService(Class.forName(name).asSubclass(android.app.IntentService.class), intent)
                            .create().handleIntent();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    /**
     * Robolectric runs no layout pass on its own. Measuring and laying out at 480x800 makes the
     * RecyclerView bind holders, and a position outside that area has no holder, so the access
     * below would throw.
     */
    private View row(int position) {
        RecyclerView list = list();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Returns the adapter's own item. Tests change its uri and streamType in place to steer what
     * the info dialog loads.
     */
    private AudioItem item(int position) {
        return ((PlaylistAdapter) list().getAdapter()).getItem(position);
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        pump();
    }

    private void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        pump();
    }

    /**
     * A fresh menu goes through both callbacks, so the checked states come from
     * onPrepareOptionsMenu and the current modes, without the menu being shown.
     */
    private Menu optionsMenu() {
        Menu menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    // A long press on the row builds its context menu; the chosen entry goes to the screen.
    private void contextMenu(int position, int group) {
        // Robolectric prepares a managed dialog only when it creates it: the info dialog goes first.
        screen.removeDialog(2);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // Creating the row's context menu fills menu through the row's context-menu creation, just
        // as a long press would.
        row(position).createContextMenu(menu);
        // The entry is picked by group id, taking the first match. In these tests group 4 shares,
        // group 6 opens track info and group 1 sets a ringtone.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                screen.onContextItemSelected(menu.getItem(i));
                pump();
                return;
            }
        }
        throw new AssertionError("no entry of group " + group);
    }

    /**
     * Each call consumes the next started activity, so calls must follow the order in which shares
     * were made.
     */
    private String shared() {
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /**
     * Reads from the newest dialog, which after contextMenu is the info dialog just shown.
     */
    private View info(int id) {
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    private String infoText(int id) {
        return ((TextView) info(id)).getText().toString();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void theListShowsTheShippedPlaylist() throws Exception {
        // Every screen except Audio604817 starts by running LOAD and then EXPAND on its playlist
        // manager before PLAY.
        boolean expanded = screenClass != Audio604817.class;
        String prefix = screenClass.getSimpleName() + "_PlaylistManager ";
        // a fresh start plays the first track
        assertEquals(expanded ? Arrays.asList(prefix + "LOAD", prefix + "EXPAND", "AudioService PLAY")
                : Arrays.asList("AudioService PLAY"), started);
        // an expanded screen's one entry is a list of tracks, one a line, each named by its asset
        String[] titles = expanded ? new java.util.Scanner(app.getAssets().open(
                screenClass.getSimpleName() + "/tones.m3u")).useDelimiter("\\A").next()
                .replaceAll("#.*\n", "").trim().split("\\s+")
                : app.getResources().getStringArray(R.array.Audio604817_track_titles);
        assertEquals(titles.length, list().getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) row(i).findViewById(R.id.title)).getText().toString());
        }
        // started is cleared first, so only the intents sent while leaving are compared: one SAVE
        // for an expanded screen, nothing for Audio604817.
        started.clear();
        controller.pause().stop();
        pump();
        assertEquals(expanded ? Arrays.asList(prefix + "SAVE") : Arrays.asList(), started);
    }

    @Test
    public void aRowTapPlaysAndTheControlsFollowTheService() {
        // Row 1 is the second row, so the service must move to index 1.
        row(1).performClick();
        pump();
        assertTrue(audio.isPlaying());
        assertEquals(1, audio.getPlaylist().getCurrentIndex());
        assertEquals(audio.getNowPlayingText(), text(R.id.track_title));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        assertEquals(60000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        assertEquals("1:00", text(R.id.time_total));
    }

    @Test
    public void theButtonsAndTheSeekBarDriveThePlayer() {
        assertTrue(audio.isPlaying());
        click(R.id.pause);
        assertTrue(audio.isPaused());
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        click(R.id.play);
        assertTrue(audio.isPlaying());
        assertTrue(shown(R.id.pause));
        click(R.id.next);
        assertEquals(1, audio.getPlaylist().getCurrentIndex());
        click(R.id.prev);
        assertEquals(0, audio.getPlaylist().getCurrentIndex());
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calls the listener as a user drag to 3000 ms. The service position divided by 1000 gives
        // 3, and the screen shows "0:03".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        pump();
        assertEquals(3, audio.getCurrentPosition() / 1000);
        assertEquals("0:03", text(R.id.time_current));
        // Stop must reset the shown position to "0:00" and bring back the play button.
        click(R.id.stop);
        assertTrue(audio.isStopped());
        assertTrue(shown(R.id.play));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenusLastAcrossARestart() {
        // One tap on each indicator must leave shuffle at SHUFFLE and repeat at ONE_TRACK; the
        // menu then switches repeat to ALL_TRACKS.
        click(R.id.indicator_shuffle);
        click(R.id.indicator_repeat);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        // The same AudioService survives the reopen, so the new screen's menu must read back
        // shuffle on and repeat all as checked.
        controller.close();
        open(new Intent(app, screenClass));
        Menu menu = optionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        menu(R.id.shuffle_mode_off);
        menu(R.id.repeat_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getShuffleMode());
        assertEquals(Playlist.RepeatMode.OFF, audio.getRepeatMode());
    }

    @Test
    public void sharesTheTrackFromTheOptionsAndTheContextMenu() {
        menu(R.id.share);
        // The options share formats listening_to with the now-playing text, while the context
        // share uses row 1's title; each consumes one started activity.
        assertTrue(shared().startsWith(screen.getString(R.string.listening_to, audio.getNowPlayingText())));
        contextMenu(1, 4);
        assertTrue(shared().startsWith(screen.getString(R.string.listening_to, item(1).title)));
    }

    @Test
    public void refreshExpandsAnExpandablePlaylistAgain() {
        MenuItem refresh = optionsMenu().findItem(R.id.refresh);
        // Only expandable screens offer refresh.
        assertEquals(screenClass != Audio604817.class, refresh != null);
        if (refresh != null) {
            // while row 2 plays: it stays the current row, for the list and the service
            row(1).performClick();
            pump();
            // Clearing started means refresh must send exactly one EXPAND, with no LOAD and no
            // PLAY.
            started.clear();
            screen.onOptionsItemSelected(refresh);
            pump();
            assertEquals(Arrays.asList(screenClass.getSimpleName() + "_PlaylistManager EXPAND"), started);
            assertEquals(2, list().getAdapter().getItemCount());
            // The indicator on row 1 must still be visible after the list is rebuilt.
            assertEquals(View.VISIBLE, row(1).findViewById(R.id.indicator).getVisibility());
            assertEquals(1, audio.getPlaylist().getCurrentIndex());
            // prev moves from index 1 to 0, and the service's current uri must equal list row 0,
            // so the service now holds the refreshed playlist as well.
            click(R.id.prev);
            assertEquals(item(0).uri, audio.getCurrentItem().uri);
        }
    }

    @Test
    public void aPlayerErrorStaysOnScreen() {
        // Replaces setUp's provider for this test only: every track reports MEDIA_ERROR_UNKNOWN
        // 500 ms in.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(60000, 0);
            info.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return info;
        });
        row(1).performClick();
        pump();
        // Advancing the main looper by 500 ms fires the scheduled error.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(audio.isStopped());
        assertEquals(screen.getString(R.string.audio_player_error), text(R.id.track_title));
    }

    @Test
    public void setAsRingtoneAsksForBothPermissionsThenSetsIt() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // With WRITE_SETTINGS errored, the screen has to send the user to the system settings
        // screen before anything else.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        started.clear();
        contextMenu(0, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pump();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // The op is allowed before the result arrives, so the screen's check on return passes and
        // it moves on to ask for storage.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(request.requestedPermissions));
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        pump();
        // Exactly one SetRingtoneService run with a null action, recorded with the trailing space.
        assertEquals(Arrays.asList("SetRingtoneService "), started);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatusLineAndSkipsAStreamThatFailed() throws Exception {
        // A seven-field status line; 128 is the bitrate field and "Song" the station name.
        final String[] page = {"<html><body>12,1,40,100,9,128,Song</body></html>"};
        final AtomicInteger asked = new AtomicInteger();
        // Port 0 lets the system pick a free loopback port. The handler answers every path with
        // the current page and counts each request.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            asked.incrementAndGet();
            byte[] body = page[0].getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            AudioItem item = item(0);
            item.streamType = AudioItem.StreamType.LIVE;
            // Row 0's item becomes a live stream on this server, so the info entry fetches its
            // status line from here.
            item.uri = base + "/live";
            contextMenu(0, 6);
            assertTrue(infoText(R.id.title_text).endsWith("Song"));
            assertTrue(infoText(R.id.shoutcast_text).endsWith(screen.getString(R.string.metadata_bitrate, 128)));
            // From here on the page has no status line, so the dialog falls back to the item's
            // title and hides the status view.
            page[0] = "<html><body>Not found</body></html>";
            item.uri = base + "/down";
            for (int i = 0; i < 2; i++) {
                contextMenu(0, 6);
                assertEquals(item.title, infoText(R.id.title_text));
                assertEquals(View.GONE, info(R.id.shoutcast_text).getVisibility());
            }
            // Two requests in all: one for /live and one for the first /down. The second open of
            // /down must not ask again.
            assertEquals(2, asked.get());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTagsOrJustTheItemWhenItWillNotOpen() {
        String[] tags = {"Artist", "Album", "2001"};
        int[] keys = {METADATA_KEY_ARTIST, METADATA_KEY_ALBUM, METADATA_KEY_YEAR};
        for (int i = 0; i < 3; i++) {
            // The tags go under "asset", the source that setUp's descriptor transform gives every
            // asset.
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), keys[i], tags[i]);
        }
        AudioItem item = item(0);
        assertTrue(item.isAsset());
        contextMenu(0, 6);
        assertEquals("Artist Album 2001", infoText(R.id.artist_text) + " " + infoText(R.id.album_text) + " " + infoText(R.id.year_text));
        // With a uri that will not open, the dialog shows only the item's title and description
        // and hides the tag views.
        item.uri = "missing.wav";
        contextMenu(0, 6);
        assertEquals(item.title, infoText(R.id.title_text));
        assertEquals(item.description, infoText(R.id.description_text));
        assertEquals(View.GONE, info(R.id.artist_text).getVisibility());
    }

    @Test
    public void aFreshLaunchLeavesThisPlaylistsRunningTrackAlone() {
        row(1).performClick();
        pump();
        controller.close();
        started.clear();
        open(new Intent(app, screenClass));
        // The screen would play its first track on open, but the service is already playing row 1
        // of this playlist, so no PLAY is sent and index 1 stays.
        assertFalse(started.contains("AudioService PLAY"));
        assertTrue(audio.isPlaying());
        assertEquals(1, audio.getPlaylist().getCurrentIndex());
    }

    @Test
    public void reopeningFromTheNotificationDoesNotAutoplay() {
        click(R.id.pause);
        controller.close();
        started.clear();
        // The fromNotification extra suppresses autoplay, so the paused service stays paused.
        open(new Intent(app, screenClass).putExtra("fromNotification", true));
        assertFalse(started.contains("AudioService PLAY"));
        assertTrue(audio.isPaused());
    }
}
