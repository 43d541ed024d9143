/*
 * Connects a bound cache service to the AudioService. On connect it unwraps the binder and stores
 * the service and a bound flag in the owner's fields; on disconnect it clears both.
 */
package com.mivorio.dev628627.app632119;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioCacheConnection implements ServiceConnection {
    final AudioService service;

    AudioCacheConnection(AudioService audioService) {
        this.service = audioService;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        // The binder must be a ServiceBinder, otherwise this cast throws.
        this.service.cacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
        this.service.cacheServiceBound = true;
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        this.service.cacheServiceBound = false;
        this.service.cacheService = null;
    }
}
