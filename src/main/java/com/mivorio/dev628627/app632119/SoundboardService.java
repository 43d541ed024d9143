/*
 * Plays soundboard audio as a service driven by intents: onStartCommand maps each soundboard
 * action string to a playback method inherited from AudioService, and the get*Action methods hand
 * back the same strings. A play request that arrives during playback restarts the sound from the
 * beginning. The playback callbacks do nothing, and music-stream audio focus is requested only
 * when it is not already held.
 */
package com.mivorio.dev628627.app632119;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {
	
	@Override
	final void play(Intent intent) {
		// Pressing play while already playing first seeks to 0, when the player supports seeking,
		// so the sound restarts rather than continuing.
		if (state == PlaybackState.Playing) {
			// start from the beginning
			if (player != null && player.supports(PlayerCommand.SEEK_TO)) {
				player.seekTo(0);
			}
		} 
		super.play(intent);
	}

	/**
	 * The playback callbacks are left empty; nothing else happens on these events.
	 */
	@Override
	protected final void onPlaybackPaused() {
	}
	
	@Override
	final protected void onPlaybackReleased() {
	}
	
	@Override
	protected final void onPlaybackStopped() {
	}
	
	@Override
	protected final void onPlaybackResumed() {
	}
	
	@Override
	protected final void onProgressChanged(String notificationText, long durationInMilli) {
	}
	
	@Override
	protected final void onTitleChanged(String notificationText) {
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

	    if (intent != null) {
	        final String action = intent.getAction();
	        if ("com.mivorio.dev628627.app632119.soundboard.action.PLAY".equals(action)) {
	        	play(intent);
	        } else if ("com.mivorio.dev628627.app632119.soundboard.action.PAUSE".equals(action)) {
	        	pause(true);
	        } else if ("com.mivorio.dev628627.app632119.soundboard.action.SKIP".equals(action)) {
	        	skip();
	        } else if ("com.mivorio.dev628627.app632119.soundboard.action.STOP".equals(action)) {
	        	stop();
	        } else if ("com.mivorio.dev628627.app632119.soundboard.action.REWIND".equals(action)) {
	        	rewind();
	        } else if ("com.mivorio.dev628627.app632119.soundboard.action.URL".equals(action)) {
	        	playUrl(intent);
	        } else if ("com.mivorio.dev628627.app632119.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
	        	pauseIfPlaying();
	        } else if ("com.mivorio.dev628627.app632119.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
	        	playIfPaused(intent);
	        } 
	    } 

	    // The system does not recreate the service after killing it unless there are start intents
	    // still to deliver.
	    return START_NOT_STICKY;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Once the player is prepared, the state is set to Playing and the notification is updated
		// before playback starts.
		setPlaybackState(PlaybackState.Playing);
		updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
		startPlayback();
	}
	
	@Override
	final int getPlayerTypeUrl() {
		return 1;
	}

	@Override
	final int getPlayerTypeLocal() {
		return 2;
	}
	
	// Requests audio focus for the music stream if it is not held yet
	@Override
	final void updateFocus() {
		// requestFocus is called only when focus is not yet held and a helper exists; if the
		// request fails, the focus state stays as it was.
		if (audioFocus != AudioFocusState.Focused && audioFocusHelper != null && audioFocusHelper.requestFocus(AudioManager.STREAM_MUSIC)) {
			audioFocus = AudioFocusState.Focused;
		}
	}

	@Override
	final public String getPlayAction() {
		return "com.mivorio.dev628627.app632119.soundboard.action.PLAY";
	}

	@Override
	final public String getPauseAction() {
		return "com.mivorio.dev628627.app632119.soundboard.action.PAUSE";
	}

	@Override
	final public String getStopAction() {
		return "com.mivorio.dev628627.app632119.soundboard.action.STOP";
	}

	@Override
	final public String getNextAction() {
		return "com.mivorio.dev628627.app632119.soundboard.action.SKIP";
	}

	@Override
	final public String getPreviousAction() {
		return "com.mivorio.dev628627.app632119.soundboard.action.REWIND";
	}
}
