/*
 * Turns the cache map it is handed into bytes by writing it to a Parcel and marshalling it, then
 * writes those bytes to a private file. The result goes out only by broadcast. AudioCacheLoader
 * reads the same file and the same two extras to rebuild the map.
 */
package com.mivorio.dev628627.app632119;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the audio cache map it is handed (AUDIO_CACHE) to the app's private file FILENAME, and
 * broadcasts SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Shared with AudioCacheLoader, which reads the file name from the same extra and puts the
     * loaded map under this key.
     */
    static final String EXTRA_AUDIO_CACHE = "com.mivorio.dev628627.app632119.extra.AUDIO_CACHE";
    static final String EXTRA_FILENAME = "com.mivorio.dev628627.app632119.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cache = intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
        // Stays ERROR when either extra is missing or the write throws; only a completed write
        // sets SAVED.
        String result = "ERROR";
        if (filename != null && cache != null) {
            Parcel parcel = Parcel.obtain();
            try {
                cache.writeToParcel(parcel, 0);
                // MODE_PRIVATE replaces any earlier contents of the file.
                FileOutputStream out = openFileOutput(filename, MODE_PRIVATE);
                try {
                    out.write(parcel.marshall());
                } finally {
                    out.close();
                }
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                parcel.recycle();
            }
        }
        Intent broadcast = new Intent("com.mivorio.dev628627.app632119.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(broadcast);
    }
}
