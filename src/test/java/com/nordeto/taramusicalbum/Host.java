package com.nordeto.taramusicalbum;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part, for the tests and the start driver: it runs the services that the app starts as Android
 * would (one instance of each, created on its first start), binds AudioCacheService to the instance that its
 * starts reach, and lets the main looper run. It also records the app's local broadcasts of the given actions.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> broadcasts = new CopyOnWriteArrayList<>();
    private final Map<Class<?>, Service> services = new HashMap<>();
    private int startId;

    Host(String... actions) {
        // A new process: Robolectric makes a new application for each test, but keeps these statics.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "caches", null);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
                service(AudioCacheService.class).onBind(null));
        final IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        return (T) services.computeIfAbsent(type, t -> Robolectric.buildService((Class<T>) t).create().get());
    }

    /** Starts the service that the intent names, as startService would. */
    void start(Intent intent) {
        try {
            service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class))
                    .onStartCommand(intent, 0, ++startId);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the started services and the main looper at least once, and until done holds, for ten seconds at the most. */
    void runUntil(BooleanSupplier done) {
        final long end = System.currentTimeMillis() + 10000;
        do {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out; broadcasts: " + actions());
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                // Robolectric lists a bind among the starts: AudioCacheService is only started with an action.
                if (started.getAction() != null || !started.getComponent().getClassName().endsWith(".AudioCacheService")) {
                    start(started);
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        } while (!done.getAsBoolean());
    }

    /** Runs until a broadcast of the action is recorded, and gives the latest one. */
    Intent await(String action) {
        runUntil(() -> last(action) != null);
        return last(action);
    }

    Intent last(String action) {
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (broadcasts.get(i).getAction().equals(action)) return broadcasts.get(i);
        }
        return null;
    }

    /** The details dialog (dialog 2) when it is showing. */
    static AlertDialog details() {
        final Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog.isShowing()
                ? (AlertDialog) dialog : null;
    }

    String actions() {
        final StringBuilder actions = new StringBuilder();
        for (Intent intent : broadcasts) actions.append(intent.getAction().replaceAll(".*\\.", "")).append(' ');
        return actions.toString();
    }
}
