package com.example.appui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.example.appui.vpn.Global;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stubs.CoreStandIn;

/**
 * Plays Android's part for the tests: it starts the activities and services that the app asks
 * for, stops those it stops, destroys what finished, and runs the main looper while the app's
 * threads work.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Device {
    /**
     * The account that CoreStandIn accepts. LoginTest's abc124 differs from this password in its
     * last character.
     */
    static final String ACCOUNT = "13800138000", PASSWORD = "abc123";
    final List<ActivityController<?>> activities = new ArrayList<>();
    final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    /**
     * The app keeps its state in statics that outlive a test in the same JVM, so every test starts
     * from this reset.
     */
    @Before
    public void resetApp() {
        CoreStandIn.reset();
        login.logined = false;
        MainActivity.IsPcListMode = true;
        MainActivity.mappingrun = "";
        MainActivity.VPN = true;
        Global.IS_CONNECTED = Global.RUNNING = false;
        // The sound device's stand-in: Robolectric's player, told what raw/v is.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.example.appui/" + R.raw.v),
                new ShadowMediaPlayer.MediaInfo(500, 0));
    }

    @After
    public void closeApp() throws InterruptedException {
        // Screens first, then services. The thread check below expects both to be gone.
        for (ActivityController<?> activity : activities) activity.destroy();
        for (ServiceController<?> service : services.values()) service.destroy();
        // The app's threads (polling, connecting, the VPN's) end with their screens and services,
        // so none reaches into the next test.
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet())
            if (thread.getKey() != Thread.currentThread() && Arrays.stream(thread.getValue())
                    .anyMatch(frame -> frame.getClassName().startsWith("com.example.appui."))) {
                // Any thread with a frame in the app's packages, the vpn package included, gets up
                // to 3 s to end.
                thread.getKey().join(3000);
                assertFalse("a thread of the app outlives its screens and services: " + thread.getKey(),
                        thread.getKey().isAlive());
            }
    }

    <T extends Activity> T start(Class<T> activity, Intent intent) {
        // setup() runs create, start, resume and visible, as a device does for a launched
        // activity.
        ActivityController<T> controller = Robolectric.buildActivity(activity, intent).setup();
        activities.add(controller);
        return controller.get();
    }

    /** Starts the next activity that the given one asked for. */
    Activity next(Activity from) throws Exception {
        Intent[] intent = new Intent[1];
        // The array cell lets the lambda hand the intent out. The wait is needed because the app
        // may start the activity from a thread, after a looper turn.
        waitFor(() -> (intent[0] = shadowOf(from).getNextStartedActivity()) != null);
        // Starts the class that the intent names, with that intent, so its extras reach the new
        // activity.
        return start(Class.forName(intent[0].getComponent().getClassName()).asSubclass(Activity.class), intent[0]);
    }

    /** The launcher activity with name and password typed in. */
    login loginScreen(String name, String password) {
        login screen = start(login.class, null);
        ((EditText) screen.findViewById(R.id.et_name)).setText(name);
        ((EditText) screen.findViewById(R.id.et_password)).setText(password);
        return screen;
    }

    /** Logs in from the launcher activity with the core stand-in's account. */
    MainActivity logIn() throws Exception {
        login screen = loginScreen(ACCOUNT, PASSWORD);
        screen.findViewById(R.id.btnLogin).performClick();
        return (MainActivity) next(screen);
    }

    /** Runs the main looper and the services asked for until the condition holds, 25 s at most. */
    void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Deadline in wall-clock time, because the app's own threads run in real time, not looper
        // time.
        long end = System.currentTimeMillis() + 25000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            serve();
            // The condition is checked before the deadline, so a condition that holds at the
            // deadline still passes.
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            // A real sleep gives the app's threads time to progress between looper turns.
            Thread.sleep(20);
        }
    }

    /** Lets the app's threads run for a while. */
    void pass(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // Goes through waitFor so the looper and services keep running meanwhile. More than 25000
        // ms always fails with "timed out".
        waitFor(() -> System.currentTimeMillis() >= end);
    }

    @SuppressWarnings("unchecked")
    private void serve() {
        // One controller per class name: the first start creates the service, and later starts
        // only deliver onStartCommand, as Android does for a running service. startId is always 1.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            Class<? extends Service> cls;
            try {
                cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            ServiceController<? extends Service> service = services.get(cls.getName());
            if (service == null) services.put(cls.getName(), service = Robolectric.buildService(cls, intent).create());
            service.withIntent(intent).startCommand(0, 1);
        }
        // stopService calls destroy the service and forget it, so the next start creates it
        // afresh.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService()) != null; ) {
            ServiceController<?> service = services.remove(intent.getComponent().getClassName());
            if (service != null) service.destroy();
        }
        // destroy() returns its controller, so the != null only chains the destroy into the filter
        // and is always true.
        services.values().removeIf(service -> shadowOf(service.get()).isStoppedBySelf() && service.destroy() != null);
        activities.removeIf(activity -> activity.get().isFinishing() && activity.destroy() != null);
    }

    /** The app's notification 1000, or null. */
    static Notification notification() {
        Context app = RuntimeEnvironment.getApplication();
        // The same id that NotifyThread posts under.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1000);
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The host names that the list shows, in order. */
    static List<String> hosts(MainActivity main) {
        List<String> names = new ArrayList<>();
        ListAdapter adapter = MainActivity.listView.getAdapter();
        // Each row is a map holding the host name under pcname.
        for (int i = 0; i < adapter.getCount(); i++) names.add((String) ((Map<?, ?>) adapter.getItem(i)).get("pcname"));
        return names;
    }

    /** Taps the host of that name in the list. */
    void tap(MainActivity main, String name) {
        // Runs the looper so pending list changes apply before the position is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = MainActivity.listView;
        int position = hosts(main).indexOf(name);
        // Scrolls the row into view so it has a child; getChildAt counts from the first visible
        // row.
        list.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
    }

    /** Taps the host and connects to it; the run waits until the polling loop shows the link. */
    void connect(MainActivity main, String name) throws InterruptedException {
        tap(main, name);
        main.findViewById(R.id.btn_connection).performClick();
        waitFor(() -> text(main, R.id.btn_connection).equals("断开"));
    }

    /** Taps 断开 and confirms. */
    static void disconnect(MainActivity main) {
        main.findViewById(R.id.btn_connection).performClick();
        // Confirms without checking the dialog's title; disconnectAsksThenClosesTheHoleAndResets
        // checks it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    Service service(Class<?> cls) {
        ServiceController<? extends Service> service = services.get(cls.getName());
        // Null when the service was never started or has since been stopped.
        return service == null ? null : service.get();
    }
}
