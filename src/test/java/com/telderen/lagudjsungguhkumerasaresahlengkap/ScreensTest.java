package com.telderen.lagudjsungguhkumerasaresahlengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[]{Audio604817.class}, new Object[]{Audio604830.class});
    }

    private final Class<? extends AndromoActivity> screenClass;
    private final Application app = RuntimeEnvironment.getApplication();
    // the services the screen started, as "Class ACTION"
    private final List<String> started = new ArrayList<>();
    private AudioService audio;
    private ActivityController<? extends AndromoActivity> controller;
    private AndromoActivity screen;

    public ScreensTest(Class<? extends AndromoActivity> screenClass) {
        this.screenClass = screenClass;
    }

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        audio = Robolectric.setupService(AudioService.class);
        AudioCacheService cache = Robolectric.setupService(AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        open(new Intent(app, screenClass));
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager outlives the test: the screen's receivers must go.
        controller.close();
    }

    private void open(Intent intent) {
        controller = Robolectric.buildActivity(screenClass, intent).setup();
        screen = controller.get();
        pump();
    }

    // The host's part: hands the intents the app started to the services, as Android would.
    private void pump() {
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            String name = intent.getComponent().getClassName();
            String action = intent.getAction();
            String job = name.substring(name.lastIndexOf('.') + 1) + " " + (action == null ? "" : action.substring(action.lastIndexOf('.') + 1));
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

    private View row(int position) {
        RecyclerView list = list();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void theListShowsTheShippedPlaylist() throws Exception {
        boolean expanded = screenClass == Audio604830.class;
        String prefix = screenClass.getSimpleName() + "_PlaylistManager ";
        // a fresh start plays the first track
        assertEquals(expanded ? Arrays.asList(prefix + "LOAD", prefix + "EXPAND", "AudioService PLAY")
                : Arrays.asList("AudioService PLAY"), started);
        // 604830's one entry is a list of tracks, one a line, each named by its asset
        String[] titles = expanded ? new java.util.Scanner(app.getAssets().open(
                "Audio604830/" + app.getResources().getStringArray(R.array.Audio604830_track_files)[0])).useDelimiter("\\A").next()
                .replaceAll("#.*\n", "").trim().split("\\s+")
                : app.getResources().getStringArray(R.array.Audio604817_track_titles);
        assertEquals(titles.length, list().getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) row(i).findViewById(R.id.title)).getText().toString());
        }
        started.clear();
        controller.pause().stop();
        pump();
        assertEquals(expanded ? Arrays.asList(prefix + "SAVE") : Arrays.asList(), started);
    }

    @Test
    public void aRowTapPlaysAndTheControlsFollowTheService() {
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
}
