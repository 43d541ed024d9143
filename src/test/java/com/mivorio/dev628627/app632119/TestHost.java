package com.mivorio.dev628627.app632119;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import podcasthost.PodcastHost;

/**
 * The host's part in the tests: the stand-in podcast host on 127.0.0.1, and waiting for the
 * app's background work and broadcasts.
 */
final class TestHost {
    private static final java.util.Map<Class<?>, Service> BOUND = new java.util.HashMap<Class<?>, Service>();

    private TestHost() {
    }

    /**
     * The podcast host serving stubs/www, started once for the whole test run.
     */
    static synchronized HttpServer podcastHost() {
        HttpServer server = (HttpServer) System.getProperties().get("podcasthost.server");
        if (server == null) {
            try {
                server = PodcastHost.start(PodcastHost.PORT, new File("stubs/www"));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            System.getProperties().put("podcasthost.server", server);
        }
        return server;
    }

    /**
     * Does Android's part for the services the app started: a bound service gets the intent in
     * onStartCommand, and each intent service is created and handles its intent, in order; then the
     * broadcasts they sent arrive.
     */
    static void runStartedIntentServices() throws Exception {
        for (Intent intent = nextStartedService(); intent != null; intent = nextStartedService()) {
            Class<?> cls = Class.forName(intent.getComponent().getClassName());
            Service bound = BOUND.get(cls);
            if (IntentService.class.isAssignableFrom(cls)) {
                handle((IntentService) Robolectric.buildService(cls.asSubclass(Service.class), intent).create().get(), intent);
            } else if (bound != null && bound.getApplication() == RuntimeEnvironment.getApplication()) {
                bound.onStartCommand(intent, 0, 1);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs started services until the app starts no more, letting broadcasts and background tasks
     * finish in between.
     */
    static void settle() throws Exception {
        for (int i = 0; i < 20; i++) {
            runStartedIntentServices();
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            if (shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() == null) {
                return;
            }
        }
    }

    /**
     * The audio and cache services, created and bound as Android would bind them for the screens.
     */
    static AudioService serveAudio() {
        String p = "com.mivorio.dev628627.app632119.";
        AudioCacheService cache = serveBinding(AudioCacheService.class, p + "AudioCache.action.START");
        AudioService audio = serveBinding(AudioService.class, p + "audio.action.START");
        for (String action : new String[]{"PLAY", "PAUSE", "STOP"}) {
            Intent intent = new Intent(p + "audio.action." + action, null, RuntimeEnvironment.getApplication(), AudioService.class);
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                    intent, intent.getComponent(), audio.onBind(intent));
        }
        return audio;
    }

    /**
     * Creates the service and answers bindService for the given action with its binder, as
     * Android does for a bound service.
     */
    static <T extends Service> T serveBinding(Class<T> cls, String action) {
        Intent intent = new Intent(action, null, RuntimeEnvironment.getApplication(), cls);
        T service = Robolectric.buildService(cls, intent).create().get();
        BOUND.put(cls, service);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                intent, intent.getComponent(), service.onBind(intent));
        return service;
    }

    static Intent nextStartedService() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    static void handle(IntentService service, Intent intent) throws Exception {
        Method m = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        m.setAccessible(true);
        m.invoke(service, intent);
    }

    /**
     * The last broadcast sent so far with the given action, or null.
     */
    static Intent awaitBroadcastNow(String action) {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        for (int j = sent.size() - 1; j >= 0; j--) {
            if (action.equals(sent.get(j).getAction())) {
                return sent.get(j);
            }
        }
        return null;
    }

    /**
     * The last broadcast sent with the given action, or null; waits up to five seconds for it.
     */
    static Intent awaitBroadcast(String action) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent found = awaitBroadcastNow(action);
            if (found != null) {
                return found;
            }
            Thread.sleep(10);
        }
        return null;
    }
}
