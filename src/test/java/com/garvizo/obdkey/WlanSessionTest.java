/*
 * Runs whole WLAN sessions against a scripted adapter over loopback and checks what the app shows,
 * stores and sends. Most tests launch the app, connect with connectWlan to a port served from a
 * vehicle script, and wait for readings, toasts or started activities. The failure cases turn on
 * Diagnostics so the command trace is offered for sharing, and the test counts the commands in it.
 * Three tests drive single pieces: the IP dialog, and SocketClient against a bare ServerSocket to
 * check how writes and stop behave around the connected state. leave() runs after each test.
 */
package com.garvizo.obdkey;

import static com.garvizo.obdkey.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.EditText;
import android.widget.ListView;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Sessions with the adapter stand-in over a loopback socket, as the WLAN adapter is reached. */
@RunWith(RobolectricTestRunner.class)
public class WlanSessionTest {

    /**
     * Banner and protocol lines shared by the scripts for a 1.40 adapter on the CAN 11/500
     * protocol.
     */
    private static final String CAN_140 = "banner OBDKey 1.40\nprotocol ISO 15765-4 (CAN 11/500)\n";

    @After
    public void leaveApp() {
        leave();
    }

    private static boolean onWelcome(OBDKeyMobile app) {
        // The welcome screen's menu starts with Demo On, which tells the welcome screen apart from
        // the sensor screen.
        return menuTitles(app).get(0).equals("Demo On");
    }

    private static String traceOffered(OBDKeyMobile app) {
        // The trace arrives as a chooser wrapping an ACTION_SEND, and the text of that send is the
        // trace.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    private static int count(String text, String part) {
        // The limit of -1 keeps trailing empty pieces, so a match at the very end still counts:
        // "a-b-" split on "-" gives 3 pieces, which is 2 matches. The part is treated as a regex,
        // and the commands counted here contain no special characters.
        return text.split(part, -1).length - 1;
    }

    @Test
    public void wlanSessionShowsAdapterValuesAndSavesAddress() throws Exception {
        int port = startAdapter(CAN_140 + "ecu 7E8 05=8C 0C=1AF8 0D=32\n");
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences(OBDKeyMobile.PREFS_NAME, Context.MODE_PRIVATE);
        // Stored values let the test check that the IP dialog opens with them and that the session
        // then overwrites them.
        prefs.edit().putString(OBDKeyMobile.PREFS_IP_ADDR, "127.0.0.9").putInt(OBDKeyMobile.PREFS_IP_PORT, 9).commit();
        OBDKeyMobile app = launch();

        tapConnect(app);
        Intent listRequest = started(app, DeviceListActivity.class);
        DeviceListActivity deviceList = open(DeviceListActivity.class, listRequest);
        ListView devices = deviceList.findViewById(R.id.new_devices);
        clickRow(devices, rows(devices).indexOf("WLAN via IP Address"));
        returnResult(app, listRequest, deviceList);

        Intent ipRequest = started(app, IPAddressListActivity.class);
        IPAddressListActivity ipDialog = open(IPAddressListActivity.class, ipRequest);
        EditText lastOctet = ipDialog.findViewById(R.id.ip_addr_0);
        EditText portField = ipDialog.findViewById(R.id.ip_port);
        assertEquals("127", ((EditText) ipDialog.findViewById(R.id.ip_addr_3)).getText().toString());
        assertEquals("9", lastOctet.getText().toString());
        assertEquals("9", portField.getText().toString());
        lastOctet.setText("1");
        portField.setText(Integer.toString(port));
        ipDialog.findViewById(R.id.buttonOK).performClick();
        returnResult(app, ipRequest, ipDialog);

        // Rows follow PID order 05, 0C, 0D, which is coolant, rpm and speed; 0x32 = 50 km/h shows
        // as 31.0 mph.
        waitUntil("speed", () -> row(app, 2) != null && row(app, 2).strVal.equals("31.0"));
        assertEquals("Coolant temperature", row(app, 0).eSensorDescr.name);
        // 0x1AF8 is 6904, and 6904 divided by 4 gives 1726 rpm.
        waitUntil("rpm", () -> row(app, 1).strVal.equals("1726"));
        // After connecting, the address and port actually used are written back to the
        // preferences.
        assertEquals("127.0.0.1", prefs.getString(OBDKeyMobile.PREFS_IP_ADDR, ""));
        assertEquals(port, prefs.getInt(OBDKeyMobile.PREFS_IP_PORT, 0));
    }

