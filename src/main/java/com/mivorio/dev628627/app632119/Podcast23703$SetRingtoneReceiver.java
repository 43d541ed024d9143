/*
 * Listens for the ringtone service's RINGTONE_SET and ERROR broadcasts while the activity is
 * started; onReceive matches the action but takes no step for either one.
 */
package com.mivorio.dev628627.app632119;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast23703$SetRingtoneReceiver extends BroadcastReceiver {
	final Podcast23703 podcast;

	public Podcast23703$SetRingtoneReceiver(Podcast23703 podcast) {
		super();
		this.podcast = podcast;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.mivorio.dev628627.app632119.SetRingtoneService.RINGTONE_SET".equals(action)) {
		} else if ("com.mivorio.dev628627.app632119.SetRingtoneService.ERROR".equals(action)) {
		}
	}
}
