/*
 * Handles a resolved stream title for the AudioService and schedules the next stream info request.
 * A usable title replaces the current item's title. Otherwise a usable fallback title is tried and
 * the attempt counter goes up. Requests keep being scheduled until the attempt count reaches the
 * Wi-Fi or mobile maximum.
 */
package com.mivorio.dev628627.app632119;

final class StreamResolveCallback implements StreamResolveListener {
    final AudioService service;

    StreamResolveCallback(AudioService audioService) {
        super();
        this.service = audioService;
    }

    @Override
    public final void onStreamResolved(String title, String fallbackTitle) {
        long delay;
        boolean wifi = NetworkUtils.isWifiConnected(this.service);
        if (wifi) {
            delay = AudioService.STREAM_INFO_INTERVAL_WIFI;
        } else {
            delay = AudioService.STREAM_INFO_INTERVAL_MOBILE;
        }
        // This 10-second floor only matters on the success path, because the missing-title path
        // overwrites delay below. For example, a 5000 ms interval becomes 10000.
        if (delay < 10000) {
            delay = 10000;
        }
        // Null, empty and unspecified in any case all count as no title. The fallback follows the
        // same rule, and is also skipped if it equals the current title.
        if (title == null || "".equals(title) || "unspecified".equalsIgnoreCase(title)) {
            if (!(fallbackTitle == null || "".equals(fallbackTitle) || "unspecified".equalsIgnoreCase(fallbackTitle)
                    || (this.service.currentItem != null && fallbackTitle.equals(this.service.currentItem.getTitle())))) {
                AudioService audioService = this.service;
                AudioItemBuilder audioItemBuilder = new AudioItemBuilder(this.service.currentItem);
                audioItemBuilder.title = fallbackTitle;
                audioService.currentItem = audioItemBuilder.build();
                this.service.updateNotification(this.service.buildNotification());
                this.service.notifyMetadataChanged();
            }
            // Only missing titles count toward the attempt limit.
            ++this.service.streamInfoAttempts;
            if (wifi) {
                delay = AudioService.STREAM_INFO_RETRY_WIFI;
            } else {
                delay = AudioService.STREAM_INFO_RETRY_MOBILE;
            }
            // The retry delay is capped at 60 seconds; for example, 90000 becomes 60000.
            if (delay > 60000) {
                delay = 60000;
            }
        } else {
            if (this.service.currentItem == null || !title.equals(this.service.currentItem.getTitle())) {
                AudioService audioService = this.service;
                AudioItemBuilder builder = new AudioItemBuilder(this.service.currentItem);
                builder.title = title;
                audioService.currentItem = builder.build();
                this.service.updateNotification(this.service.buildNotification());
                this.service.notifyMetadataChanged();
            }
            AudioService.onStreamInfoResolved(this.service);
        }
        // Any queued request is cancelled before deciding whether to schedule the next one.
        this.service.cancelStreamInfoTask();
        int maxAttempts = wifi ? AudioService.MAX_STREAM_INFO_ATTEMPTS_WIFI : AudioService.MAX_STREAM_INFO_ATTEMPTS_MOBILE;
        String url = "";
        // Once attempts reach the maximum no request is scheduled, but finishStreamInfoRequest
        // still runs.
        if (this.service.streamInfoAttempts < maxAttempts) {
            url = this.service.currentItem.getUri();
            this.service.scheduleStreamInfoRequest(url, delay);
        }
        AudioService.finishStreamInfoRequest(this.service);
    }
}
