package com.garvizo.obdkey;

import android.app.Activity;
import android.os.Bundle;

/**
 * This Activity appears as a dialog. It shows help on the OBDKey adapters, from the welcome menu
 * and after an attempt that found no adapter.
 */
public class AdaptersDlg extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.adapters);
	}
}
