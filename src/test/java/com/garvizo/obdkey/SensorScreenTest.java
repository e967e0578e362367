/*
 * Works the sensor screen's touch gestures on a demo session, where readings arrive without an
 * adapter. Each test starts from the state built in @Before: demo on, connect tapped, 100 steps
 * run and one frame drawn so that touch points land on drawn rows. Horizontal flings turn pages
 * and vertical flings change how many sensors a page holds. Taps and long presses act on the row
 * under the finger, and firstPid reads the PID at the top of the current page to show which page
 * is up.
 */
package com.garvizo.obdkey;

import static com.garvizo.obdkey.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The sensor screen's gestures, on a demo session: 42 sensors, 6 a page to start with. */
@RunWith(RobolectricTestRunner.class)
public class SensorScreenTest {

    private OBDKeyMobile app;

    @Before
    public void startDemo() {
        app = launch();
        menu(app, "Demo On");
        tapConnect(app);
        step(100);
        drawFrame(app);
    }

    private int firstPid() {
        return row(app, 0).nPidVal;
    }

    @Test
    public void swipesTurnPagesAndChangeSensorsPerPage() {
        ECUSensorReading load = row(app, 1);
        assertNotEquals("-", load.strMax);
        // A fling from right to left moves to the next page and one from left to right moves back
        // one; going back from the first page wraps to the last.
        assertEquals(0x03, firstPid());
        fling(app, 300, 200, 50, 200);
        assertEquals(0x09, firstPid());
        fling(app, 50, 200, 300, 200);
        assertEquals(0x03, firstPid());
        fling(app, 50, 200, 300, 200);
        assertEquals(0x43, firstPid());

        // A downward fling takes one sensor off each page, from 6 to 5.
        fling(app, 150, 100, 150, 400);
        assertEquals(5, app.mMainAppView.getThread().GetSensorsPerPage());
        fling(app, 50, 200, 300, 200);
        // At 5 a page, the last page holds 42 - 40 = 2 sensors, so there is no third row.
        assertEquals(0x49, firstPid());
        assertEquals(0x4C, row(app, 1).nPidVal);
        assertNull(row(app, 2));
        drawFrame(app);
        press(app, 100, 325, 600);
        AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(row(app, 1).eSensorDescr.name, shadowOf(options).getTitle().toString());
        options.dismiss();

        step(20);
        fling(app, 150, 400, 150, 100);
        assertEquals(6, app.mMainAppView.getThread().GetSensorsPerPage());
        // The max this sensor recorded before the page size changed reads "-" again after the
        // change.
        assertEquals("-", load.strMax);
    }

    @Test
    public void tapTogglesGraphTypeWhenOneSensorFillsThePage() {
        // Five downward flings take the page from 6 sensors down to 1.
        for (int n = 0; n < 5; n++)
            fling(app, 150, 100, 150, 400);
        drawFrame(app);
        tap(app, 100, 200);
        assertEquals(1, row(app, 0).nGraphType);
        tap(app, 100, 200);
        assertEquals(0, row(app, 0).nGraphType);
    }

    @Test
    public void longPressPausesASensorOrMovesItFirst() {
        press(app, 100, 225, 600);
        AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
        ECUSensorReading third = row(app, 2);
        ListView items = options.getListView();
        assertEquals("Pause", items.getAdapter().getItem(0).toString());
        clickRow(items, 0);
        assertFalse(third.bIsActive);
        // These steps let a sample already under way land before dataHead is compared.
        step(10);
        int samples = third.dataHead;
        step(60);
        assertEquals(samples, third.dataHead);

        press(app, 100, 305, 600);
        ECUSensorReading fourth = row(app, 3);
        // The second option moves the pressed sensor to the top of the page.
        clickRow(ShadowAlertDialog.getLatestAlertDialog().getListView(), 1);
        assertEquals(fourth, row(app, 0));
    }
}
