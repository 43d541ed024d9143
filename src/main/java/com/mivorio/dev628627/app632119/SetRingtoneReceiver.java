/*
 * Listens for the ringtone service's RINGTONE_SET and ERROR broadcasts on behalf of the podcast
 * list activity, which registers it in onStart and unregisters it in onStop.
 */
package com.mivorio.dev628627.app632119;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
    	/**
    	 * The activity this receiver was registered from.
    	 */
    	final Podcast23705 podcast;

		public SetRingtoneReceiver(Podcast23705 podcast)
		{
			super();
			this.podcast = podcast;
		}
		

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.mivorio.dev628627.app632119.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.mivorio.dev628627.app632119.SetRingtoneService.ERROR".equals(action);
			}
		}
    }
