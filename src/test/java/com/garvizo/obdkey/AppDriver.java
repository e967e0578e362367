package com.garvizo.obdkey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import stubs.ObdAdapter;

/** Drives the app as a user and its host would: launch, menus, touches, child activities. */
final class AppDriver {

    private AppDriver() {
    }

    private static ActivityController<OBDKeyMobile> launched;

    static OBDKeyMobile launch() {
        launched = Robolectric.buildActivity(OBDKeyMobile.class).setup();
        return launched.get();
    }

    /** Leaves the launched app: pausing stops its open link within the test that opened it. */
    static void leave() {
        if (launched != null)
            launched.pause();
        launched = null;
        for (int n = 0; n < 4; n++) {
            sleep(5);
            step(50);
        }
    }

    /** The host pauses the app while a dialog activity covers it, and resumes it after. */
    static void pause() {
        launched.pause();
    }

    static void resume() {
        launched.resume();
    }

    /** Back, then Yes on the exit dialog. */
    static void confirmExit(Activity activity) {
        activity.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        mainLooper().idle();
    }

    /** Ends the launched app as the system does after it finishes: pause, stop and destroy. */
    static void destroy() {
        launched.pause().stop().destroy();
        launched = null;
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    static ShadowLooper mainLooper() {
        return shadowOf(Looper.getMainLooper());
    }

    /** Runs at most max tasks that are due now: a demo session never lets the queue empty. */
    static void step(int max) {
        for (int n = 0; n < max && !mainLooper().isIdle(); n++)
            mainLooper().runOneTask();
    }

    /** Lets the main looper and the link threads work for a number of 50 ms rounds. */
    static void letRun(int rounds) {
        for (int n = 0; n < rounds; n++) {
            mainLooper().idleFor(Duration.ofMillis(50));
            sleep(5);
        }
    }

    /** Lets the main looper and the link threads work until the condition holds. */
    static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.nanoTime() + 20_000_000_000L;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.nanoTime() < end);
            letRun(1);
        }
    }

    /** The link thread of that name once it waits for a lock, such as its client's. */
    static Thread blockedThread(String name) throws InterruptedException {
        long end = System.nanoTime() + 10_000_000_000L;
        while (System.nanoTime() < end) {
            for (Thread thread : Thread.getAllStackTraces().keySet())
                if (thread.getName().equals(name) && thread.getState() == Thread.State.BLOCKED)
                    return thread;
            Thread.sleep(10);
        }
        throw new AssertionError("no blocked " + name);
    }

    static List<String> menuTitles(Activity activity) {
        Menu menu = shadowOf(activity).getOptionsMenu();
        activity.onPrepareOptionsMenu(menu);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++)
            titles.add(menu.getItem(i).getTitle().toString());
        return titles;
    }

    static void menu(Activity activity, String title) {
        Menu menu = shadowOf(activity).getOptionsMenu();
        activity.onPrepareOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getTitle().toString().equals(title)) {
                activity.onOptionsItemSelected(item);
                return;
            }
        }
        throw new AssertionError("no menu item " + title + " in " + menuTitles(activity));
    }

    private static void touch(Activity activity, long downTime, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        activity.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A press held for holdMillis: 150 is a tap, 600 a long press. */
    static void press(Activity activity, float x, float y, long holdMillis) {
        long down = SystemClock.uptimeMillis();
        touch(activity, down, MotionEvent.ACTION_DOWN, x, y);
        ShadowSystemClock.advanceBy(Duration.ofMillis(holdMillis));
        step(10);
        touch(activity, down, MotionEvent.ACTION_UP, x, y);
    }

    static void tap(Activity activity, float x, float y) {
        press(activity, x, y, 150);
    }

    /** The Connect button sits at the bottom right of the welcome screen. */
    static void tapConnect(Activity activity) {
        tap(activity, 300, 440);
    }

    static void fling(Activity activity, float x1, float y1, float x2, float y2) {
        long down = SystemClock.uptimeMillis();
        touch(activity, down, MotionEvent.ACTION_DOWN, x1, y1);
        for (int n = 1; n <= 4; n++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(10));
            touch(activity, down, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * n / 4, y1 + (y2 - y1) * n / 4);
        }
        touch(activity, down, MotionEvent.ACTION_UP, x2, y2);
    }

    /** Draws one sensor-screen frame, as the render thread does on a device. */
    static void drawFrame(OBDKeyMobile activity) {
        Bitmap bitmap = Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888);
        activity.mMainAppView.getThread().UpdateSensorsView(new Canvas(bitmap));
    }

    static ECUSensorReading row(OBDKeyMobile activity, int row) {
        return activity.mMainAppView.getThread().GetSensorFromRow(row);
    }

    /** The next activity the app started, which must be of the given class. */
    static Intent started(Activity activity, Class<? extends Activity> expected) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull("no activity started, expected " + expected.getSimpleName(), intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Hands a finished child activity's result back to the app, as the system does. */
    static void returnResult(Activity parent, Intent request, Activity child) {
        assertTrue(child.isFinishing());
        shadowOf(parent).receiveResult(request, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            rows.add(list.getAdapter().getItem(i).toString());
        return rows;
    }

    static void clickRow(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** Connect, "WLAN via IP Address", and the IP dialog confirmed with 127.0.0.1 and the port. */
    static void connectWlan(OBDKeyMobile app, int port) {
        tapConnect(app);
        Intent listRequest = started(app, DeviceListActivity.class);
        DeviceListActivity deviceList = open(DeviceListActivity.class, listRequest);
        ListView devices = deviceList.findViewById(R.id.new_devices);
        clickRow(devices, rows(devices).indexOf(DeviceListActivity.WLAN_IP_ADDRESS));
        returnResult(app, listRequest, deviceList);

        Intent ipRequest = started(app, IPAddressListActivity.class);
        IPAddressListActivity ipDialog = open(IPAddressListActivity.class, ipRequest);
        int[] fields = {R.id.ip_addr_3, R.id.ip_addr_2, R.id.ip_addr_1, R.id.ip_addr_0};
        String[] address = {"127", "0", "0", "1"};
        for (int n = 0; n < 4; n++)
            ((EditText) ipDialog.findViewById(fields[n])).setText(address[n]);
        ((EditText) ipDialog.findViewById(R.id.ip_port)).setText(Integer.toString(port));
        ipDialog.findViewById(R.id.buttonOK).performClick();
        returnResult(app, ipRequest, ipDialog);
    }

    /** Starts the adapter stand-in on a free loopback port for one link; returns the port. */
    static int startAdapter(String vehicle) throws IOException {
        ObdAdapter adapter = adapter(vehicle);
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            try (ServerSocket listening = server; Socket link = listening.accept()) {
                adapter.serve(link.getInputStream(), link.getOutputStream());
            } catch (IOException e) {
                // the app closed the link
            }
        });
        thread.setDaemon(true);
        thread.start();
        return server.getLocalPort();
    }

    static ObdAdapter adapter(String vehicle) throws IOException {
        Path file = Files.createTempFile("vehicle", ".txt");
        Files.writeString(file, vehicle);
        return new ObdAdapter(file);
    }
}
