package com.mivorio.dev628627.app632119;

import android.content.Context;
import android.media.AudioManager;

/**
 * Requests and abandons audio focus for music playback and forwards focus changes to a
 * {@link FocusListener}.
 */
public final class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
    AudioManager audioManager;
    FocusListener listener;

    public AudioFocusHelper(final Context context,
                            FocusListener focusListener) {
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        listener = focusListener;
    }

    /**
     * Abandons audio focus.
     *
     * @return <code>true</code> if the focus has been abandoned
     */
    public final boolean abandonFocus() {
        // Only AUDIOFOCUS_REQUEST_GRANTED counts as success. Any other result returns false.
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == this.audioManager.abandonAudioFocus(this);
    }

    /**
     * Requests audio focus on the music stream.
     *
     * @param durationHint the kind of focus requested
     * @return <code>true</code> if focus has been granted
     */
    public final boolean requestFocus(final int durationHint) {
        // Focus is always requested on STREAM_MUSIC. durationHint is one of AudioManager's
        // AUDIOFOCUS_GAIN values.
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED ==
                this.audioManager.requestAudioFocus(this,
                        AudioManager.STREAM_MUSIC,
                        durationHint);
    }

    @Override
    public final void onAudioFocusChange(int focusChange) {
        if (this.listener != null) {
            // Permanent and transient losses both report canDuck false. Only the can-duck loss
            // reports true, and any other code is ignored. With no listener, all changes are
            // ignored.
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    this.listener.onFocusGained();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    this.listener.onFocusLost(false);
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    this.listener.onFocusLost(true);
                    break;
            }
        }
    }
}
