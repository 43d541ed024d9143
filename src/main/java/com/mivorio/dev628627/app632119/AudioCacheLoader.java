/*
 * Runs on the IntentService worker thread and turns the bytes AudioCacheSaver wrote back into an
 * AudioCacheMap. The whole file is read into memory, unmarshalled into a Parcel and rebuilt
 * through AudioCacheMap.CREATOR, so the read order must match AudioCacheMap.writeToParcel. The
 * outcome is reported only by broadcast.
 */
package com.mivorio.dev628627.app632119;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the audio cache map from the app's private file FILENAME and broadcasts it as LOADED
 * (AUDIO_CACHE); a file not written yet loads as an empty map. An unreadable file gives ERROR.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Without a file name nothing is read, cache stays null and the broadcast is ERROR.
        String filename = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
        AudioCacheMap cache = null;
        if (filename != null) {
            try {
                cache = read(filename);
            } catch (FileNotFoundException e) {
                cache = new AudioCacheMap();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (RuntimeException e) {
                // A damaged file does not unparcel.
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("com.mivorio.dev628627.app632119.AudioCacheLoader.broadcast."
                + (cache != null ? "LOADED" : "ERROR"));
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The file name is echoed even when it is null, so a receiver can tell which request the
        // result answers.
        broadcast.putExtra(AudioCacheSaver.EXTRA_FILENAME, filename);
        if (cache != null) {
            broadcast.putExtra(AudioCacheSaver.EXTRA_AUDIO_CACHE, cache);
        }
        sendBroadcast(broadcast);
    }

    private AudioCacheMap read(String filename) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        FileInputStream in = openFileInput(filename);
        try {
            byte[] buffer = new byte[8192];
            // Reads in 8192-byte chunks until read returns -1; a 20000-byte file takes three
            // reads: 8192, 8192, 3616.
            for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                bytes.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        Parcel parcel = Parcel.obtain();
        try {
            byte[] data = bytes.toByteArray();
            parcel.unmarshall(data, 0, data.length);
            // unmarshall leaves the position at the end of the data, so it is moved back to 0
            // before createFromParcel reads.
            parcel.setDataPosition(0);
            return (AudioCacheMap) AudioCacheMap.CREATOR.createFromParcel(parcel);
        } finally {
            // Recycled in finally, so the pooled Parcel goes back even when rebuilding throws.
            parcel.recycle();
        }
    }
}
