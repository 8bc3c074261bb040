/*
 * Runs Loader, MetadataTask and AssetInfoTask to completion and collects, in order, everything
 * their listeners receive. Loader reads from a local HTTP server, while the tag tasks read tags
 * registered per data source with ShadowMediaMetadataRetriever. finish waits for the background
 * result and then idles the main looper, so the result callbacks have run before any assertion.
 */
package com.telderen.lagudjsungguhkumerasaresahlengkap;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
    /**
     * Holds StreamInfo objects, "text code" strings and TrackInfo or null, in call order.
     */
    private final List<Object> heard = new ArrayList<>();
    private final Loader.Listener listener = new Loader.Listener() {
        @Override
        public void onStreamInfo(StreamInfo info) {
            heard.add(info);
        }

        @Override
        public void onError(String html, int code) {
            // The tests expect the first argument to be the requested uri; it is stored joined
            // with the code.
            heard.add(html + " " + code);
        }
    };
    /**
     * Adds whatever the task reports, including null when no tags were read.
     */
    private final TrackInfoCallback callback = heard::add;
    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * The page is served only at /7.html, while the returned uri ends in /stream. Loader has to
     * find the page from the stream's host, since any other path gets the server's 404.
     */
    private String serve(String page) throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    private void finish(AsyncTask<?, ?, ?> task) throws Exception {
        // Waits up to 20 s for the background work and throws TimeoutException after that. Idling
        // then runs the callbacks posted to the main looper.
        task.get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tags(DataSource source) {
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "2001");
    }

    /**
     * The first entry must be a TrackInfo with all three tags, and the rest exactly nones nulls,
     * since new Object[n] holds n nulls.
     */
    private void assertTagsThenNone(int nones) {
        TrackInfo info = (TrackInfo) heard.remove(0);
        assertEquals("Artist Album 2001", info.artist + " " + info.album + " " + info.year);
        assertEquals(Arrays.asList(new Object[nones]), heard);
    }

    @Test
    public void loaderReadsTheStatusLine() throws Exception {
        finish(new Loader(listener).execute(serve("<html><body>12,1,40,100,9,128,Band - Song, live</body></html>")));
        StreamInfo info = (StreamInfo) heard.get(0);
        assertEquals(1, heard.size());
        // Fields are split on the first six commas only, so the station name keeps its own comma:
        // "Band - Song, live".
        assertEquals("12 1 40 100 9 128 Band - Song, live", info.currentListeners + " " + info.online + " "
                + info.peakListeners + " " + info.maxListeners + " " + info.uniqueListeners + " " + info.bitrate
                + " " + info.getStationName());
    }

    @Test
    public void loaderReportsTheUriAndClosesWithEmptyInfo() throws Exception {
        // A page without a status line gives onError with -3 and then StreamInfo.empty().
        String notStatus = serve("<html><body>Not found</body></html>");
        finish(new Loader(listener).execute(notStatus));
        // Binding and then closing a socket leaves a port with nothing listening, which gives -1
        // followed by empty info.
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        String closed = "http://127.0.0.1:" + socket.getLocalPort() + "/";
        socket.close();
        finish(new Loader(listener).execute(closed));
        assertEquals(Arrays.asList(notStatus + " -3", StreamInfo.empty(), closed + " -1", StreamInfo.empty()), heard);
    }

    @Test
    public void metadataTaskReadsRemoteTags() throws Exception {
        // a.mp3 has tags, b.mp3 has nothing registered, and c.mp3 throws, so the result is one
        // TrackInfo and two nulls.
        tags(DataSource.toDataSource("http://media.test/a.mp3"));
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("http://media.test/c.mp3"),
                new IllegalArgumentException());
        for (String file : new String[]{"a", "b", "c"}) {
            finish(new MetadataTask(callback).execute("http://media.test/" + file + ".mp3"));
        }
        assertTagsThenNone(2);
    }

    @Test
    public void assetInfoTaskReadsAssetTags() throws Exception {
        for (int i = 0; i < 2; i++) {
            File file = File.createTempFile("track", ".mp3");
            file.deleteOnExit();
            AssetFileDescriptor afd = new AssetFileDescriptor(
                    ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 10);
            if (i == 0) {
                // Only the first descriptor, keyed by offset 0 and length 10, gets tags; the
                // second must report null.
                tags(DataSource.toDataSource(afd.getFileDescriptor(), 0, 10));
            }
            finish(new AssetInfoTask(callback).execute(afd));
        }
        assertTagsThenNone(1);
    }
}