    @Test
    public void chosenEcuAloneAnswersAfterCanMaskAndFilter() throws Exception {
        OBDKeyMobile app = launch();
        connectWlan(app, startAdapter(CAN_140 + "ecu 7E8 05=8C 0C=1AF8 0D=32\necu 7E9 0D=30\n"));

        waitUntil("ECU choice", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent request = started(app, ChooseECUDlgActivity.class);
        ChooseECUDlgActivity chooser = open(ChooseECUDlgActivity.class, request);
        ListView ecus = chooser.findViewById(R.id.ecu_descriptions);
        // Each ECU is listed by a guess at its role, the count of PIDs it answers and its header:
        // 7E8 answers three PIDs and 7E9 answers one.
        assertEquals(Arrays.asList("Engine management ECU (probable) 3 sensors\n{7e8}",
                "Transmission, ABS or SRS (or other) ECU 1 sensors\n{7e9}"), rows(ecus));
        clickRow(ecus, 1);
        returnResult(app, request, chooser);

        // Only 7E9's speed shows: 0x30 is 48 km/h, which is 29.8 mph, and the missing second row
        // shows that 7E8's sensors were dropped.
        waitUntil("speed of 7E9", () -> row(app, 0) != null && row(app, 0).strVal.equals("29.8"));
        assertNull(row(app, 1));
    }

    @Test
    public void bannerWithoutAdapterNameEndsOnWelcomeWithAdaptersHelp() throws Exception {
        OBDKeyMobile app = launch();
        // This banner lacks the adapter name, so the app opens the adapters help and returns to
        // the welcome screen.
        connectWlan(app, startAdapter("banner ELM327 v1.5\nprotocol ISO 15765-4 (CAN 11/500)\necu 7E8 0C=1AF8\n"));

        waitUntil("adapters help", () -> shadowOf(app).peekNextStartedActivity() != null);
        started(app, AdaptersDlg.class);
        assertTrue(onWelcome(app));
    }

    @Test
    public void busInitErrorOn140RetriesAtsp0OnceThenFails() throws Exception {
        OBDKeyMobile app = launch();
        // With Diagnostics on, a failed connection offers its command trace for sharing.
        menu(app, "Diagnostics");
        // The script has no ECU lines, so the adapter answers every OBD request with UNABLE TO
        // CONNECT.
        connectWlan(app, startAdapter(CAN_140));

        waitUntil("trace", () -> shadowOf(app).peekNextStartedActivity() != null);
        String trace = traceOffered(app);
        // Two ATSP0 and two failures mean one retry with automatic protocol selection before the
        // app gives up; a 1.40 adapter never takes the ATSP5 path.
        assertEquals(2, count(trace, "ATSP0"));
        assertEquals(2, count(trace, "UNABLE TO CONNECT"));
        assertEquals(0, count(trace, "ATSP5"));
        assertTrue(ShadowToast.showedToast("Failed access to ECU"));
        assertTrue(onWelcome(app));
    }

    @Test
    public void busInitErrorOn110hRetriesKwpInitOnceThenFails() throws Exception {
        OBDKeyMobile app = launch();
        menu(app, "Diagnostics");
        connectWlan(app, startAdapter("banner OBDKey 1.10h\nprotocol ISO 14230-4 (KWP FAST)\n"));

        waitUntil("trace", () -> shadowOf(app).peekNextStartedActivity() != null);
        String trace = traceOffered(app);
        // On 1.10h the KWP set-up runs once, and 0100 is sent twice: once on the first try and
        // once on the retry after ATK0.
        for (String command : List.of("ATSP5", "ATMR00", "ATSHC033F1", "ATK0", "ATSP0"))
            assertEquals(command, 1, count(trace, command));
        assertEquals(2, count(trace, "0100"));
        assertTrue(ShadowToast.showedToast("Failed access to ECU"));
    }

    @Test
    public void noDataRepliesInARowLoseContactWithEcuThenWlanConnectsAgain() throws Exception {
        OBDKeyMobile app = launch();
        // PIDs listed without data appear in the supported-PID bitmap, but every request for them
        // gets NO DATA.
        connectWlan(app, startAdapter(CAN_140 + "ecu 7E8 0C 0D\n"));

        waitUntil("lost contact", () -> ShadowToast.showedToast("Lost contact with ECU"));
        assertTrue(onWelcome(app));
        // A new adapter on a new port must connect normally after the lost session.
        connectWlan(app, startAdapter(CAN_140 + "ecu 7E8 0D=32\n"));
        waitUntil("speed", () -> row(app, 0) != null && row(app, 0).strVal.equals("31.0"));
    }

    @Test
    public void ipDialogWithoutAPortKeepsThePortItOpenedWith() {
        Intent request = new Intent().putExtra(IPAddressListActivity.IP_ADDRESS, "127.0.0.1")
                .putExtra(IPAddressListActivity.PORT_NUMBER, 35000);
        IPAddressListActivity ipDialog = open(IPAddressListActivity.class, request);
        ((EditText) ipDialog.findViewById(R.id.ip_port)).setText("");
        // An empty port field must leave the port the dialog was opened with.
        ipDialog.findViewById(R.id.buttonOK).performClick();

        assertTrue(ipDialog.isFinishing());
        assertEquals(35000, shadowOf(ipDialog).getResultIntent().getIntExtra(IPAddressListActivity.PORT_NUMBER, 0));
    }

    @Test
    public void writeAsSoonAsConnectedIsPublishedReachesTheAdapter() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            SocketClient[] client = new SocketClient[1];
            // Writes on the link's own thread at the moment it publishes the connected state
            Handler handler = new Handler(Looper.getMainLooper()) {
                @Override
                public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
                    // This runs when the link posts its connected state, on the thread that posts
                    // it, before the main looper handles the message.
                    if (msg.what == OBDKeyMobile.MESSAGE_STATE_CHANGE_IP && msg.arg1 == SocketClient.IP_STATE_CONNECTED)
                        client[0].write("ATZ\r".getBytes());
                    return super.sendMessageAtTime(msg, uptimeMillis);
                }
            };
            client[0] = new SocketClient(RuntimeEnvironment.getApplication(), handler, "127.0.0.1", server.getLocalPort());
            client[0].connect();
            try (Socket link = server.accept()) {
                // The timeout makes a write that never arrives fail the test instead of hanging
                // it.
                link.setSoTimeout(5000);
                assertEquals("ATZ\r", new String(link.getInputStream().readNBytes(4)));
            } finally {
                client[0].stop();
            }
        }
    }

    @Test
    public void linkStoppedWhileConnectingIsNeitherPublishedNorLeftOpen() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            SocketClient client = new SocketClient(RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper()),
                    "127.0.0.1", server.getLocalPort());
            Socket link;
            Thread connecting;
            // Holding the client keeps its thread between the socket's opening and its publication
            synchronized (client) {
                client.connect();
                link = server.accept();
                // client.stop() runs while that thread is still held at the client lock, so the
                // stop lands before the connection can be published.
                connecting = blockedThread("ConnectThread");
                client.stop();
            }
            // Once the lock is released, the thread must see the stop and end without publishing
            // the connection.
            connecting.join(5000);
            // A write after stop must not reach the adapter.
            client.write("ATZ\r".getBytes());
            assertEquals(SocketClient.IP_STATE_NONE, client.getState());
            link.setSoTimeout(5000);
            // A read of -1 means the client closed its socket and sent nothing, not even this
            // write.
            assertEquals(-1, link.getInputStream().read());
            link.close();
        }
    }

    @Test
    public void closedPortCannotConnectAndConnectOpensDeviceListAgain() throws Exception {
        int port;
        // Binding a socket and then closing it yields a port that nothing listens on.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        OBDKeyMobile app = launch();
        connectWlan(app, port);

        waitUntil("failure", () -> ShadowToast.showedToast("Unable to connect to OBDKey"));
        assertTrue(onWelcome(app));
        // After a failure, Connect starts over from the device list.
        tapConnect(app);
        started(app, DeviceListActivity.class);
    }
}
