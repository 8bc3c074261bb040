/*
 * Handles one request per intent on the IntentService worker thread. It picks the store column and
 * public folder for the requested sound type, opens the track and inserts a new row into the
 * external audio store. It then copies the bytes into that row and only afterwards makes the row
 * the default sound. Any exception on this path, including an unknown type or a missing item, ends
 * in the ERROR broadcast. A row already inserted is deleted so no half-copied entry stays behind.
 */
package com.telderen.lagudjsungguhkumerasaresahlengkap;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track (an asset of the playlist folder, or a file at a URL) into the shared audio store
 * as a ringtone, notification or alarm sound and makes it the default sound of that type. The
 * screens hear the outcome as a local RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Extras and broadcast actions all share this prefix, so senders and receivers must build
     * their names from the same string.
     */
    private static final String PREFIX = "com.telderen.lagudjsungguhkumerasaresahlengkap.SetRingtoneService.";

    public SetRingtoneService() {
        super(SetRingtoneService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Without this extra, the request sets the phone ringtone.
        int ringtoneType = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String action = PREFIX + "RINGTONE_SET";
        Uri soundUri = null;
        try {
            String column;
            String directory;
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    column = MediaStore.Audio.AudioColumns.IS_RINGTONE;
                    directory = Environment.DIRECTORY_RINGTONES;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    column = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
                    directory = Environment.DIRECTORY_NOTIFICATIONS;
                    break;
                case RingtoneManager.TYPE_ALARM:
                    column = MediaStore.Audio.AudioColumns.IS_ALARM;
                    directory = Environment.DIRECTORY_ALARMS;
                    break;
                default:
                    // Thrown inside the try, so an unknown type becomes the ERROR broadcast like
                    // any other failure.
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
            // Assets sit under the playlist folder when one is set, as the screens open them.
            InputStream in = item.isAsset()
                    ? getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri)
                    : new URL(item.uri).openStream();
            try {
                // The name is the uri's last segment, for example "a.mp3" from "songs/a.mp3". It
                // is the display name and, before Android 10, also the file name on disk.
                String fileName = Uri.parse(item.uri).getLastPathSegment();
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.TITLE, item.title);
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                // The type is looked up from the file extension; when the map knows no type for
                // it, the value is null.
                values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
                        .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(fileName)));
                values.put(column, true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                } else {
                    // Before Android 10 the store opens the file named by DATA.
                    File dir = Environment.getExternalStoragePublicDirectory(directory);
                    dir.mkdirs();
                    values.put(MediaStore.MediaColumns.DATA, new File(dir, fileName).getPath());
                }
                // soundUri is set before the copy so that the catch below can delete the row if
                // the copy fails.
                soundUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                OutputStream out = getContentResolver().openOutputStream(soundUri);
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                } finally {
                    // The output is closed, which finishes the file, before the input is closed
                    // and before the row is made the default.
                    out.close();
                }
            } finally {
                in.close();
            }
            // Reached only after a full copy, so the default is set only to a completely written
            // file.
            RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, soundUri);
        } catch (Exception e) {
            e.printStackTrace();
            if (soundUri != null) {
                // Removes the inserted row so a failed copy leaves no entry in the store.
                getContentResolver().delete(soundUri, null, null);
            }
            action = PREFIX + "ERROR";
        }
        Intent broadcast = new Intent(action);
        // LocalBroadcastManager matches categories as well as actions, so a receiver must list
        // CATEGORY_DEFAULT in its filter to hear this.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
