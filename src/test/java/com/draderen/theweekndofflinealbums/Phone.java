package com.draderen.theweekndofflinealbums;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/**
 * The phone's part in the tests: runs the services that the app starts, one instance a class as
 * Android does, and records the local broadcasts that the app sends.
 */
final class Phone {
    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> broadcasts = new ArrayList<Intent>();
    final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    Phone() {
        // a new app each test: no receivers of an earlier test's services
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /** Records every local broadcast whose action is one of those given. */
    Phone hear(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        return this;
    }

    /** Starts the intent's service, created once, as startService does. */
    @SuppressWarnings("unchecked")
    <T extends Service> T start(Intent intent) {
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            ServiceController<T> controller = (ServiceController<T>) services.get(type);
            if (controller == null) {
                controller = Robolectric.buildService(type, intent).create();
                services.put(type, controller);
            }
            return controller.withIntent(intent).startCommand(0, ++startId).get();
        } catch (ClassNotFoundException ex) {
            throw new AssertionError(ex);
        }
    }

    /** Starts AudioCacheService and hands it to whoever binds it. */
    AudioCacheService cacheService() {
        AudioCacheService service = start(new Intent("com.example.theweekndofflinealbums.AudioCache.action.START")
            .setClass(app, AudioCacheService.class));
        shadowOf(app).setComponentNameAndServiceForBindService(
            new ComponentName(app, AudioCacheService.class), service.onBind(null));
        return service;
    }

    /** Runs the services that the app has started until then. */
    void runStartedServices() {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // Robolectric lists bindService's intents too: the screens only bind AudioCacheService
            if (!intent.getComponent().getClassName().equals(AudioCacheService.class.getName())) {
                start(intent);
            }
        }
    }

    /** The last broadcast with this action, or null. */
    Intent last(String action) {
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (broadcasts.get(i).getAction().equals(action)) {
                return broadcasts.get(i);
            }
        }
        return null;
    }

    /** Runs the main looper and the services started meanwhile until the condition holds. */
    void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            runStartedServices();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException ex) {
                throw new AssertionError(ex);
            }
        }
        fail("timed out");
    }

    /** Waits for a broadcast with this action and returns it. */
    Intent await(String action) {
        until(() -> last(action) != null);
        return last(action);
    }
}
