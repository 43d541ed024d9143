package com.mivorio.dev628627.app632119;

/**
 * Receives the progress of one download and holds its cancel flag, which the main thread sets
 * while the worker copies.
 */
final class DownloadProgressListener {
    private final FileDownloader downloader;
    private final String uri;
    volatile boolean cancelled;

    DownloadProgressListener(FileDownloader downloader, String uri) {
        this.downloader = downloader;
        this.uri = uri;
    }

    /**
     * A total of 0 or less means the size is unknown.
     */
    void onProgress(long done, long total) {
        downloader.broadcastProgress(uri, done, total);
    }
}
