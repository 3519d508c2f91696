/*
 * Handles one intent at a time on IntentService's worker thread. It reads the track, the asset
 * folder and the sound type, builds the asset path and picks a storage route by Android version.
 * From Android 10 the media store entry is inserted first and the asset is streamed into it. On
 * earlier versions the asset is written to a file in a public folder and then registered by its
 * path. Either route returns the entry's Uri, which becomes the default for the type, and every
 * outcome ends in exactly one local broadcast.
 */
package com.brameto.lagutasyarosmalaoffline;

import android.app.IntentService;
import android.content.ContentResolver;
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
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a bundled track the default ringtone, notification sound or alarm sound: copies it from the
 * assets to the shared storage folder of that type, registers the copy with the media store, sets
 * it as the default and reports RINGTONE_SET or ERROR (with a message) as a local broadcast.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Extras and broadcast actions share this prefix, so callers and receivers must build the same
     * strings.
     */
    private static final String PREFIX = "com.brameto.lagutasyarosmalaoffline.SetRingtoneService.";
    private static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    private static final String EXTRA_MESSAGE = PREFIX + "MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // The value is -1 when the extra is absent, which typeLabel maps to null and so to an
        // error.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);
        String label = typeLabel(type);
        if (item == null || label == null) {
            // The label may be null here, so an empty string is put into the message instead.
            report(PREFIX + "ERROR", getString(R.string.unable_to_set_sound, label != null ? label : ""));
            return;
        }
        // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; no folder gives "a.mp3".
        String assetPath = folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri;
        try {
            // The Q route uses RELATIVE_PATH, a column that exists only from Android 10 (API 29).
            Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ?
                    insertAndWrite(assetPath, item, type) :
                    copyAndInsert(assetPath, item, type);
            // Both routes return null when the media store rejects the insert, and throwing here
            // sends that case to the error report below.
            if (uri == null) {
                throw new IOException("The media store refused " + assetPath);
            }
            // type is one of the three RingtoneManager constants here, since typeLabel rejected
            // all others.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            report(PREFIX + "RINGTONE_SET", getString(R.string.sound_set, item.title, label));
        } catch (IOException | RuntimeException e) {
            report(PREFIX + "ERROR", getString(R.string.unable_to_set_sound, label));
        }
    }

    /**
     * Android 10 and later: the media store names the file in the type's shared folder, and the
     * track is written through the new entry.
     */
    private Uri insertAndWrite(String assetPath, AudioItem item, int type) throws IOException {
        ContentValues values = soundValues(assetPath, item, type);
        // Example: the asset path "music/a.mp3" gives the display name "a.mp3" in the Ringtones
        // folder for TYPE_RINGTONE.
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, new File(assetPath).getName());
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory(type));
        ContentResolver resolver = getContentResolver();
        Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // When the insert returns null, writing is skipped and the null is returned for the caller
        // to reject.
        if (uri != null) {
            try (OutputStream out = resolver.openOutputStream(uri)) {
                // openOutputStream may return null, and treating that as FileNotFoundException
                // reuses the cleanup below.
                if (out == null) {
                    throw new FileNotFoundException(uri.toString());
                }
                copy(assetPath, out);
            } catch (IOException e) {
                // Removes the half-written entry so a failed copy leaves no broken sound in the
                // media store, then rethrows.
                resolver.delete(uri, null, null);
                throw e;
            }
        }
        return uri;
    }

    /**
     * Before Android 10: the track is copied into the type's shared folder and registered by its
     * path, replacing an older entry for the same path.
     */
    private Uri copyAndInsert(String assetPath, AudioItem item, int type) throws IOException {
        File dir = Environment.getExternalStoragePublicDirectory(directory(type));
        // The folder is created when it is missing, and a failure to create it aborts before any
        // copy.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        // The file has the same name as the asset, so repeating the request overwrites the earlier
        // copy.
        File file = new File(dir, new File(assetPath).getName());
        try (OutputStream out = new FileOutputStream(file)) {
            copy(assetPath, out);
        }
        String path = file.getAbsolutePath();
        ContentValues values = soundValues(assetPath, item, type);
        values.put(MediaStore.MediaColumns.DATA, path);
        ContentResolver resolver = getContentResolver();
        // Removes any row that already holds this path, so a repeated request leaves one entry
        // instead of two.
        resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        return resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    }

    private ContentValues soundValues(String assetPath, AudioItem item, int type) {
        ContentValues values = new ContentValues();
        // Without a title the file name is used, for example "a.mp3".
        values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : new File(assetPath).getName());
        // Example: "music/a.mp3" gives the extension "mp3" and the type "audio/mpeg". An unknown
        // extension leaves MIME_TYPE unset.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(assetPath));
        if (mimeType != null) {
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        }
        // Exactly one of the three type flags is true, and IS_MUSIC is always false.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        return values;
    }

    /**
     * Streams the asset in 8 KB chunks. The asset stream is closed here, while out stays open for
     * the caller to close.
     */
    private void copy(String assetPath, OutputStream out) throws IOException {
        try (InputStream in = getAssets().open(assetPath)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
    }

    /**
     * Maps the type to a public folder name. Any type other than ringtone or notification goes to
     * the alarms folder, and onHandleIntent only gets here with one of the three valid types.
     */
    private static String directory(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            default:
                return Environment.DIRECTORY_ALARMS;
        }
    }

    /**
     * Returns null for unknown types, which onHandleIntent treats as an invalid request.
     */
    private String typeLabel(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                return null;
        }
    }

    /**
     * CATEGORY_DEFAULT is added, so a receiver's IntentFilter must list that category to match.
     */
    private void report(String action, String message) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action)
                .putExtra(EXTRA_MESSAGE, message)
                .addCategory(Intent.CATEGORY_DEFAULT));
    }
}
