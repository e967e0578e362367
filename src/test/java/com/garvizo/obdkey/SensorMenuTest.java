/*
 * Drives the sensor screen's options menu against a scripted WLAN adapter and checks what each
 * item does to the live readings. Both tests launch the app, connect to a served vehicle and wait
 * for the first value before using the menu. The steps run in order, because later checks read
 * values that earlier menu choices set, and leave() runs after each test.
 */
package com.garvizo.obdkey;

import static com.garvizo.obdkey.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The sensor screen's menu, on a session with the adapter stand-in: coolant 100 C, speed 50 km/h. */
@RunWith(RobolectricTestRunner.class)
public class SensorMenuTest {

    @After
    public void leaveApp() {
        leave();
    }

    /** Checks that the reading takes no sample for a while and returns its sample count. */
    private static int pollingStopped(ECUSensorReading reading) {
        // The first wait lets any sample already under way land, so only the second wait has to
        // show dataHead standing still.
        letRun(10);
        int samples = reading.dataHead;
        letRun(10);
        assertEquals(samples, reading.dataHead);
        return samples;
    }

    @Test
    public void menuPausesClearsRecoloursConvertsAndMirrors() throws Exception {
        OBDKeyMobile app = launch();
        connectWlan(app, startAdapter("banner OBDKey 1.40\nprotocol ISO 15765-4 (CAN 11/500)\necu 7E8 05=8C 0D=32\n"));
        // Coolant byte 0x8C is 140, and 140 less 40 gives 100 C; speed byte 0x32 is 50 km/h.
        waitUntil("coolant", () -> row(app, 0) != null && row(app, 0).strVal.equals("100"));
        ECUSensorReading coolant = row(app, 0);

        menu(app, "Pause");
        int samples = pollingStopped(coolant);
        menu(app, "Resume");
        waitUntil("polling again", () -> coolant.dataHead > samples);

        menu(app, "Clear Data");
        assertEquals("Wait..", coolant.strVal);

        menu(app, "Night Colours");
        assertTrue(menuTitles(app).contains("Day Colours"));

        // Each units item is titled with the units in force, and choosing it moves on: UK gives
        // 100 C and speed in mph, SI gives 100 and 50 km/h, and US turns 100 C into 212.0 F.
        menu(app, "Units: UK");
        waitUntil("SI", () -> coolant.strVal.equals("100") && row(app, 1).strVal.equals("50"));
        menu(app, "Units: SI");
        waitUntil("US", () -> coolant.strVal.equals("212.0"));
        assertTrue(menuTitles(app).contains("Units: US"));

        menu(app, "HUD On");
        assertTrue(app.mMainAppView.getThread().IsHUDModeOn());
        assertTrue(menuTitles(app).contains("HUD Off"));
    }

    @Test
    public void aboutPausesPollingUntilItCloses() throws Exception {
        OBDKeyMobile app = launch();
        connectWlan(app, startAdapter("banner OBDKey 1.40\nprotocol ISO 15765-4 (CAN 11/500)\necu 7E8 0D=32\n"));
        // 50 km/h reads 31.0 in the default units, which is about 31.07 mph.
        waitUntil("speed", () -> row(app, 0) != null && row(app, 0).strVal.equals("31.0"));
        ECUSensorReading speed = row(app, 0);

        menu(app, "About");
        Intent request = started(app, AboutDlg.class);
        // Opening About takes the activity through a pause, and sampling must stay halted until
        // the result comes back and it resumes.
        pause();
        int samples = pollingStopped(speed);

        shadowOf(app).receiveResult(request, Activity.RESULT_OK, null);
        resume();
        waitUntil("polling again", () -> speed.dataHead > samples);
    }
}
