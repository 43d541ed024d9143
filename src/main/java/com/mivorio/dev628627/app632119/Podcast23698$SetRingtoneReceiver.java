/*
 * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts while the activity is started,
 * and takes no action on either.
 */
package com.mivorio.dev628627.app632119;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// SetRingtoneService broadcast receiver
public class Podcast23698$SetRingtoneReceiver extends BroadcastReceiver {

	final Podcast23698 activity;

	public Podcast23698$SetRingtoneReceiver(Podcast23698 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.mivorio.dev628627.app632119.SetRingtoneService.RINGTONE_SET".equals(action)) {
			// nothing to do
		} else if ("com.mivorio.dev628627.app632119.SetRingtoneService.ERROR".equals(action)) {
			// nothing to do
		}
	}

}
