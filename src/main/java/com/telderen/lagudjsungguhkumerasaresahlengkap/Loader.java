/*
 * The stream URI passed to execute is fetched and parsed off the main thread; uri and error are
 * left in fields for onPostExecute, which calls the listener on the main thread. A null result is
 * the failure signal, so the listener always gets exactly one onStreamInfo.
 */
package com.telderen.lagudjsungguhkumerasaresahlengkap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
    Reads the live stats of a stream from its server's /7.html status line:
    <html><body>CURRENTLISTENERS,STATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE</body></html>
    On failure the listener hears onError with the stream URI and a code (-1 the server could not be
    reached or read, -3 the answer is no status line), then onStreamInfo(StreamInfo.empty()).
 */
public class Loader extends AudioTask<String, StreamInfo> {
    public static final int ERROR_CONNECTION = -1;
    public static final int ERROR_FORMAT = -3;

    /**
     * DOTALL lets the title span line breaks, and the greedy last group runs to the final </body>;
     * the six counts must be plain digits.
     */
    private static final Pattern STATUS_LINE =
            Pattern.compile("<body>(\\d+),(\\d+),(\\d+),(\\d+),(\\d+),(\\d+),(.*)</body>", Pattern.DOTALL);

    public interface Listener {
        void onStreamInfo(StreamInfo info);

        void onError(String html, int code);
    }

    private final Listener listener;
    private String uri;
    private int error;

    public Loader(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamInfo doInBackground(String... params) {
        uri = params[0];
        String page;
        try {
            // The absolute path replaces the stream's path but keeps its host and port: a stream
            // at port 8000 with path /stream yields /7.html on that same host and port.
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(uri), "/7.html").openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // The server hands the status page only to browsers; anyone else gets the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                // The whole body is buffered before parsing; a connect or read stall over ten
                // seconds throws and ends in ERROR_CONNECTION.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
                page = out.toString("UTF-8");
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            error = ERROR_CONNECTION;
            return null;
        }
        Matcher m = STATUS_LINE.matcher(page);
        if (!m.find()) {
            error = ERROR_FORMAT;
            return null;
        }
        // Groups 1 to 6 go to StreamInfo in the status line's order, and the title is trimmed.
        return new StreamInfo(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)),
                Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4)), Integer.parseInt(m.group(5)),
                Integer.parseInt(m.group(6)), m.group(7).trim());
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        if (info == null) {
            listener.onError(uri, error);
            info = StreamInfo.empty();
        }
        listener.onStreamInfo(info);
    }
}
