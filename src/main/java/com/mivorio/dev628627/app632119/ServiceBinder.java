package com.mivorio.dev628627.app632119;

import android.app.Service;
import android.os.Binder;

/**
 * Hands a bound client the service itself; the app's services run in the client's process.
 */
final class ServiceBinder extends Binder {
    private final Service service;

    ServiceBinder(Service service) {
        this.service = service;
    }

    Service getService() {
        return service;
    }
}
