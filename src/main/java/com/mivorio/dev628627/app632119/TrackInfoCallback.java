/*
 * Applies loaded track metadata to the AudioService. A non-empty result replaces the current
 * item's title, rebuilds the notification and notifies listeners. The track info request is marked
 * finished either way.
 */
package com.mivorio.dev628627.app632119;

final class TrackInfoCallback implements MetadataCallback {
    final AudioService service;

    TrackInfoCallback(AudioService audioService) {
        super();
        this.service = audioService;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackMetadata) {
        // Unlike the other callbacks, this one applies the title even when it equals the current
        // one.
        if (!(trackMetadata == null || trackMetadata == TrackMetadata.empty())) {
            AudioService audioService = this.service;
            AudioItemBuilder builder = new AudioItemBuilder(this.service.currentItem);
            builder.title = trackMetadata.getTitle();
            audioService.currentItem = builder.build();
            this.service.updateNotification(this.service.buildNotification());
            this.service.notifyMetadataChanged();
        }
        AudioService.finishTrackInfoRequest(this.service);
    }
}
