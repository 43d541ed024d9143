/*
 * Runnable that makes the AudioService refresh its state each time it runs.
 */
package com.mivorio.dev628627.app632119;

final class ServiceUpdateTask implements Runnable {
    final AudioService service;

    ServiceUpdateTask(AudioService audioService) {
        this.service = audioService;
    }

    @Override
    public final void run() {
        this.service.refreshState();
    }
}
