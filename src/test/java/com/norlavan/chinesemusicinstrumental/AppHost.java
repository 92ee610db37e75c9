package com.norlavan.chinesemusicinstrumental;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.norlavan.chinesemusicinstrumental.stubs.StationServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The host's part that Robolectric leaves out: the station server on this machine, media info for
 * MediaPlayer, one instance of each service the app starts or binds, with the started intents handed on.
 */
public final class AppHost {
    /**
     * The tests hard-code this port in their URLs (localhost:8931). Change both together.
     */
    public static final int PORT = 8931;
    /** Length of every track that MediaPlayer is asked to play, in ms. */
    public static final int DURATION = 180000;

    /**
     * The field is static, so one server serves every test class in the JVM run.
     */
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
        // Every data source reports DURATION as its length, with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        // The service is created here before any screen binds. bindService then hands out this
        // instance's binder, and deliver sends started intents to the same instance.
        AudioService audio = service(AudioService.class.getName());
        IBinder binder = audio.onBind(new Intent(app, AudioService.class));
        // From here on, bindService to AudioService connects with this binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), binder);
    }

    /** Starts the station server once for the whole run. */
    public static synchronized StationServer stationServer() {
        if (server == null) {
            // When start fails, server stays null, so the next call tries to bind again.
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

    /** A port on this machine that nothing listens on. */
    public static int closedPort() {
        // Port 0 picks a free port. The socket closes when the try block ends, so nothing listens
        // there unless another process binds it in the meantime.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The URL of a stream on a port that nothing listens on. */
    public static String unreachableStream() {
        return "http://127.0.0.1:" + closedPort() + "/stream/gone";
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(String className) {
        // There is one instance per class name for the life of this host, so a service keeps its
        // state across deliveries.
        Service service = services.get(className);
        if (service == null) {
            try {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(className);
                ServiceController<? extends Service> controller = Robolectric.buildService(type);
                // Only onCreate runs here. Start commands reach the service through deliver.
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
        // A fresh launcher is built on each call. Every row is clicked, but only the screen whose
        // started intent matches is created.
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            // This consumes the intents in the order the clicks started them. A row that starts
            // nothing gives null and fails on the next line.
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
        // The controller is kept so that close can drive the rest of the lifecycle.
        screens.put(controller.get(), controller);
        run();
        return controller.get();
    }

    /** Leaves a screen the way Back does (pause, stop, destroy), then runs the app. */
    public void close(Activity screen) {
        // A screen not created through start is not in the map, so remove gives null and this
        // throws.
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
        // The app counts as quiet after 300 ms with no started service, an idle looper and no busy
        // worker. Any activity restarts the timer, so run takes at least 300 ms.
        while (System.currentTimeMillis() - quietSince < 300) {
            shadowOf(Looper.getMainLooper()).idle();
            // One started intent is delivered per pass. The looper is idled again before the next
            // intent is taken.
            Intent started = shadowApp.getNextStartedService();
            if (started != null) {
                deliver(started);
                quietSince = System.currentTimeMillis();
                continue;
            }
            try {
                // The sleep lets background threads progress and post their results.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            // This check comes after the sleep so that work posted during the sleep restarts the
            // quiet timer.
            if (!shadowOf(Looper.getMainLooper()).isIdle() || workersBusy()) {
                quietSince = System.currentTimeMillis();
            }
        }
    }

    /** Runs the app until the condition holds or the time is up; says whether it holds. */
    public boolean runUntil(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            // The deadline is checked only between run() calls, each of which takes at least 300
            // ms, so the limit can be overrun.
            if (System.currentTimeMillis() > end) {
                return false;
            }
            run();
        }
        return true;
    }

    /** Runs the app until the screen's list holds the given number of rows. */
    public void runUntilListed(Activity screen, int rows) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // The adapter can still be null before the playlist arrives.
        if (!runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == rows, 15000)) {
            throw new AssertionError("the playlist did not arrive");
        }
    }

    /** Runs the app until a track info dialog shows, and returns it. */
    public Dialog runUntilTrackInfoShows() {
        run();
        if (!runUntil(AppHost::trackInfoShowing, 15000)) {
            throw new AssertionError("no track info shown");
        }
        return ShadowDialog.getLatestDialog();
    }

    /** True while the latest dialog shows track info (its title_text). */
    private static boolean trackInfoShowing() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the info dialog has title_text. This tells it apart from a progress dialog or a
        // context menu.
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null;
    }

    /** Picks "Track info" in the row's context menu (group 6, item id = row), as the screen's menu does. */
    public static void chooseTrackInfo(Activity screen, int position) {
        RoboMenuItem trackInfo = new RoboMenuItem(position);
        // Group 6 must match the group the screen gives "Track info". Change both together.
        trackInfo.setGroupId(6);
        screen.onContextItemSelected(trackInfo);
    }

    /** Picks "Track info" for the row and runs the app until its dialog shows; returns the dialog. */
    public Dialog showTrackInfo(Activity screen, int position) {
        chooseTrackInfo(screen, position);
        return runUntilTrackInfoShows();
    }

    /** True while an AsyncTask or IntentService worker thread is running (not waiting for work). */
    private static boolean workersBusy() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            String name = thread.getName();
            // Matches are by the thread-name prefixes of AsyncTask and IntentService. Idle workers
            // are WAITING or TIMED_WAITING and do not count.
            if ((name.startsWith("AsyncTask") || name.startsWith("IntentService")) && thread.getState() == Thread.State.RUNNABLE) {
                return true;
            }
        }
        return false;
    }

    /** Hands a started intent to its service, as Android does. */
    public void deliver(Intent intent) {
        // Intents without a component are dropped.
        if (intent.getComponent() == null) {
            return;
        }
        Service service = service(intent.getComponent().getClassName());
        // Every delivery uses flags 0 and startId 1.
        service.onStartCommand(intent, 0, 1);
    }

    /** The row view of the screen's list at the position, scrolled into sight. */
    public static View row(Activity screen, int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Idling after the scroll lets the layout create the holder. Without it,
        // findViewHolderForAdapterPosition gives null and the call fails.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The playlist item that the screen's list shows at the position. */
    public static AudioItem item(Activity screen, int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        return (AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(position);
    }

    /** Long-presses the row and picks the context menu entry with the given title. */
    public static void chooseFromContextMenu(Activity screen, int position, String title) {
        // The code expects the long press to show the context menu as the latest alert dialog with
        // a list.
        row(screen, position).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < menu.getListView().getCount(); i++) {
            if (menu.getListView().getItemAtPosition(i).toString().equals(title)) {
                shadowOf(menu).clickOnItem(i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no context menu entry " + title);
    }

    /** The options menu as the screen builds and prepares it. */
    public static Menu optionsMenu(Activity screen) {
        // The PopupMenu is used only as a source of an empty Menu to fill.
        Menu menu = new PopupMenu(screen, screen.findViewById(R.id.recycler)).getMenu();
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** The text of the TextView with the given id in the screen. */
    public static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    /** The text of the TextView with the given id in the dialog. */
    public static String text(Dialog dialog, int id) {
        return text(dialog.getWindow().getDecorView(), id);
    }

    /** The text of the TextView with the given id below the view. */
    public static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The text of the TextView with the given id in the dialog, which must be showing (VISIBLE). */
    public static String visibleText(Dialog dialog, int id) {
        assertEquals(View.VISIBLE, dialog.findViewById(id).getVisibility());
        return text(dialog, id);
    }

    /** The message of the latest dialog. */
    public static String alertMessage() {
        return text(ShadowDialog.getLatestDialog(), android.R.id.message);
    }

    /** Presses a button of the latest (support library) alert dialog. */
    public static void pressButton(int which) {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Mounts the device's shared storage, with a media store of its own; returns the store. */
    public static MediaStoreHost sharedStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        return MediaStoreHost.install();
    }

    /** Grants the app storage and answers the screen's permission request with it. */
    public static void grantStorage(Activity screen, int requestCode) {
        // The grant comes before the callback, so permission checks made inside the callback pass.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(requestCode,
                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                new int[] { PackageManager.PERMISSION_GRANTED });
    }

    /** Runs until SetRingtoneService made its public copy of the file the default sound of the type; checks the copy and its store row. */
    public void assertSoundSet(MediaStoreHost mediaStore, String fileName, int type, String folder, String kindColumn) {
        run();
        // The result of runUntil is not checked here. A timeout shows up as the assertNotNull
        // failure below.
        runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(app, type) != null, 10000);
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        assertNotNull(sound);
        File copy = new File(Environment.getExternalStoragePublicDirectory(folder), fileName);
        // length() is 0 when the copy is missing as well as when it is empty.
        assertTrue(copy.length() > 0);
        ContentValues row = mediaStore.row(sound);
        assertEquals(copy.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
        assertTrue(row.getAsBoolean(kindColumn));
    }

    /** Registers the receiver for the app's local broadcasts of the actions (category DEFAULT). */
    public static void receive(BroadcastReceiver receiver, String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // An intent sent with category DEFAULT matches only a filter that lists it. Intents with
        // no category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(receiver, filter);
    }

    /** Records the app's local broadcasts of the actions, in the order they arrive. */
    public static List<Intent> record(String... actions) {
        final List<Intent> received = Collections.synchronizedList(new ArrayList<Intent>());
        receive(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, actions);
        return received;
    }
}
