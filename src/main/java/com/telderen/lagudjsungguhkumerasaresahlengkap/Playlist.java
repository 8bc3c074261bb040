package com.telderen.lagudjsungguhkumerasaresahlengkap;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * The tracks of a screen with the current track, the repeat and shuffle modes, and what the
 * playlist managers save of it. The id is a path: its folder part is the asset folder of the
 * playlist's asset tracks ("Audio604817/playlist_1" keeps them in assets/Audio604817/).
 */
public class Playlist {

    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    /**
     * MANUAL is a user's skip; COMPLETED is the end of a track, which repeats a track under
     * ONE_TRACK.
     */
    public enum AdvanceReason {
        MANUAL, COMPLETED
    }

    public enum PlaylistSource {
        AUTOMATIC
    }

    private static final Random random = new Random();

    public String id;
    public String name;
    public String folder;
    public String description;
    public String author;
    public String category;
    public String imageUrl;
    public int version;
    public String activityClassName;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    // index of the current track, -1 for none
    public int currentTrack = -1;
    // playback position in the current track, in milliseconds
    public int currentPosition;

    private final List<AudioItem> items;
    // the play order under SHUFFLE: order[n] is the index of the n-th track played
    private int[] order;

    Playlist(List<AudioItem> items) {
        this.items = items;
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    /**
     * True when the arrays hold an entry that expanding replaces by the tracks of its list.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.StreamType.fromName(types[i]) == AudioItem.StreamType.PLAYLIST && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Waits until a save or load running on another thread is done with its playlist, so the
     * playlists compared next are seen whole.
     */
    public static void sync() {
        synchronized (Playlist.class) {
        }
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentTrack;
    }

    public void setCurrentIndex(int index) {
        if (isValidIndex(index)) {
            currentTrack = index;
        }
    }

    public AudioItem getCurrentItem() {
        return getItem(currentTrack);
    }

    public boolean isCurrent(int index) {
        return index == currentTrack;
    }

    public int indexOfItem(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the track to play next; false when there is none (the end without ALL_TRACKS).
     */
    public synchronized boolean next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentTrack)) {
            return true;
        }
        int position = positionOf(currentTrack) + 1;
        if (position >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentTrack = trackAt(position);
        return true;
    }

    /**
     * Moves to the track played before; false at the first one without ALL_TRACKS.
     */
    public synchronized boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        int position = positionOf(currentTrack) - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = items.size() - 1;
        }
        currentTrack = trackAt(position);
        return true;
    }

    /**
     * Draws a new play order for SHUFFLE that starts with the current track.
     */
    public synchronized void shuffle() {
        for (int i = order.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int swap = order[i];
            order[i] = order[j];
            order[j] = swap;
        }
        for (int i = 0; i < order.length; i++) {
            if (order[i] == currentTrack) {
                order[i] = order[0];
                order[0] = currentTrack;
            }
        }
    }

    private int positionOf(int track) {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return track;
        }
        for (int i = 0; i < order.length; i++) {
            if (order[i] == track) {
                return i;
            }
        }
        return -1;
    }

    private int trackAt(int position) {
        return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
    }

    /**
     * The same playlist: the same id, whatever its tracks and state.
     */
    public boolean matches(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * The same tracks in the same play order.
     */
    public boolean hasSameOrder(Playlist other) {
        if (other == null || other.items.size() != items.size() || !Arrays.equals(order, other.order)) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The same playlist with the same tracks in the same state: current track and modes.
     */
    public boolean isIdentical(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof Playlist)) {
            return false;
        }
        Playlist other = (Playlist) o;
        return matches(other) && hasSameOrder(other) && currentTrack == other.currentTrack
                && repeatMode == other.repeatMode && shuffleMode == other.shuffleMode;
    }

    /**
     * Builds a playlist from a screen's four string arrays: track files, titles, descriptions
     * and types. Entries of type "playlist" are left out: only expanding reads them.
     */
    public static class PlaylistBuilder {
        public String id;
        public String name;
        public String description;
        public String author;
        public String category;
        public String imageUrl;
        public int version;
        public String activityClassName;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public int currentTrack = -1;
        public int currentPosition;
        final List<AudioItem> items = new ArrayList<AudioItem>();

        public PlaylistBuilder(Context context) {
        }

        PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistBuilder fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesRes);
            String[] titles = resources.getStringArray(titlesRes);
            String[] descriptions = resources.getStringArray(descriptionsRes);
            String[] types = resources.getStringArray(typesRes);
            for (int i = 0; i < files.length; i++) {
                AudioItem.StreamType type = AudioItem.StreamType.fromName(i < types.length ? types[i] : null);
                if (type != AudioItem.StreamType.PLAYLIST) {
                    items.add(new AudioItem(entry(titles, i), entry(descriptions, i), files[i], type));
                }
            }
            return this;
        }

        static String entry(String[] array, int index) {
            return index < array.length ? array[index] : "";
        }

        public Playlist build() {
            Playlist playlist = new Playlist(new ArrayList<AudioItem>(items));
            playlist.id = id;
            playlist.name = name;
            playlist.folder = id != null && id.lastIndexOf('/') > 0 ? id.substring(0, id.lastIndexOf('/')) : null;
            playlist.description = description;
            playlist.author = author;
            playlist.category = category;
            playlist.imageUrl = imageUrl;
            playlist.version = version;
            playlist.activityClassName = activityClassName;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.currentTrack = playlist.isValidIndex(currentTrack) ? currentTrack : (items.isEmpty() ? -1 : 0);
            playlist.currentPosition = currentPosition;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /**
     * Builds a playlist from the arrays, replacing each entry of type "playlist" by the tracks of
     * the list at its URL (one URI a line; blank lines and lines starting with '#' are skipped).
     * build() gives null when a list could not be read or the expansion was cancelled.
     */
    public static class PlaylistExpander extends PlaylistBuilder {
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        public PlaylistExpander(String id, String name) {
            super(id, name);
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            setState(PlaylistLoader.LoaderState.RUNNING);
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                AudioItem.StreamType type = AudioItem.StreamType.fromName(i < types.length ? types[i] : null);
                if (type != AudioItem.StreamType.PLAYLIST) {
                    items.add(new AudioItem(entry(titles, i), entry(descriptions, i), files[i], type));
                    continue;
                }
                try {
                    InputStream in = new URL(files[i]).openStream();
                    try {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                        String line;
                        while ((line = reader.readLine()) != null && !isCancelled()) {
                            line = line.trim();
                            if (line.length() > 0 && !line.startsWith("#")) {
                                String title = Uri.parse(line).getLastPathSegment();
                                items.add(new AudioItem(title != null ? title : line, entry(descriptions, i), line, AudioItem.StreamType.FILE));
                            }
                        }
                    } finally {
                        in.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    setState(PlaylistLoader.LoaderState.ERROR);
                    return this;
                }
            }
            setState(PlaylistLoader.LoaderState.DONE);
            return this;
        }

        @Override
        public Playlist build() {
            return state == PlaylistLoader.LoaderState.DONE ? super.build() : null;
        }

        // a cancel stays
        private synchronized void setState(PlaylistLoader.LoaderState newState) {
            if (state != PlaylistLoader.LoaderState.CANCELLED) {
                state = newState;
            }
        }

        public synchronized void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }
    }

    /**
     * Saves a playlist as JSON in the app's files with the time it was saved, and loads it back.
     * A file that is no playlist JSON leaves the loader in ERROR.
     */
    public static class PlaylistLoader {
        public enum LoaderState {
            PENDING, RUNNING, DONE, ERROR, CANCELLED
        }

        public volatile LoaderState state = LoaderState.PENDING;
        // when the loaded file was saved, in milliseconds since 1970
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public void load(Context context, String fileName) throws IOException {
            state = LoaderState.RUNNING;
            StringBuilder text = new StringBuilder();
            InputStream in = context.openFileInput(fileName);
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                String line;
                while ((line = reader.readLine()) != null && !isCancelled()) {
                    text.append(line).append('\n');
                }
            } finally {
                in.close();
            }
            if (isCancelled()) {
                return;
            }
            synchronized (Playlist.class) {
                try {
                    JSONObject json = new JSONObject(text.toString());
                    timestamp = json.getLong("savedTime");
                    JSONArray jsonItems = json.getJSONArray("items");
                    PlaylistBuilder builder = new PlaylistBuilder(json.optString("id", null), json.optString("name", null));
                    for (int i = 0; i < jsonItems.length(); i++) {
                        JSONObject jsonItem = jsonItems.getJSONObject(i);
                        AudioItem item = new AudioItem(jsonItem.optString("title", null), jsonItem.optString("description", null),
                                jsonItem.getString("uri"), AudioItem.StreamType.valueOf(jsonItem.getString("type")));
                        item.album = jsonItem.optString("album", null);
                        item.artist = jsonItem.optString("artist", null);
                        item.year = jsonItem.optString("year", null);
                        builder.items.add(item);
                    }
                    builder.description = json.optString("description", null);
                    builder.author = json.optString("author", null);
                    builder.category = json.optString("category", null);
                    builder.imageUrl = json.optString("imageUrl", null);
                    builder.version = json.optInt("version");
                    builder.activityClassName = json.optString("activityClassName", null);
                    builder.source = PlaylistSource.valueOf(json.getString("source"));
                    builder.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                    builder.currentTrack = json.getInt("currentTrack");
                    builder.currentPosition = json.optInt("currentPosition");
                    Playlist loaded = builder.build();
                    loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                    JSONArray jsonOrder = json.getJSONArray("order");
                    for (int i = 0; i < jsonOrder.length() && i < loaded.order.length; i++) {
                        loaded.order[i] = jsonOrder.getInt(i);
                    }
                    playlist = loaded;
                    state = LoaderState.DONE;
                } catch (JSONException | IllegalArgumentException e) {
                    e.printStackTrace();
                    state = LoaderState.ERROR;
                }
            }
        }

        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        public void save(Context context, String fileName) throws IOException {
            state = LoaderState.RUNNING;
            String text;
            synchronized (Playlist.class) {
                try {
                    JSONObject json = new JSONObject();
                    JSONArray jsonItems = new JSONArray();
                    JSONArray jsonOrder = new JSONArray();
                    for (int i = 0; i < playlist.items.size(); i++) {
                        AudioItem item = playlist.items.get(i);
                        jsonItems.put(new JSONObject().put("title", item.title).put("description", item.description)
                                .put("uri", item.uri).put("type", item.streamType.name()).put("album", item.album)
                                .put("artist", item.artist).put("year", item.year));
                        jsonOrder.put(playlist.order[i]);
                    }
                    json.put("id", playlist.id).put("name", playlist.name).put("description", playlist.description)
                            .put("author", playlist.author).put("category", playlist.category).put("imageUrl", playlist.imageUrl)
                            .put("version", playlist.version).put("activityClassName", playlist.activityClassName)
                            .put("source", playlist.source.name()).put("repeatMode", playlist.repeatMode.name())
                            .put("shuffleMode", playlist.shuffleMode.name()).put("currentTrack", playlist.currentTrack)
                            .put("currentPosition", playlist.currentPosition).put("items", jsonItems).put("order", jsonOrder);
                    timestamp = System.currentTimeMillis();
                    json.put("savedTime", timestamp);
                    text = json.toString();
                } catch (JSONException e) {
                    state = LoaderState.ERROR;
                    throw new IOException(e);
                }
            }
            OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            try {
                out.write(text.getBytes("UTF-8"));
            } finally {
                out.close();
            }
            state = LoaderState.DONE;
        }

        public boolean hasError() {
            return state == LoaderState.ERROR;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }
    }
}
