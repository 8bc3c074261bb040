/*
 * Runs the same tests against the three screen-specific playlist managers. Each one is an
 * IntentService subclass whose resources are swapped for fake arrays, and it has static accessors
 * for the current playlist. setUp writes a small m3u list file, creates the manager, clears the
 * current playlist and records the manager's local broadcasts. run() calls the protected
 * onHandleIntent by reflection on the test thread, idles the looper, and returns a compact string
 * of what was broadcast plus the status kept in SharedPreferences. The tests cover expanding with
 * and without saving, saving, fresh and failed loads, and cancelling.
 */
package com.telderen.lagudjsungguhkumerasaresahlengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    static final String PKG = "com.telderen.lagudjsungguhkumerasaresahlengkap";
    /**
     * Extra keys share one prefix for every screen, while action names carry the screen name (see
     * prefix()).
     */
    static final String EXTRA = PKG + ".PlaylistManager.extra.";

    /** A screen's four arrays under the ids 1 to 4, the second entry naming a list file by URL. */
    static Resources arrays(Context context, String listUrl) {
        // Ids 1 to 4 select the rows files, titles, descriptions and types. Id 2, for example,
        // gives {"A", "List", "Radio"}, and any other id is outside the array.
        Resources base = context.getResources();
        return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                return new String[][] {
                        {"a.mp3", listUrl, "http://radio.test/live"},
                        {"A", "List", "Radio"},
                        {"da", "dl", "dr"},
                        {"asset", "playlist", "live"}}[id - 1];
            }
        };
    }

    /**
     * Always writes list.m3u in the files directory, replacing any earlier content. It returns a
     * file URI so the list can be given to the fake arrays as its URL.
     */
    static String writeList(Context context, String text) throws Exception {
        File file = new File(context.getFilesDir(), "list.m3u");
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(text);
        }
        return file.toURI().toString();
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        return Arrays.asList(
                new Object[] {"Audio604817", (Function<Resources, IntentService>) r -> new Audio604817_PlaylistManager() {
                    @Override
                    public Resources getResources() {
                        return r;
                    }
                }, (Consumer<Playlist>) Audio604817_PlaylistManager::setCurrentPlaylist,
                        (Supplier<Playlist>) Audio604817_PlaylistManager::getCurrentPlaylist},
                new Object[] {"Audio604822", (Function<Resources, IntentService>) r -> new Audio604822_PlaylistManager() {
                    @Override
                    public Resources getResources() {
                        return r;
                    }
                }, (Consumer<Playlist>) Audio604822_PlaylistManager::setCurrentPlaylist,
                        (Supplier<Playlist>) Audio604822_PlaylistManager::getCurrentPlaylist},
                new Object[] {"Audio604830", (Function<Resources, IntentService>) r -> new Audio604830_PlaylistManager() {
                    @Override
                    public Resources getResources() {
                        return r;
                    }
                }, (Consumer<Playlist>) Audio604830_PlaylistManager::setCurrentPlaylist,
                        (Supplier<Playlist>) Audio604830_PlaylistManager::getCurrentPlaylist});
    }

    private final String screen;
    private final Function<Resources, IntentService> factory;
    private final Consumer<Playlist> setCurrent;
    private final Supplier<Playlist> getCurrent;
    private final Application context = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private IntentService manager;
    private String listUrl;

    public PlaylistManagerTest(String screen, Function<Resources, IntentService> factory, Consumer<Playlist> setCurrent,
                               Supplier<Playlist> getCurrent) {
        this.screen = screen;
        this.factory = factory;
        this.setCurrent = setCurrent;
        this.getCurrent = getCurrent;
    }

    @Before
    public void setUp() throws Exception {
        // The list holds an absolute URL, a comment line, a blank line and a relative name.
        // Expanding it gives two tracks, so the expanded playlist has four: a.mp3, the two list
        // entries, and the radio stream.
        listUrl = writeList(context, "http://host.test/one.mp3\n# a comment\n\ntwo.mp3\n");
        // ServiceController.of wraps this exact instance, and create() runs its onCreate.
        manager = ServiceController.of(factory.apply(arrays(context, listUrl)), null).create().get();
        // The current playlist is static and shared by every test, so it is reset here.
        setCurrent.accept(null);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(prefix() + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /**
     * For example PKG + ".Audio604817.PlaylistManager.". Actions and broadcasts both start with
     * this.
     */
    private String prefix() {
        return PKG + "." + screen + ".PlaylistManager.";
    }

    private Intent intent(String action, String fileName) {
        Intent intent = new Intent(prefix() + "action." + action);
        if (fileName != null) {
            intent.putExtra(EXTRA + "FILENAME", fileName);
        }
        return intent;
    }

    /** Runs the job and returns "BROADCAST STATUS" for each broadcast it sent, and the kept status. */
    private String run(Intent intent) throws Exception {
        broadcasts.clear();
        // onHandleIntent is protected. Calling it by reflection runs the job synchronously,
        // instead of on the service's worker thread.
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(manager, intent);
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder sent = new StringBuilder();
        for (Intent b : broadcasts) {
            // Skips the prefix plus the 10 characters of "broadcast.", leaving a name such as
            // "PLAYLIST_SAVED". A missing STATUS extra is appended as "null".
            sent.append(b.getAction().substring(prefix().length() + 10)).append(' ')
                    .append(b.getStringExtra(EXTRA + "STATUS")).append(", ");
        }
        // The kept status is read from SharedPreferences named after the prefix without its
        // trailing dot, under key STATUS, and is null if it was never written.
        return sent + context.getSharedPreferences(PKG + "." + screen + ".PlaylistManager", Context.MODE_PRIVATE)
                .getString("STATUS", null);
    }

    /**
     * The resource ids 1 to 4 are the ones the fake arrays answer to, and save decides whether the
     * expanded playlist is also written to p.json.
     */
    private Intent expandIntent(boolean save) {
        Intent intent = intent("EXPAND", "p.json");
        String[] names = {"FILES_RES_ID", "TITLES_RES_ID", "DESCRIPTIONS_RES_ID", "TRACK_TYPES_RES_ID"};
        for (int i = 0; i < 4; i++) {
            intent.putExtra(EXTRA + names[i], i + 1);
        }
        return intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", save);
    }

    /**
     * An empty playlist whose id and activity class come from the screen, used as the current
     * playlist that jobs work on.
     */
    private Playlist base() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.id = screen + "/playlist_1";
        builder.activityClassName = screen;
        return builder.build();
    }

    @Test
    public void expandAndSaveThenLoadFresh() throws Exception {
        setCurrent.accept(base());
        // Expanding with save broadcasts EXPANDED, then SAVED, and leaves SAVED as the kept
        // status.
        assertEquals("PLAYLIST_EXPANDED null, PLAYLIST_SAVED null, SAVED", run(expandIntent(true)));
        Playlist expanded = getCurrent.get();
        assertEquals(Arrays.asList("a.mp3", "http://host.test/one.mp3", "two.mp3", "http://radio.test/live"),
                Arrays.asList(expanded.getUri(0), expanded.getUri(1), expanded.getUri(2), expanded.getUri(3)));
        assertEquals("one.mp3", expanded.getItem(1).title);
        // The absolute URL from the list is downloadable, and the relative "two.mp3" is treated as
        // an asset.
        assertTrue(expanded.getItem(1).isDownloadable() && expanded.getItem(2).isAsset());
        assertEquals(screen, expanded.folder);
        assertEquals(screen, expanded.activityClassName);
        assertTrue(expanded.getItem(3).streamType.isLiveStream());

        setCurrent.accept(null);
        // The file was saved moments ago, so the load reports FRESH, and the loaded playlist must
        // be identical to the expanded one.
        assertEquals("PLAYLIST_LOADED null, FRESH", run(intent("LOAD", "p.json")));
        Playlist loaded = getCurrent.get();
        assertTrue(loaded.isIdentical(expanded));
    }

    @Test
    public void expandWithoutSave() throws Exception {
        setCurrent.accept(base());
        assertEquals("PLAYLIST_EXPANDED null, EXPANDED", run(expandIntent(false)));
        assertEquals(4, getCurrent.get().size());
        assertFalse(new File(context.getFilesDir(), "p.json").exists());
    }

    @Test
    public void expandFailures() throws Exception {
        // With no current playlist the expand fails. After the list file is deleted it fails
        // again, and the current playlist is left with no tracks.
        assertEquals("ERROR ERROR_EXPANDING, ERROR_EXPANDING", run(expandIntent(true)));
        setCurrent.accept(base());
        new File(context.getFilesDir(), "list.m3u").delete();
        assertEquals("ERROR ERROR_EXPANDING, ERROR_EXPANDING", run(expandIntent(true)));
        assertEquals(0, getCurrent.get().size());
    }

    @Test
    public void loadStaleNotFoundUnreadableAndNoFileName() throws Exception {
        setCurrent.accept(base());
        run(intent("SAVE", "p.json"));
        File file = new File(context.getFilesDir(), "p.json");
        // Rewrites savedTime to the small value 1000 so the saved file looks far older than the
        // allowed age.
        Files.writeString(file.toPath(), Files.readString(file.toPath()).replaceAll("\"savedTime\":\\d+", "\"savedTime\":1000"));
        // without a max age extra a load allows one day
        assertEquals("PLAYLIST_NOT_LOADED STALE, STALE", run(intent("LOAD", "p.json")));
        // A missing file gives NOT_FOUND and unreadable content gives ERROR_LOADING, both as
        // PLAYLIST_NOT_LOADED. An empty file name gives an ERROR broadcast instead.
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND, NOT_FOUND", run(intent("LOAD", "none.json")));
        Files.writeString(file.toPath(), "no playlist");
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING, ERROR_LOADING", run(intent("LOAD", "p.json")));
        assertEquals("ERROR ERROR_LOADING, ERROR_LOADING", run(intent("LOAD", "")));
        assertTrue(getCurrent.get().size() == 0);
    }

    @Test
    public void saveWithoutPlaylistOrFileName() throws Exception {
        // Saving fails when there is no current playlist, and also when the file name extra is
        // absent.
        assertEquals("ERROR ERROR_SAVING, ERROR_SAVING", run(intent("SAVE", "p.json")));
        setCurrent.accept(base());
        assertEquals("ERROR ERROR_SAVING, ERROR_SAVING", run(intent("SAVE", null)));
        assertEquals("PLAYLIST_SAVED null, SAVED", run(intent("SAVE", "p.json")));
    }

    @Test
    public void cancelStopsLaterJobs() throws Exception {
        setCurrent.accept(base());
        run(intent("SAVE", "p.json"));
        // The cancel goes through onStartCommand rather than run(). Every job handled after it
        // reports a CANCELLED status, and no track becomes current.
        manager.onStartCommand(intent("CANCEL", null), 0, 1);
        assertEquals("ERROR CANCELLED_LOADING, CANCELLED_LOADING", run(intent("LOAD", "p.json")));
        assertEquals("ERROR CANCELLED_EXPANDING, CANCELLED_EXPANDING", run(expandIntent(false)));
        assertNull(getCurrent.get().getCurrentItem());
    }
}
