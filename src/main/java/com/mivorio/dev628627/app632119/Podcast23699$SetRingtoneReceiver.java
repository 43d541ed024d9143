/*
 * Listens for the ringtone service's RINGTONE_SET and ERROR broadcasts for the podcast list
 * activity, which registers it in onStart and unregisters it in onStop with its other receivers.
 */
package com.mivorio.dev628627.app632119;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast23699$SetRingtoneReceiver extends BroadcastReceiver
    {
    /**
     * The activity that registered this receiver.
     */
    final
        Podcast23699 activity;


    public Podcast23699$SetRingtoneReceiver(Podcast23699 activity)
        {
        this.activity = activity;
        }


    @Override
    public void onReceive(Context context, Intent intent)
        {
        String
            action = intent.getAction();
        if ("com.mivorio.dev628627.app632119.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev628627.app632119.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }
