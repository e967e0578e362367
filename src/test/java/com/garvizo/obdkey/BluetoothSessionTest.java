/*
 * Runs the app against Robolectric's Bluetooth: each test pairs an enabled adapter with two bonded
 * devices, then drives the welcome screen, the device list and the RFCOMM link through AppDriver.
 * Sessions put an ObdAdapter on the shadow RFCOMM socket's streams on a daemon thread, so the
 * app's writes reach it and its replies come back as the app's reads. Other tests cover failed and
 * replaced connections, discovery broadcasts and a refused request to enable Bluetooth. Every test
 * ends in leave(), which pauses the app so an open link stops before the next test starts.
 */
package com.garvizo.obdkey;

import static com.garvizo.obdkey.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowToast;

import stubs.ObdAdapter;

/** Sessions and device choice over Bluetooth, with Robolectric's Bluetooth as the host. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothSessionTest {

    /**
     * Address of the paired OBDKey; its device list row must read its name, a line break, then
     * this address.
     */
    private static final String ADDRESS = "00:11:22:33:44:55";

    private BluetoothAdapter bluetooth;
    private BluetoothDevice obdKey;
    private BluetoothSocket rfcomm;
    private ShadowBluetoothSocket socket;

    @Before
    public void pairAdapter() throws IOException {
        bluetooth = BluetoothAdapter.getDefaultAdapter();
        // Discovery and the paired list need an enabled adapter;
        // refusingToEnableBluetoothFallsBackToDemo turns it off again.
        shadowOf(bluetooth).setEnabled(true);
        obdKey = bluetooth.getRemoteDevice(ADDRESS);
        shadowOf(obdKey).setName("OBDKey BT");
        // A second bonded device that connectToPairedAdapter expects the paired list to leave out,
        // since it asserts a single OBDKey row.
        BluetoothDevice headset = bluetooth.getRemoteDevice("66:77:88:99:AA:BB");
        shadowOf(headset).setName("Headset");
        shadowOf(bluetooth).setBondedDevices(new HashSet<>(Arrays.asList(obdKey, headset)));
        // The socket's shadow gives the tests the streams an ObdAdapter serves and the connection
        // state that the stop test checks.
        rfcomm = obdKey.createRfcommSocketToServiceRecord(UUID.randomUUID());
        socket = shadowOf(rfcomm);
    }

    @After
    public void leaveApp() {
        // Pausing stops any link the test opened, so its threads don't carry into the next test.
        leave();
    }

    /** Connect, then the paired OBDKey picked in the device list. */
    private OBDKeyMobile connectToPairedAdapter() {
        OBDKeyMobile app = launch();
        tapConnect(app);
        Intent request = started(app, DeviceListActivity.class);
        DeviceListActivity deviceList = open(DeviceListActivity.class, request);
        ListView paired = deviceList.findViewById(R.id.paired_devices);
        // Of the two bonded devices, only the OBDKey is listed.
        assertEquals(Arrays.asList("OBDKey BT\n" + ADDRESS), rows(paired));
        clickRow(paired, 0);
        // Delivers the finished list's result, carrying the picked row, to the app as the system
        // would.
        returnResult(app, request, deviceList);
        return app;
    }

    /** Puts the adapter stand-in on the RFCOMM socket's streams. */
    private void serveOnRfcomm(String vehicle) throws IOException {
        ObdAdapter adapter = adapter(vehicle);
        Thread link = new Thread(() -> {
            try {
                // serve reads what the app writes from the output sink and answers into the input
                // feeder, which the client's RfcommThread reads; a closed link ends it with an
                // IOException.
                adapter.serve(socket.getOutputStreamSink(), socket.getInputStreamFeeder());
            } catch (IOException e) {
                // link closed
            }
        });
        // A daemon thread can't keep the test JVM alive if the app never closes the link.
        link.setDaemon(true);
        link.start();
    }

    @Test
    public void pairedAdapterSessionShowsItsValues() throws Exception {
        // RPM reply 1AF8 is 6904 quarter revolutions, 1726 rpm; speed 32 is 50 km/h, shown as 31.0
        // in the default units.
        serveOnRfcomm("banner OBDKey 1.40\nprotocol ISO 15765-4 (CAN 11/500)\necu 7E8 0C=1AF8 0D=32\n");
        OBDKeyMobile app = connectToPairedAdapter();

        // Rows fill as replies arrive, so the test waits for the speed row to show 31.0 before
        // checking RPM in row 0.
        waitUntil("speed", () -> row(app, 1) != null && row(app, 1).strVal.equals("31.0"));
        assertEquals("1726", row(app, 0).strVal);
        // The toast names the device by the name set in pairAdapter.
        assertTrue(ShadowToast.showedToast("Connected to OBDKey BT"));
    }

    @Test
    public void failedConnectionReturnsToWelcome() throws IOException {
        // With the RFCOMM socket closed up front, the test expects the client's connect to throw,
        // so it reports "Unable to connect to OBDKey" and drops to STATE_NONE.
        rfcomm.close();
        OBDKeyMobile app = connectToPairedAdapter();

        waitUntil("failure", () -> ShadowToast.showedToast("Unable to connect to OBDKey"));
        // Back on the welcome screen, the first menu item is Demo On again.
        assertEquals("Demo On", menuTitles(app).get(0));
    }

    @Test
    public void afterNoBannerConnectRunsSetupAgainOnTheOpenLink() throws Exception {
        // An ELM327 banner in place of an OBDKey one leads the app to the adapters help.
        serveOnRfcomm("banner ELM327 v1.5\nprotocol ISO 15765-4 (CAN 11/500)\necu 7E8 0C=1AF8\n");
        OBDKeyMobile app = connectToPairedAdapter();
        // The second pass taps Connect with the link still open and expects setup to run again and
        // end in the same help.
        for (int attempt = 0; attempt < 2; attempt++) {
            if (attempt > 0)
                tapConnect(app);
            // Setup runs on the replies the link thread delivers, so the test waits for the help
            // to be started instead of checking at once.
            waitUntil("adapters help", () -> shadowOf(app).peekNextStartedActivity() != null);
            started(app, AdaptersDlg.class);
        }
    }

    @Test
    public void linkStoppedWhileConnectingIsNeitherPublishedNorLeftOpen() throws Exception {
        // A client of its own, outside any Activity, so the test can hold its monitor directly.
        BluetoothRfcommClient client = new BluetoothRfcommClient(RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper()));
        Thread connecting;
        // Holding the client keeps its thread between the link's opening and its publication
        synchronized (client) {
            // connect() takes the same monitor reentrantly; its thread then opens the link and
            // blocks entering the synchronized block that publishes it.
            client.connect(obdKey);
            connecting = blockedThread("RfcommThread");
            // stop() cancels the blocked thread, closing its socket, and clears mRfcommThread, so
            // once the monitor is released the thread finds it is no longer current and returns
            // without sending CONNECTED.
            client.stop();
        }
        connecting.join(5000);
        // The state never reached CONNECTED, so write() returns at its state check and sends
        // nothing.
        client.write("ATZ\r".getBytes());
        assertEquals(BluetoothRfcommClient.STATE_NONE, client.getState());
        // The thread's cancel closed the socket instead of leaving it connected.
        assertFalse(rfcomm.isConnected());
    }

    /** Connect, then Back on the device list. */
    private static void cancelDeviceList(OBDKeyMobile app) {
        tapConnect(app);
        Intent request = started(app, DeviceListActivity.class);
        DeviceListActivity deviceList = open(DeviceListActivity.class, request);
        // Back finishes the list with no device, which the app reports in a toast.
        deviceList.onBackPressed();
        returnResult(app, request, deviceList);
        assertTrue(ShadowToast.showedToast("No device chosen"));
    }

    @Test
    public void afterACancelledDeviceListConnectShowsHelpOnceThenTheListAgain() {
        OBDKeyMobile app = launch();
        cancelDeviceList(app);
        tapConnect(app);
        // The first Connect after a cancelled list shows the adapters help; the next one opens the
        // device list again.
        started(app, AdaptersDlg.class);
        tapConnect(app);
        started(app, DeviceListActivity.class);
    }

    @Test
    public void exitAfterAConnectAttemptEndsQuietly() {
        OBDKeyMobile app = launch();
        cancelDeviceList(app);
        confirmExit(app);
        assertTrue(app.isFinishing());
        // Destroying after a confirmed exit, then running the queued main-looper work, must end
        // without an exception from the earlier connect attempt.
        destroy();
        mainLooper().idle();
    }

    private DeviceListActivity scan() {
        DeviceListActivity deviceList = open(DeviceListActivity.class, new Intent());
        deviceList.findViewById(R.id.button_scan).performClick();
        // Clicking scan starts discovery on the shadow adapter.
        assertTrue(bluetooth.isDiscovering());
        return deviceList;
    }

    private static void broadcast(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        // Idling runs the receivers that the broadcast queued on the main looper.
        mainLooper().idle();
    }

    @Test
    public void discoveryListsAFoundAdapterOnce() {
        DeviceListActivity deviceList = scan();
        BluetoothDevice found = bluetooth.getRemoteDevice("AA:BB:CC:DD:EE:FF");
        shadowOf(found).setName("OBDKey 2");
        for (int n = 0; n < 2; n++)
            broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));

        // The WLAN row leads the new-devices list, with found adapters after it.
        assertEquals(Arrays.asList("WLAN via IP Address", "OBDKey 2\nAA:BB:CC:DD:EE:FF"),
                rows((ListView) deviceList.findViewById(R.id.new_devices)));
    }

    @Test
    public void discoveryFindingNothingSaysSoAndOffersScanAgain() {
        DeviceListActivity deviceList = scan();
        // Two rounds check that a second scan ending empty shows the same message and the scan
        // button again.
        for (int scans = 1; scans <= 2; scans++) {
            if (scans > 1)
                deviceList.findViewById(R.id.button_scan).performClick();
            broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));

            assertEquals(Arrays.asList("WLAN via IP Address", "No adapters found"),
                    rows((ListView) deviceList.findViewById(R.id.new_devices)));
            assertEquals(View.VISIBLE, deviceList.findViewById(R.id.button_scan).getVisibility());
        }
    }

    @Test
    public void refusingToEnableBluetoothFallsBackToDemo() {
        // With Bluetooth off, the device list offers Enable Bluetooth ahead of the WLAN row.
        shadowOf(bluetooth).setEnabled(false);
        OBDKeyMobile app = launch();
        tapConnect(app);
        Intent request = started(app, DeviceListActivity.class);
        DeviceListActivity deviceList = open(DeviceListActivity.class, request);
        ListView offered = deviceList.findViewById(R.id.new_devices);
        assertEquals(Arrays.asList("Enable Bluetooth", "WLAN via IP Address"), rows(offered));
        clickRow(offered, 0);
        returnResult(app, request, deviceList);

        Intent enable = shadowOf(app).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        // Refusing the system's enable request drops the app into demo mode.
        shadowOf(app).receiveResult(enable, Activity.RESULT_CANCELED, null);
        // step, not idle, since a demo session keeps queueing work.
        step(50);
        assertTrue(menuTitles(app).contains("Leave Demo"));
    }
}
