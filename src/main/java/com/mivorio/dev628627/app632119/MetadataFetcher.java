/*
 * Runs as an AsyncTask. doInBackground turns the stream URL into its server's status page URL,
 * downloads that page and parses it into a TrackMetadata2. onPostExecute then hands the result, or
 * an error code, to the LoadCallback on the UI thread. The url and errorCode fields carry the
 * failing URL and the reason from the background step to onPostExecute. As with any AsyncTask,
 * each instance can be executed once.
 */
package com.mivorio.dev628627.app632119;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's SHOUTcast status page, 7.html at the server's root, whose body reads
 * "current listeners,status,peak listeners,max listeners,unique listeners,bitrate,song title".
 */
final class MetadataFetcher extends AsyncTask<String, Void, TrackMetadata2> implements Cancellable {
    static final int ERROR_UNREADABLE = -1;
    static final int ERROR_NOT_STATUS_PAGE = -3;

    private final LoadCallback callback;
    private String url;
    private int errorCode;

    MetadataFetcher(LoadCallback callback) {
        this.callback = callback;
    }

    /**
     * The status page of the server the stream URL names.
     */
    static String statusPageUrl(String streamUrl) throws IOException {
        // Keeps only protocol, host and port, and getPort gives -1 when the URL names no port.
        // Example: a stream on port 8000 at path /live gives the same host and port with path
        // /7.html.
        URL stream = new URL(streamUrl);
        return new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").toString();
    }

    /**
     * The status a 7.html body gives, or null when it is no status page.
     */
    static TrackMetadata2 parse(String page) {
        // Drops everything up to and including <body>, and everything from </body> on, in any case
        // and across lines, so a bare body and a full HTML page parse alike.
        String body = page.replaceAll("(?is).*<body>", "").replaceAll("(?is)</body>.*", "").trim();
        // The limit of 7 keeps commas inside the song title: "3,1,10,100,5,128,A, B" gives a
        // seventh field "A, B". A page with fewer than seven fields, or with any of the first six
        // not an integer, counts as no status page.
        String[] fields = body.split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            return new TrackMetadata2(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    protected TrackMetadata2 doInBackground(String... urls) {
        url = urls[0];
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(statusPageUrl(url)).openConnection();
            // Each wait is capped at 15 seconds, and a timeout ends in the IOException branch as
            // ERROR_UNREADABLE.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // SHOUTcast answers a browser's agent with the page instead of the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    errorCode = ERROR_UNREADABLE;
                    return null;
                }
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                // Stops at end of stream, on cancel, or once 16384 bytes or more are held, so a
                // server that sends audio instead of the page cannot fill memory. The size check
                // comes before each write, so the page may run up to one buffer past that.
                for (int n = in.read(buffer); n != -1 && page.size() < 16384 && !isCancelled(); n = in.read(buffer)) {
                    page.write(buffer, 0, n);
                }
                in.close();
                // ISO-8859-1 maps each byte to one char, so no byte sequence can fail to decode.
                TrackMetadata2 metadata = parse(page.toString("ISO-8859-1"));
                if (metadata == null) {
                    errorCode = ERROR_NOT_STATUS_PAGE;
                }
                return metadata;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            errorCode = ERROR_UNREADABLE;
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata2 metadata) {
        // AsyncTask calls this only for a task that was not cancelled. Every path in
        // doInBackground that returns null has set errorCode first.
        if (metadata != null) {
            callback.onLoaded(metadata);
        } else {
            callback.onError(url, errorCode);
        }
    }
}
