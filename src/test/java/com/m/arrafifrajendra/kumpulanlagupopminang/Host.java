package com.m.arrafifrajendra.kumpulanlagupopminang;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Plays the device's part for the app under Robolectric: starts the services the app asks for,
 * keeping each running for its next intents, and delivers posted work and local broadcasts.
 */
final class Host {
    /**
     * The application context the app itself runs in, so broadcasts and files the test uses are
     * the app's own.
     */
    final Context context = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name, so each service type keeps one instance across all its intents, as a
     * device keeps a started service running.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final List<BroadcastReceiver> receivers = new ArrayList<>();
    private int startId;

    /** The running instance of a service, created on first use. */
    @SuppressWarnings("unchecked")
    <T extends Service> ServiceController<T> service(Class<T> type) {
        ServiceController<T> controller = (ServiceController<T>) services.get(type.getName());
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            services.put(type.getName(), controller);
        }
        return controller;
    }

    /** Hands every intent started since the last call to its service. */
    void startServices() throws ClassNotFoundException {
        Intent intent;
        // Drains the queue of started intents; a service that starts another during startCommand
        // is handled in the same loop.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            // Start ids rise across all services and are never reused.
            service(type).withIntent(intent).startCommand(0, ++startId);
        }
    }

    /** Runs the device until the condition holds, or fails after ten seconds. */
    void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            startServices();
            // Runs posted main-thread work, which includes delivering local broadcasts.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            // Checked after the condition, so a condition met on the last pass still counts.
            if (System.currentTimeMillis() > end) {
                fail("The app never got there");
            }
            // Gives work on other threads time to advance between passes.
            Thread.sleep(5);
        }
    }

    /** Records the local broadcasts of the given actions. */
    List<Intent> listen(String... actions) {
        final List<Intent> heard = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                heard.add(intent);
            }
        };
        IntentFilter filter = new IntentFilter();
        // An intent matches only if all its categories are in the filter, so broadcasts carrying
        // the default category still reach the receiver.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : actions) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        receivers.add(receiver);
        return heard;
    }

    /** Stops the services and receivers, as the device does at the end of the app. */
    void close() {
        // Receivers go first, so broadcasts sent while services are destroyed are not recorded.
        for (BroadcastReceiver receiver : receivers) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        }
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
    }
}
