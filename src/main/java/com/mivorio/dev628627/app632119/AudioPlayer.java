/*
 * Wraps one MediaPlayer for a single track. AudioService builds a new one for each track, calls
 * one prepare method, and waits for the prepared callback. The prepared flag is the only state and
 * gates position, duration and seek in the service. Completion and error callbacks go straight to
 * the service; the prepared callback passes through here so the flag is set first.
 */
package com.mivorio.dev628627.app632119;

import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.PowerManager;

import java.io.IOException;

/**
 * The audio service's player: a MediaPlayer that knows whether it is prepared, and so which
 * commands it takes.
 */
final class AudioPlayer implements Controllable, MediaPlayer.OnPreparedListener {
    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private final AudioService service;
    private boolean prepared;

    AudioPlayer(AudioService service) {
        this.service = service;
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // A partial wake lock keeps the CPU running while audio plays with the screen off.
        mediaPlayer.setWakeMode(service, PowerManager.PARTIAL_WAKE_LOCK);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(service);
        mediaPlayer.setOnErrorListener(service);
    }

    void prepare(String uri) throws IOException {
        mediaPlayer.setDataSource(uri);
        mediaPlayer.prepareAsync();
    }

    void prepare(AssetFileDescriptor asset) throws IOException {
        try {
            mediaPlayer.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        } finally {
            // The descriptor is closed in finally, so it is closed even when setDataSource throws.
            asset.close();
        }
        // Preparation is asynchronous; onPrepared fires later on the service's thread.
        mediaPlayer.prepareAsync();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Set before the service is told, because AudioService.onPrepared checks supports and
        // reads the position.
        prepared = true;
        service.onPrepared(mp);
    }

    boolean supports(PlayerCommand command) {
        // The command is not looked at: any command counts as supported once prepared with a
        // positive duration.
        return prepared && mediaPlayer.getDuration() > 0;
    }

    boolean isPrepared() {
        return prepared;
    }

    void start() {
        mediaPlayer.start();
    }

    void pause() {
        mediaPlayer.pause();
    }

    void seekTo(int millis) {
        mediaPlayer.seekTo(millis);
    }

    int getCurrentPosition() {
        return mediaPlayer.getCurrentPosition();
    }

    int getDuration() {
        return mediaPlayer.getDuration();
    }

    void setVolume(float volume) {
        mediaPlayer.setVolume(volume, volume);
    }

    @Override
    public void close() {
        // After release this player cannot be used again; the service drops its reference and
        // builds a new one for the next track.
        prepared = false;
        mediaPlayer.release();
    }

    @Override
    public boolean isActive() {
        return prepared;
    }
}
