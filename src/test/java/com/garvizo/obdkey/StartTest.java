package com.garvizo.obdkey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.Menu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the app as the launcher does: the README's start command runs this test. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherIntentOpensWelcomeScreenWithItsMenu() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(OBDKeyMobile.class.getName(), launch.getComponent().getClassName());

        OBDKeyMobile activity = Robolectric.buildActivity(OBDKeyMobile.class, launch).setup().get();
        assertNotNull(OBDKeyMobileViewThread.obdkey_logo_banner);
        assertNotNull(OBDKeyMobileViewThread.connect_btn);

        Menu menu = shadowOf(activity).getOptionsMenu();
        activity.onPrepareOptionsMenu(menu);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < menu.size(); i++)
            titles.append(menu.getItem(i).getTitle()).append('|');
        assertEquals("Demo On|Diagnostics|Night Colours|Adapters|HUD On|About|", titles.toString());
    }
}
