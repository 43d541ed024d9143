package com.mivorio.dev628627.app632119;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.Collection;

/**
 * HTTP GET of a file into local storage.
 */
final class HttpDownloader {
    /**
     * Progress is reported at most once per this many bytes, and at the end.
     */
    private static final int PROGRESS_STEP = 64 * 1024;

    private HttpDownloader() {
    }

    /**
     * Connects and checks the answer; throws rather than returning null, for an unreachable host
     * or an answer other than 2xx. A null proxy connects directly.
     */
    static HttpURLConnection openConnection(String url, String accept, Proxy proxy, int connectTimeoutMs,
                                            int readTimeoutMs) throws IOException {
        URL target = new URL(url);
        HttpURLConnection connection = (HttpURLConnection) (proxy != null ? target.openConnection(proxy)
                : target.openConnection());
        connection.setConnectTimeout(connectTimeoutMs);
        connection.setReadTimeout(readTimeoutMs);
        if (accept != null) {
            connection.setRequestProperty("Accept", accept);
        }
        int code = connection.getResponseCode();
        if (code < 200 || code > 299) {
            connection.disconnect();
            throw new IOException("HTTP " + code + " for " + url);
        }
        return connection;
    }

    /**
     * True when the answer's content type, without parameters, is one of the given types.
     */
    static boolean hasContentType(HttpURLConnection connection, Collection types) {
        String type = connection.getContentType();
        if (type == null) {
            return false;
        }
        int semicolon = type.indexOf(';');
        return types.contains((semicolon < 0 ? type : type.substring(0, semicolon)).trim().toLowerCase());
    }

    /**
     * Copies the answer into the file, reporting progress, and stops when the listener is
     * cancelled; a stopped copy leaves no file behind.
     */
    static void saveToFile(HttpURLConnection connection, File file, DownloadProgressListener listener)
            throws IOException {
        long total = connection.getContentLength();
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        long done = 0, reported = 0;
        InputStream in = connection.getInputStream();
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                for (int n = in.read(buffer); n != -1 && !listener.cancelled; n = in.read(buffer)) {
                    out.write(buffer, 0, n);
                    done += n;
                    if (done - reported >= PROGRESS_STEP) {
                        listener.onProgress(done, total);
                        reported = done;
                    }
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
            connection.disconnect();
        }
        if (listener.cancelled) {
            file.delete();
        } else {
            listener.onProgress(done, total);
        }
    }
}
