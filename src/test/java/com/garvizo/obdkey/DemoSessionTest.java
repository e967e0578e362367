/*
 * Runs demo sessions: with Demo On chosen, Connect polls replies without any adapter link and
 * fills the sensor screen.
 */
package com.garvizo.obdkey;

import static com.garvizo.obdkey.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class DemoSessionTest {

    @Test
    public void demoConnectPollsChangingValuesUntilLeaveDemo() {
        OBDKeyMobile app = launch();
        menu(app, "Demo On");
        tapConnect(app);
        // Bounded steps, since the demo keeps the main queue busy; 100 tasks cover setup and the
        // first values.
        step(100);

        assertTrue(menuTitles(app).contains("Leave Demo"));
        ECUSensorReading load = row(app, 1);
        // Row 1 holds PID 04, engine load.
        assertEquals(0x04, load.nPidVal);
        String before = load.strVal;
        // Sixty more tasks bring a new reading that changes the shown value.
        step(60);
        assertNotEquals(before, load.strVal);

        menu(app, "Leave Demo");
        step(10);
        // After Leave Demo the queue drains, so polling has stopped.
        assertTrue(mainLooper().isIdle());
        assertEquals("Demo On", menuTitles(app).get(0));
    }

    @Test
    public void diagnosticsOfferTheTraceOfAConnect() {
        OBDKeyMobile app = launch();
        // Diagnostics turned on before the connect make it end in a share chooser carrying the
        // session trace.
        menu(app, "Diagnostics");
        menu(app, "Demo On");
        tapConnect(app);
        step(100);

        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String trace = send.getStringExtra(Intent.EXTRA_TEXT);
        // The trace must hold the demo notice and raw replies such as the PID 00 and 1C answers
        // and a mode 03 reply.
        for (String part : new String[] {"Demo mode enabled", "4100BFFFF117", "411C01", "43016011500000"})
            assertTrue(part, trace.contains(part));
    }

    @Test
    @Config(qualifiers = "fr")
    public void sensorTitlesFollowTheDeviceLanguage() {
        OBDKeyMobile app = launch();
        menu(app, "Demo On");
        tapConnect(app);
        step(100);

        // A French locale swaps the sensor names for their French resources.
        assertEquals("Charge calculée moteur %", row(app, 1).eSensorDescr.name);
    }
}
