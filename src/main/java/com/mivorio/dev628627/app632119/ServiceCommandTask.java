/*
 * Runnable that, when run, asks the AudioService to fetch metadata for the URL captured at
 * construction.
 */
package com.mivorio.dev628627.app632119;

final class ServiceCommandTask implements Runnable {
    final AudioService service;
    final String url;

    ServiceCommandTask(AudioService audioService, String url) {
        this.service = audioService;
        this.url = url;
    }

    @Override
    public final void run() {
        this.service.fetchMetadata(this.url);
    }
}
