/*
 * Handles the result of a metadata load for the AudioService. A usable title updates the current
 * item, the notification and listeners, then schedules the next poll at a Wi-Fi or mobile
 * interval. Unusable metadata falls back to the service's fallback source. Errors with code -1 or
 * -3 record the failing URL.
 */
package com.mivorio.dev628627.app632119;

final class ServiceMediaCallback implements LoadCallback {
    final AudioService service;

    ServiceMediaCallback(AudioService audioService) {
        this.service = audioService;
    }

    @Override
    public final void onLoaded(TrackMetadata2 metadata) {
        // The pending metadata task is cancelled first on every result, usable or not.
        this.service.cancelMetadataTask();
        // This compares by identity against the empty sentinel, so a distinct object with equal
        // contents still counts as usable.
        if (!(metadata == null || metadata == TrackMetadata2.empty())) {
            String title = metadata.getSongTitle();
            if (!(title == null || "".equals(title))) {
                // Only a changed title rebuilds the item and the notification, so repeated
                // identical results cause no extra updates.
                if (this.service.currentItem == null || !title.equals(this.service.currentItem.getTitle())) {
                    AudioService audioService = this.service;
                    AudioItemBuilder builder = new AudioItemBuilder(this.service.currentItem);
                    builder.title = title;
                    audioService.currentItem = builder.build();
                    this.service.updateNotification(this.service.buildNotification());
                    this.service.notifyMetadataChanged();
                }
                AudioService.finishMetadataRequest(this.service);
                AudioService owner = this.service;
                String url = this.service.currentItem.getUri();
                // Polling stops here when the service says this URL should not be polled.
                if (!AudioService.shouldPollMetadata(owner, url)) {
                    return;
                }
                if (NetworkUtils.isWifiConnected(this.service)) {
                    this.service.scheduleMetadataUpdate(this.service.currentItem.getUri(),
                            AudioService.METADATA_INTERVAL_WIFI);
                    return;
                } else {
                    this.service.scheduleMetadataUpdate(this.service.currentItem.getUri(),
                            AudioService.METADATA_INTERVAL_MOBILE);
                    return;
                }
            }
        }
        // Reached for null or empty metadata or a blank title; with no fallback source nothing
        // more happens.
        if (this.service.fallbackSource != null) {
            this.service.fetchMetadata(this.service.fallbackSource.getMetadataUrl());
            AudioService.finishMetadataRequest(this.service);
        }
    }

    @Override
    public final void onError(String url, int errorCode) {
        String message = "onError: " + errorCode + " for: " + url;
        switch (errorCode) {
            // Both codes store the URL as the last bad one and cancel the task; any other code is
            // ignored.
            case -3:
            case -1:
                String badUrlMessage = "setting mLastBad7Html to: " + url;
                this.service.lastBadMetadataUrl = url;
                this.service.cancelMetadataTask();
                return;
            default:
                return;
        }
    }
}
