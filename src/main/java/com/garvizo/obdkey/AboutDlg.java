/*
 * Shows the about screen from the about layout, makes the link in its text view respond to taps,
 * and reports RESULT_OK to the starting activity; the options menu hooks add no items of their
 * own.
 */
package com.garvizo.obdkey;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.TextView;

public class AboutDlg extends Activity {

    public boolean onCreateOptionsMenu(Menu menu) {

        super.onCreateOptionsMenu(menu);
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

        }
        return false;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, so this call has to stay above
        // it.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		setContentView(R.layout.about);
		TextView tv = (TextView) findViewById(R.id.text_obdkey_url);
		tv.setText(Html.fromHtml("Visit <a href=\"http://www.product-site.example\">www.product-site.example</a> for latest news."));
		// Without this movement method the span built by fromHtml is drawn as a link but ignores
		// taps.
		tv.setMovementMethod(LinkMovementMethod.getInstance());
		
        // Report OK to the caller
        setResult(Activity.RESULT_OK);
	}


	@Override
	protected void onPause() {
		super.onPause();
		
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		
        // Report OK to the caller
        setResult(Activity.RESULT_OK);
	}



	public synchronized void onStop() {
		super.onStop();
		
        // Report OK to the caller
        setResult(Activity.RESULT_OK);
	}
}
