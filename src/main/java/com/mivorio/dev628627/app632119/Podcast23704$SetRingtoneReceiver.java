/*
 * Receives the ringtone service's result broadcasts for the podcast list Activity, which registers
 * it in onStart and unregisters it in onStop. Both RINGTONE_SET and ERROR are accepted and leave
 * everything unchanged.
 */
package com.mivorio.dev628627.app632119;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast23704$SetRingtoneReceiver extends BroadcastReceiver {
  final Podcast23704 podcast;

  public Podcast23704$SetRingtoneReceiver(Podcast23704 context) { podcast = context; }

  @Override
  public void onReceive(Context context, Intent intent) {
    String broadcastType = intent.getAction();
    if ("com.mivorio.dev628627.app632119.SetRingtoneService.RINGTONE_SET".equals(broadcastType)) {
      // Nothing to do.
    } else if ("com.mivorio.dev628627.app632119.SetRingtoneService.ERROR".equals(broadcastType)) {
      // Nothing to do.
    }
  }
}
