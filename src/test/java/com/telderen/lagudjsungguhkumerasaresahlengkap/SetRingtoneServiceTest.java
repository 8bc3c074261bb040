/*
 * Runs SetRingtoneService synchronously against an in-memory MediaStore provider and records each
 * local broadcast it sends. Every sound becomes a new audio row, and the test registers an output
 * stream for that row's uri before the service runs. This lets it check the copied bytes, the type
 * flag on the row, and the system default for each ringtone type.
 */
package com.telderen.lagudjsungguhkumerasaresahlengkap;

import static android.media.RingtoneManager.TYPE_ALARM;
import static android.media.RingtoneManager.TYPE_NOTIFICATION;
import static android.media.RingtoneManager.TYPE_RINGTONE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Action and extra names are the service's full class name followed by a suffix.
     */
    private static final String PREFIX = "com.telderen.lagudjsungguhkumerasaresahlengkap.SetRingtoneService.";
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> actions = new ArrayList<>();
    private AudioStore store;

    /** The host's audio store: rows in memory; the test hands each sound its output stream. */
    public static class AudioStore extends ContentProvider {
        /**
         * Inserted values in insertion order. insert appends the list size after adding, so ids
         * are 1-based: the first insert returns .../1, matching uri(1).
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public String getType(Uri uri) {
            return "audio/mpeg";
        }

        @Override
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }
    }

    @Before
    public void setUp() {
        // Registering under MediaStore.AUTHORITY makes the service's inserts into MediaStore audio
        // uris land in this provider.
        store = Robolectric.setupContentProvider(AudioStore.class, MediaStore.AUTHORITY);
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        // A filter that lists categories still matches intents whose categories are all in it, so
        // broadcasts carrying DEFAULT are received as well.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                actions.add(intent.getAction());
            }
        }, filter);
    }

    /**
     * handleIntent runs the service's work on this thread. Idling then delivers the broadcasts
     * that LocalBroadcastManager posted to the main looper.
     */
    private void setSound(AudioItem item, int type) {
        Intent intent = new Intent(context, SetRingtoneService.class)
                .putExtra(PREFIX + "AUDIO_ITEM", item)
                .putExtra(PREFIX + "AUDIO_FOLDER", "tracks")
                .putExtra(PREFIX + "RINGTONE_TYPE", type);
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The uri AudioStore.insert returns for the id-th insert at EXTERNAL_CONTENT_URI.
     */
    private static Uri uri(int id) {
        return ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
    }

    @Test
    public void eachTypeBecomesTheDefaultOfThatTypeAndIsAnnounced() throws Exception {
        byte[] bytes = {1, 2, 3, 4};
        File track = temp.newFile("song.mp3");
        Files.write(track.toPath(), bytes);
        int[] types = {TYPE_RINGTONE, TYPE_NOTIFICATION, TYPE_ALARM};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE,
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM};
        ByteArrayOutputStream[] sounds = new ByteArrayOutputStream[3];
        for (int i = 0; i < 3; i++) {
            sounds[i] = new ByteArrayOutputStream();
            // The stream must be registered before the service runs: call i inserts row i+1, and
            // the copied sound is written to that row's uri.
            shadowOf(context.getContentResolver()).registerOutputStream(uri(i + 1), sounds[i]);
            setSound(new AudioItem("Song", null, track.toURI().toString(), AudioItem.StreamType.FILE), types[i]);
        }
        for (int i = 0; i < 3; i++) {
            // Each type's default must point at its own row, and row i must carry the flag for
            // types[i].
            assertEquals(uri(i + 1), RingtoneManager.getActualDefaultRingtoneUri(context, types[i]));
            assertTrue(store.rows.get(i).getAsBoolean(flags[i]));
            assertEquals(PREFIX + "RINGTONE_SET", actions.get(i));
            // Every registered stream must receive the file's four bytes.
            assertArrayEquals(bytes, sounds[i].toByteArray());
        }
    }

    @Test
    public void aMissingTrackSendsErrorAndChangesNoDefault() {
        // An asset that is not there must insert no row, leave the default null, and send exactly
        // one ERROR broadcast.
        setSound(new AudioItem("Gone", null, "gone.mp3", AudioItem.StreamType.ASSET), TYPE_RINGTONE);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, TYPE_RINGTONE));
        assertTrue(store.rows.isEmpty());
        assertEquals(Collections.singletonList(PREFIX + "ERROR"), actions);
    }
}
