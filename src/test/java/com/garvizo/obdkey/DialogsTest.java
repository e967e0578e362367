/*
 * Checks the dialogs reached from the welcome screen's menu and the Back key: the adapters help,
 * About with its single link, and the question asked before exit.
 */
package com.garvizo.obdkey;

import static com.garvizo.obdkey.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    @Test
    public void adaptersMenuOpensAdapterHelp() {
        OBDKeyMobile app = launch();
        menu(app, "Adapters");

        // open builds the exact Intent the app started, so the check covers what the app asked
        // for.
        AdaptersDlg help = open(AdaptersDlg.class, started(app, AdaptersDlg.class));
        assertEquals("Adapters", help.getTitle().toString());
        ViewGroup content = help.findViewById(android.R.id.content);
        // The layout's root is the content view's first child, and the help text is that root's
        // first child.
        TextView text = (TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        assertTrue(text.getText().toString().startsWith("OBDKey Mobile talks to an OBDKey adapter"));
    }

    @Test
    public void aboutOpensWithItsLink() {
        OBDKeyMobile app = launch();
        menu(app, "About");

        AboutDlg about = open(AboutDlg.class, started(app, AboutDlg.class));
        TextView link = about.findViewById(R.id.text_obdkey_url);
        URLSpan[] spans = ((Spanned) link.getText()).getSpans(0, link.getText().length(), URLSpan.class);
        // One URLSpan means the text carries exactly one tappable link.
        assertEquals(1, spans.length);
        assertTrue(link.getText().toString().endsWith("for latest news."));
    }

    @Test
    public void backAsksBeforeExit() {
        OBDKeyMobile app = launch();
        app.onBackPressed();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure you want to exit?", shadowOf(ask).getMessage().toString());
        // No dismisses the question and leaves the app running; idling lets the click's work run
        // before the check.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        mainLooper().idle();
        assertFalse(app.isFinishing());

        // confirmExit repeats Back and answers Yes, which finishes the activity.
        confirmExit(app);
        assertTrue(app.isFinishing());
    }
}
