/*
 * Opens a live stream once on a worker thread and asks the server to interleave metadata. It reads
 * the station name from the headers and the current title from the first metadata block. The
 * result goes to the listener on the main thread as title, then name; any I/O or number parsing
 * failure gives two nulls.
 */
package com.mivorio.dev628627.app632119;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a live stream what it plays: SHOUTcast and Icecast send the station's name in the
 * icy-name header and, every icy-metaint bytes of audio, a block with StreamTitle='...'.
 */
final class StreamResolveTask extends AsyncTask<String, Void, String[]> {
    private final StreamResolveListener listener;

    StreamResolveTask(StreamResolveListener listener) {
        this.listener = listener;
    }

    /**
     * The StreamTitle of an ICY metadata block, or null.
     */
    static String streamTitle(String block) {
        // "StreamTitle='Artist - Song';StreamUrl='';" gives "Artist - Song"; a block without the
        // key or without the closing "';" gives null.
        int start = block.indexOf("StreamTitle='");
        if (start < 0) {
            return null;
        }
        start += "StreamTitle='".length();
        int end = block.indexOf("';", start);
        return end < 0 ? null : block.substring(start, end);
    }

    @Override
    protected String[] doInBackground(String... urls) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // Must be set before getHeaderField, which makes the connection; without it the
            // headers carry no icy-metaint and the title stays null.
            connection.setRequestProperty("Icy-MetaData", "1");
            try {
                String name = connection.getHeaderField("icy-name");
                String title = null;
                String metaint = connection.getHeaderField("icy-metaint");
                if (metaint != null) {
                    InputStream in = connection.getInputStream();
                    // icy-metaint counts the audio bytes before each metadata block. skip may move
                    // fewer bytes than asked, so this loops, and it stops early if skip makes no
                    // progress.
                    long skip = Long.parseLong(metaint.trim());
                    while (skip > 0) {
                        long skipped = in.skip(skip);
                        if (skipped <= 0) {
                            break;
                        }
                        skip -= skipped;
                    }
                    // The first byte after the audio gives the block length in 16-byte units, so 2
                    // means 32 bytes. At the end of the stream read returns -1, and the negative
                    // length is clamped to an empty block.
                    int length = in.read() * 16;
                    byte[] block = new byte[Math.max(length, 0)];
                    int read = 0;
                    // read may return fewer bytes than asked, so this loops until the block is
                    // full or the stream ends, keeping what arrived.
                    while (read < block.length) {
                        int n = in.read(block, read, block.length - read);
                        if (n < 0) {
                            break;
                        }
                        read += n;
                    }
                    title = streamTitle(new String(block, 0, read, "UTF-8"));
                }
                return new String[]{title, name};
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return new String[]{null, null};
        } catch (NumberFormatException e) {
            return new String[]{null, null};
        }
    }

    @Override
    protected void onPostExecute(String[] result) {
        listener.onStreamResolved(result[0], result[1]);
    }
}
