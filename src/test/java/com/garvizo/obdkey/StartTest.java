/*
 * Checks that the app starts as the launcher would start it and checks the first frame its
 * renderer draws. The first test resolves the package's launch intent, builds the activity from it
 * and reads the welcome menu's titles after onPrepareOptionsMenu. The second test runs the render
 * thread's loop directly on the test thread against a proxy surface backed by a bitmap, then reads
 * back what Robolectric recorded on that bitmap and canvas.
 */
package com.garvizo.obdkey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.SurfaceHolder;
import android.view.Menu;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;

/** Starts the app as the launcher does: the README's start command runs this test. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherIntentOpensWelcomeScreenWithItsMenu() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(OBDKeyMobile.class.getName(), launch.getComponent().getClassName());

        OBDKeyMobile activity = Robolectric.buildActivity(OBDKeyMobile.class, launch).setup().get();
        // The renderer's shared images are static and must already be loaded when setup() returns.
        assertNotNull(OBDKeyMobileViewThread.obdkey_logo_banner);
        assertNotNull(OBDKeyMobileViewThread.connect_btn);

        Menu menu = shadowOf(activity).getOptionsMenu();
        // Preparing the menu sets its items for the current state, as Android does before showing
        // it; each title is followed by a bar, including the last.
        activity.onPrepareOptionsMenu(menu);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < menu.size(); i++)
            titles.append(menu.getItem(i).getTitle()).append('|');
        assertEquals("Demo On|Diagnostics|Night Colours|Adapters|HUD On|About|", titles.toString());
    }

    @Test
    public void welcomeFrameShowsLogoTextsAndConnectAtBottomRight() {
        OBDKeyMobile activity = Robolectric.buildActivity(OBDKeyMobile.class).setup().get();
        Bitmap frame = Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(frame);
        // A one-element array lets the proxy's handler reach the renderer, which is built only
        // after the proxy exists.
        OBDKeyMobileViewThread[] renderer = new OBDKeyMobileViewThread[1];
        // The host's surface: it lends the canvas, and posting one frame ends the render loop
        SurfaceHolder surface = (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
                new Class<?>[] {SurfaceHolder.class}, (proxy, method, args) -> {
                    if (method.getName().equals("lockCanvas"))
                        return canvas;
                    if (method.getName().equals("unlockCanvasAndPost"))
                        renderer[0].setRunning(false);
                    return null;
                });
        renderer[0] = new OBDKeyMobileViewThread(surface, activity);
        renderer[0].SetPrefs(new OBDKeyPrefs());
        // run() returns once the first posted frame clears the running flag, so the loop draws
        // exactly one frame on this thread.
        renderer[0].setRunning(true);
        renderer[0].run();

        // Robolectric's bitmap description lists each drawn bitmap by its resource name and
        // top-left position.
        String drawn = shadowOf(frame).getDescription();
        assertTrue(drawn, drawn.contains("drawable/obdkeylogo at (60,6)"));
        assertTrue(drawn, drawn.contains("drawable/obdkey_connect at (200,432)"));
        ShadowLegacyCanvas texts = Shadow.extract(canvas);
        assertEquals("Vehicle Diagnostics", texts.getDrawnTextEvent(0).text);
        assertEquals("Tap Connect to start", texts.getDrawnTextEvent(1).text);
        // The connect image sits at (200,432) in a 320x480 frame, so a point near the bottom-right
        // corner hits it and a point near the top-left does not.
        assertTrue(renderer[0].IsClickOnConnect(315, 475));
        assertFalse(renderer[0].IsClickOnConnect(5, 5));
    }
}
