/*
 * Calls playTrack on the service with the stored track id when run.
 */
package com.mivorio.dev628627.app632119;

final class PlayTrackTask implements Runnable {
    final AudioService service;
    final String trackId;

    PlayTrackTask(AudioService service, String trackId) {
        this.service = service;
        this.trackId = trackId;
    }

    @Override
    public final void run() {
        service.playTrack(this.trackId);
    }
}
