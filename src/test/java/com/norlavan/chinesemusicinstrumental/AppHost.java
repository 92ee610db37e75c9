package com.norlavan.chinesemusicinstrumental;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ViewGroup;
import android.widget.ListView;

import com.norlavan.chinesemusicinstrumental.stubs.StationServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * The host's part that Robolectric leaves out: the station server on this machine, media info for
 * MediaPlayer, one instance of each service the app starts or binds, with the started intents handed on.
 */
public final class AppHost {
    public static final int PORT = 8931;
    /** Length of every track that MediaPlayer is asked to play, in ms. */
    public static final int DURATION = 180000;

    private static StationServer server;
    private final Map<String, Service> services = new HashMap<>();
    private final Map<Activity, ActivityController<? extends Activity>> screens = new HashMap<>();
    private final Application app;

    public AppHost() {
        app = RuntimeEnvironment.getApplication();
        // Robolectric resets the framework between tests, not the support library's singleton: without
        // this, the receivers of earlier tests' screens would get (and act on) this test's broadcasts.
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        AudioService audio = service(AudioService.class.getName());
        IBinder binder = audio.onBind(new Intent(app, AudioService.class));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), binder);
    }

    /** Starts the station server once for the whole run. */
    public static synchronized StationServer stationServer() {
        if (server == null) {
            StationServer started = new StationServer(PORT);
            try {
                started.start();
                server = started;
            } catch (IOException e) {
                // another run on this machine serves the same stations on the port; bind on the next call
                return started;
            }
        }
        return server;
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(String className) {
        Service service = services.get(className);
        if (service == null) {
            try {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(className);
                ServiceController<? extends Service> controller = Robolectric.buildService(type);
                service = controller.create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(className, service);
        }
        return (T) service;
    }

    public <T extends Service> T service(Class<T> type) {
        return service(type.getName());
    }

    /** Opens the launcher, taps the row of the given screen and creates that screen as Android would. */
    public <T extends Activity> T open(Class<T> screen) {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            Intent intent = shadowOf(launcher).getNextStartedActivity();
            if (intent.getComponent().getClassName().equals(screen.getName())) {
                return start(screen, intent);
            }
        }
        throw new AssertionError(screen.getName() + " is not listed by the launcher");
    }

    /** Creates the screen for an intent the app started (e.g. a notification's), as Android would. */
    public <T extends Activity> T start(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.put(controller.get(), controller);
        run();
        return controller.get();
    }

    /** Leaves a screen the way Back does (pause, stop, destroy), then runs the app. */
    public void close(Activity screen) {
        screens.remove(screen).pause().stop().destroy();
        run();
    }

    /**
     * Runs the app until it is quiet: main looper tasks, the intents it started (handed to the
     * services), and the work of its background threads (AsyncTasks, IntentService workers).
     */
    public void run() {
        ShadowApplication shadowApp = shadowOf(app);
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - quietSince < 300) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowApp.getNextStartedService();
            if (started != null) {
                deliver(started);
                quietSince = System.currentTimeMillis();
                continue;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            if (!shadowOf(Looper.getMainLooper()).isIdle() || workersBusy()) {
                quietSince = System.currentTimeMillis();
            }
        }
    }

    /** True while an AsyncTask or IntentService worker thread is running (not waiting for work). */
    private static boolean workersBusy() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            String name = thread.getName();
            if ((name.startsWith("AsyncTask") || name.startsWith("IntentService")) && thread.getState() == Thread.State.RUNNABLE) {
                return true;
            }
        }
        return false;
    }

    /** Hands a started intent to its service, as Android does. */
    public void deliver(Intent intent) {
        if (intent.getComponent() == null) {
            return;
        }
        Service service = service(intent.getComponent().getClassName());
        service.onStartCommand(intent, 0, 1);
    }
}
