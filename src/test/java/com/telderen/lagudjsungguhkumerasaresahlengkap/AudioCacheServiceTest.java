/*
 * Drives AudioCacheService under Robolectric against a local HTTP server. The server answers .html
 * paths with a small page and any other path with 20000 bytes of audio. The service starts intent
 * services for its downloads, saves and loads. The tests take these from the shadow application
 * and run them one by one in run(), so each step happens in a known order on the test thread. The
 * services' local broadcasts are collected in broadcasts and inspected afterwards with last().
 */
package com.telderen.lagudjsungguhkumerasaresahlengkap;

import static android.os.Looper.getMainLooper;
import static com.telderen.lagudjsungguhkumerasaresahlengkap.AudioCacheService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * This is the body served for audio paths; setUp sets audio[7] so the downloaded file is
     * compared against a body that is not uniform.
     */
    private final byte[] audio = new byte[20000];
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Simple names of the intent services that run() executed, in order.
     */
    private final List<String> ran = new ArrayList<>();
    /**
     * Intents aimed at AudioCacheService itself, such as the PLAY pending intent; run() records
     * these instead of running them.
     */
    private final List<Intent> others = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private HttpServer server;
    private String base;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and base is built from the port it chose.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean html = exchange.getRequestURI().getPath().endsWith(".html");
            byte[] body = html ? "<html></html>".getBytes() : audio;
            // The service judges the answer by this content type; anHtmlAnswerIsRefused expects
            // text/html in the error message.
            exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        audio[7] = 42;
        // With this executor, AsyncTasks run straight away on the calling thread instead of being
        // queued.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        NetworkUtils.init(app);
        IntentFilter filter = new IntentFilter(ACTION_DOWNLOADED);
        filter.addAction(ACTION_ALREADY_IN_CACHE);
        filter.addAction(ACTION_ERROR);
        filter.addAction(ACTION_DELETED);
        // Listing CATEGORY_DEFAULT lets broadcasts that carry that category match the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        start();
    }

    @After
    public void tearDown() {
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop(0);
    }

    // A fresh service as the screens bind it, with the process-wide registry empty
    private void start() throws Exception {
        for (String name : new String[] {"audio_cache.dat", "old.dat", "other.dat"}) {
            AudioCacheService.registerCache(name, null);
        }
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        // Setting the index file may start services. run() finishes them, and the broadcasts they
        // send are then cleared so each test sees only its own.
        service.setCurrentFile("audio_cache.dat");
        run();
        broadcasts.clear();
    }

    // Runs the started intent services in order, delivering their broadcasts
    private void run() throws Exception {
        // Idling first delivers work the service posted to the main looper, which may start more
        // services.
        shadowOf(getMainLooper()).idle();
        // The loop checks again after every run, so services started by a service that just ran
        // are run too.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            Class<?> c = Class.forName(intent.getComponent().getClassName());
            if (c == AudioCacheService.class) {
                others.add(intent);
                continue;
            }
            ran.add(c.getSimpleName());
            // Each intent gets a freshly created instance; onHandleIntent is protected, so it is
            // called by reflection.
            Object s = Robolectric.buildIntentService(c.asSubclass(android.app.IntentService.class), intent).create().get();
            c.getDeclaredMethod("onHandleIntent", Intent.class).invoke(s, intent);
            // Idling after each handler delivers its local broadcasts before the next service
            // runs.
            shadowOf(getMainLooper()).idle();
        }
    }

    private Intent last(String action) {
        // The latest broadcast with that action wins; the result is null when none arrived.
        Intent found = null;
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(action)) found = intent;
        }
        return found;
    }

    private String download() throws Exception {
        String uri = base + "song.mp3";
        // The PendingIntent targets AudioCacheService, so when it fires, run() files it under
        // others.
        PendingIntent play = PendingIntent.getService(app, 0,
                new Intent("PLAY", null, app, AudioCacheService.class), PendingIntent.FLAG_IMMUTABLE);
        assertTrue(service.download(uri, false, true, play));
        run();
        return uri;
    }

    @Test
    public void downloadsATrackIntoTheCache() throws Exception {
        String uri = download();
        String path = service.getCachePath(uri);
        assertArrayEquals(audio, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isInCache(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(uri).state);
        assertEquals(path, last(ACTION_DOWNLOADED).getStringExtra(EXTRA_TO_PATH));
        // The download fired the PLAY pending intent that was handed to download().
        assertEquals("PLAY", others.get(0).getAction());
        // The service leaves the foreground once the download is done.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aCachedTrackIsNotDownloadedAgain() throws Exception {
        String uri = download();
        // Cleared so only services started by the second request are seen.
        ran.clear();
        assertTrue(service.download(uri, false, false, null));
        run();
        assertFalse(ran.contains("FileDownloader"));
        // A request for a file that is already cached leaves it READY rather than DOWNLOADED.
        assertEquals(CacheItem.CacheState.READY, service.getCacheItem(uri).state);
        assertEquals(service.getCachePath(uri), last(ACTION_ALREADY_IN_CACHE).getStringExtra(EXTRA_TO_PATH));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void anHtmlAnswerIsRefused() throws Exception {
        String uri = base + "page.html";
        // The server answers 200, so the refusal rests on the text/html content type alone.
        assertTrue(service.queueDownload(uri));
        run();
        assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(uri).state);
        assertFalse(service.isInCache(uri));
        assertFalse(new File(service.getCachePath(uri)).exists());
        assertEquals(uri, last(ACTION_ERROR).getStringExtra(EXTRA_FILE));
        assertTrue(last(ACTION_ERROR).getStringExtra(EXTRA_ERROR_MESSAGE).contains("text/html"));
    }

    @Test
    public void aCancelStopsTheDownload() throws Exception {
        String uri = base + "song.mp3";
        service.queueDownload(uri);
        service.cancelDownload(uri);
        // Both intents are taken by hand, not through run(), so the cancel can be delivered before
        // the download starts.
        Intent download = shadowOf(app).getNextStartedService();
        Intent cancel = shadowOf(app).getNextStartedService();
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, download).create().get();
        // The cancel reaches the downloader through onStartCommand before onHandleIntent runs the
        // download, which is the order a cancel takes while the download is still queued.
        downloader.onStartCommand(cancel, 0, 1);
        downloader.onHandleIntent(download);
        // run() then delivers the downloader's results to the service.
        run();
        assertEquals(CacheItem.CacheState.CANCELLED, service.getCacheItem(uri).state);
        assertFalse(new File(service.getCachePath(uri)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deletesACachedFile() throws Exception {
        String uri = download();
        String path = service.getCachePath(uri);
        assertTrue(service.deleteCached(uri));
        run();
        assertFalse(new File(path).exists());
        assertFalse(service.isInCache(uri));
        assertEquals(path, last(ACTION_DELETED).getStringExtra(EXTRA_TO_PATH));
    }

    @Test
    public void savesTheIndexAndLoadsItBack() throws Exception {
        String uri = download();
        String path = service.getCachePath(uri);
        // The new service from start() begins with an empty registry, so it can only find the
        // track through the saved index file.
        controller.destroy();
        start();
        assertTrue(service.isInCache(uri));
        assertEquals(path, service.getCachePath(uri));
    }

    @Test
    public void loadIfNotFoundMergesAnOldIndexOnce() throws Exception {
        // Writes an index with one cached entry to old.dat, the file that loadIfNotFound then
        // merges.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setFilename("key", "file.mp3");
        old.setCached("key", true);
        File oldFile = app.getFileStreamPath("old.dat");
        old.write(oldFile);
        service.loadIfNotFound("old.dat");
        run();
        assertTrue(service.isInCache("key"));
        // The merged file is deleted after the merge.
        assertFalse(oldFile.exists());
        service.loadIfNotFound("old.dat");
        // No service starts on the second call, so the merge runs only once.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aDownloadForAnotherIndexIsRecordedThere() throws Exception {
        String uri = base + "song.mp3";
        service.queueDownload(uri);
        // The current index changes before the queued download runs, so the result has to be
        // written to the index it was queued for.
        service.setCurrentFile("other.dat");
        run();
        assertTrue(ran.contains("AudioCacheUpdater"));
        // The record is read straight from disk and is found in audio_cache.dat, not just in the
        // in-memory index.
        assertTrue(AudioCacheMap.read(app.getFileStreamPath("audio_cache.dat")).isCached(uri));
        assertEquals(uri, last(ACTION_DOWNLOADED).getStringExtra(EXTRA_FROM_URI));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aFailedDownloadForAnotherIndexStillEnds() throws Exception {
        service.queueDownload(base + "page.html");
        service.setCurrentFile("other.dat");
        run();
        // Even a failed download for another index ends the foreground state.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aChangeWhileTheIndexIsSavedIsSavedNext() throws Exception {
        service.setStatus("key", CacheItem.CacheState.QUEUED);
        // Starts a save. The saver intent is taken and run by hand so a change can be made between
        // the write and the service hearing SAVED.
        service.onStartCommand(new Intent(service.ACTION_SAVE_CACHE), 0, 1);
        Intent save = shadowOf(app).getNextStartedService();
        Robolectric.buildIntentService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
        // written; the change comes before the saver's SAVED is heard
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        service.setStatus("key", CacheItem.CacheState.ERROR);
        run();
        // The ONLY_IF_CHANGED save still writes, because the ERROR set after the save counts as a
        // change.
        service.onStartCommand(new Intent(service.ACTION_SAVE_CACHE)
                .putExtra("com.telderen.lagudjsungguhkumerasaresahlengkap.extra.ONLY_IF_CHANGED", true), 0, 1);
        run();
        assertEquals(CacheItem.CacheState.ERROR,
                AudioCacheMap.read(app.getFileStreamPath("audio_cache.dat")).getStatus("key"));
    }
}
