/*
 * Receives the ringtone service's success and error broadcasts for the list activity; both actions
 * are matched, but neither changes anything.
 */
package com.mivorio.dev628627.app632119;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast23700$SetRingtoneReceiver extends BroadcastReceiver
{
	final Podcast23700 activity;

	public Podcast23700$SetRingtoneReceiver(final Podcast23700 fromActivity)
	{
		activity = fromActivity;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();

		if("com.mivorio.dev628627.app632119.SetRingtoneService.RINGTONE_SET".equals(action))
		{
		} else if("com.mivorio.dev628627.app632119.SetRingtoneService.ERROR".equals(action)) {
		}
	}
}
