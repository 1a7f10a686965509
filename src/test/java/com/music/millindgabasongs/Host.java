/*
 * Stands in for Android so the app's services can run inside a Robolectric test. start() resets
 * state that lives for the whole process and creates the two bound services; launch() opens the
 * launcher activity. pump() and pumpUntil() call step() again and again: step() runs the main
 * looper, hands each queued startService intent to deliver(), and destroys services that stopped
 * themselves. All of these share services and lastStartIds, both keyed by service class, and
 * always add or drop entries for a class together. Every test must call start() first, because
 * both maps and the singletons it resets outlive a single test.
 */
package com.music.millindgabasongs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the part of Android for the app under Robolectric: one instance per service, started
 * intents delivered to it, binds answered with its binder, a service that stopped itself
 * destroyed, and the media player told how long each source is.
 */
final class Host {

    /**
     * Holds one live controller per service class. service() fills it lazily and step() removes a
     * class once its service is destroyed.
     */
    private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Holds the start id last passed to each class's onStartCommand. It is removed together with
     * the controller, so a recreated service counts from 1 again.
     */
    private static final Map<Class<?>, Integer> lastStartIds = new HashMap<>();

    private Host() {
    }

    static void start() {
        // The support library keeps one LocalBroadcastManager per process: drop the one that the
        // last test's activities and services registered with.
        try {
            // A missing field ends in IllegalStateException, so every test fails at once instead
            // of silently keeping the old manager and its receivers.
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // Controllers left by the previous test are dropped without being destroyed. Because the
        // maps are empty, the bindable calls below create fresh service instances.
        services.clear();
        lastStartIds.clear();
        Audio469145_PlaylistManager.setSharedPlaylist(null);
        AudioCacheService.registerMap("audio_cache.dat", null);
        AudioCacheService.registerMap("Audio469145_cache.dat", null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every media source reports a duration of 10000 ms and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        // This must come after the clears above. bindable goes through service(), so the instances
        // created here are the ones that later binds, starts and Host.service() calls all reach.
        bindable(AudioService.class, "com.music.millindgabasongs.audio.action.START");
        bindable(AudioService.class, "com.music.millindgabasongs.audio.action.PLAY");
        bindable(AudioCacheService.class, "com.music.millindgabasongs.AudioCache.action.START");
    }

    @SuppressWarnings("unchecked")
    static <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> controller = services.get(cls);
        if (controller == null) {
            // create() runs onCreate once. Later calls return the same instance until step()
            // destroys it.
            controller = Robolectric.buildService(cls).create();
            services.put(cls, controller);
        }
        return (T) controller.get();
    }

    static ActivityController<Audio469145> launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() takes the activity through create, start, resume and visible. The pump then lets
        // the services it started and the work it posted run before the caller looks.
        ActivityController<Audio469145> controller =
                Robolectric.buildActivity(Audio469145.class, intent).setup();
        pump();
        return controller;
    }

    /** Runs everything that is due until nothing has happened for a while (10 s at most). */
    static void pump() {
        // The loop ends after 300 ms in which no step did any work, or after 10 s in total. For
        // example, work at 0 ms and 100 ms with nothing after ends the loop at about 400 ms.
        long end = System.currentTimeMillis() + 10000;
        long quietStart = System.currentTimeMillis();
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietStart < 300) {
            if (step()) {
                quietStart = System.currentTimeMillis();
            } else {
                sleep();
            }
        }
    }

    static boolean pumpUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        // The condition is checked before each step, so a condition that is already true returns
        // true without running anything. A false result means only that the timeout passed.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            if (!step()) {
                sleep();
            }
        }
        return true;
    }

    private static boolean step() {
        // Returns whether anything ran, started or was destroyed, so the pump loops can tell
        // progress from idleness.
        boolean worked = false;
        ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());
        if (!mainLooper.isIdle()) {
            mainLooper.idle();
            worked = true;
        }
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent intent;
        // Services started during delivery, for example from onStartCommand, are picked up by this
        // same loop.
        while ((intent = app.getNextStartedService()) != null) {
            deliver(intent);
            worked = true;
        }
        // The loop walks a copy of the keys because entries are removed inside it. Removing from
        // the live key set while iterating would throw ConcurrentModificationException.
        for (Class<?> cls : services.keySet().toArray(new Class<?>[0])) {
            ServiceController<? extends Service> controller = services.get(cls);
            ShadowService shadow = shadowOf(controller.get());
            Integer last = lastStartIds.get(cls);
            // A stop that names an older start id leaves the service running, as Android does when
            // later starts are pending. A non-positive id counts as a plain stop. The two bound
            // services are never destroyed here, because the binders handed out in start() come
            // from these instances.
            if (shadow.isStoppedBySelf() && last != null && cls != AudioService.class
                    && cls != AudioCacheService.class
                    && (shadow.getStopSelfId() == last || shadow.getStopSelfId() <= 0)) {
                controller.destroy();
                services.remove(cls);
                lastStartIds.remove(cls);
                worked = true;
            }
        }
        return worked;
    }

    private static void deliver(Intent intent) {
        try {
            // Only explicit intents can be delivered: a null component throws
            // NullPointerException, and an unknown class ends in IllegalStateException.
            Class<?> cls = Class.forName(intent.getComponent().getClassName());
            Service service = service(cls.asSubclass(Service.class));
            // The first start of a class gets id 1 and the next gets 2. The service is created
            // first if it does not exist yet.
            int startId = lastStartIds.getOrDefault(cls, 0) + 1;
            lastStartIds.put(cls, startId);
            service.onStartCommand(intent, 0, startId);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void bindable(Class<? extends Service> cls, String action) {
        Application app = RuntimeEnvironment.getApplication();
        Service service = service(cls);
        // A bindService call whose intent equals this action-and-class intent is answered with
        // this component name and with the binder that onBind returned here once.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(action, null, app, cls), new ComponentName(app, cls),
                service.onBind(new Intent(action, null, app, cls)));
    }

    private static void sleep() {
        try {
            // An interrupt is not swallowed: the thread's flag is set again.
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
