/*
 * Runs each request on the IntentService's worker thread, one at a time. onHandleIntent reads the
 * item, folder and type extras, and store copies the track's bytes into a new MediaStore audio
 * entry. On success the returned content URI becomes the system default for that type. One
 * broadcast follows in every case, named by the prefix plus RINGTONE_SET or ERROR, so a caller
 * listens for both actions.
 */
package com.mivorio.dev628627.app632119;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * Makes a track the default ringtone, notification or alarm sound (RINGTONE_TYPE, a
 * RingtoneManager type): it copies the track (an asset of AUDIO_FOLDER, or the remote file) into
 * the matching folder of external storage, entered in the MediaStore, and sets it as the
 * default. Broadcasts RINGTONE_SET, or ERROR.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Prefix shared by the extra names and the two broadcast actions, so a caller must use the
     * same full strings, e.g. PREFIX + "AUDIO_ITEM".
     */
    private static final String PREFIX = "com.mivorio.dev628627.app632119.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // With no type extra the track becomes the phone ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Stays ERROR unless store returns a URI and the default is set; a missing item, a null
        // URI or a caught exception all end in the ERROR broadcast.
        String result = "ERROR";
        if (item != null) {
            try {
                Uri uri = store(item, folder, type);
                if (uri != null) {
                    // A RuntimeException thrown here is caught below, so the broadcast is still
                    // sent.
                    RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                    result = "RINGTONE_SET";
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(PREFIX + result);
        // An intent's categories must all appear in a receiver's filter, so listeners must list
        // the default category to get this broadcast.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(broadcast);
    }

    /**
     * Enters the track in the MediaStore and writes its bytes: through the MediaStore from API 29
     * on, into a file it names on older ones.
     */
    private Uri store(AudioItem item, String folder, int type) throws IOException {
        // Alarm and notification types go to their own public folders; any other type, ringtone
        // included, goes to Ringtones.
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        // The file name is the item's URI after its last slash, e.g. "sounds/bell.mp3" gives
        // "bell.mp3"; a URI with no slash is used whole because lastIndexOf returns -1.
        String name = item.getUri().substring(item.getUri().lastIndexOf('/') + 1);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.getTitle());
        // For each of the three types the matching flag is set and the other two are cleared, and
        // the entry is never marked as music.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        Uri uri;
        OutputStream out;
        // From API 29 on, the entry is inserted first under a relative path in shared storage, and
        // then its content URI is opened for writing.
        if (Build.VERSION.SDK_INT >= 29) {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
            uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                // A refused insert yields null, which onHandleIntent turns into ERROR.
                return null;
            }
            out = getContentResolver().openOutputStream(uri);
        } else {
            // Before API 29 the file is written directly at its public path, and the entry, which
            // points to that path through DATA, is inserted once the output stream is open.
            File target = new File(Environment.getExternalStoragePublicDirectory(directory), name);
            // Creates the public folder if it is absent; an existing one is left as it is.
            target.getParentFile().mkdirs();
            values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
            out = new FileOutputStream(target);
            uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
        }
        HttpURLConnection connection = null;
        InputStream in = null;
        try {
            // Asset items are read from the app's assets, under the folder extra when one is
            // given: folder "ringtones" and URI "bell.mp3" open "ringtones/bell.mp3". Other items
            // are opened through HttpDownloader and read from the connection.
            if (item.isAsset()) {
                in = getAssets().open(folder == null || folder.length() == 0 ? item.getUri() : folder + "/" + item.getUri());
            } else {
                connection = HttpDownloader.openConnection(item.getUri(), "audio/*", null, 30000, 60000);
                in = connection.getInputStream();
            }
            // Copies in 8 KB chunks until read returns -1 at the end of the stream.
            byte[] buffer = new byte[8192];
            for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
        } finally {
            // The finally block closes the output even when reading fails, then the input and the
            // connection if they were opened; the exception still reaches onHandleIntent.
            out.close();
            if (in != null) {
                in.close();
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
        // On API 29 and later this is the inserted entry; on older versions it is whatever the
        // insert returned.
        return uri;
    }
}
