package com.garvizo.obdkey;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * This Activity appears as a dialog. It lists the ECUs found on the
 * vehicle. When an ECU is chosen by the user, its list entry is sent
 * back to the parent Activity in the result Intent.
 */
public class ChooseECUDlgActivity extends Activity {
    // Debugging
    private static final String TAG = "ChooseECUDlgActivity";
    private static final boolean D = true;

    // Return Intent extra
    public static String CHOSEN_ECU_ADDRESS = "ecu_address";

    // Member fields
    private ArrayAdapter<String> mECUAddressesArrayAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Setup the window
        final ArrayList<ecuDevice> ecudevs = OBDKeyMobile.m_MainEcus;
        setContentView(R.layout.ecu_list);

        // Set result CANCELED incase the user backs out
        setResult(Activity.RESULT_CANCELED);

        // Initialize the array adapter for the ECU list
        mECUAddressesArrayAdapter = new ArrayAdapter<String>(this, R.layout.ecu_name);

        // Find and set up the ListView for the ECUs
        ListView pairedListView = (ListView) findViewById(R.id.ecu_descriptions);
        pairedListView.setAdapter(mECUAddressesArrayAdapter);
        pairedListView.setOnItemClickListener(mECUClickListener);

        // With no ECUs the list stays empty, so no row can be clicked and the result stays
        // RESULT_CANCELED.
        if (ecudevs.size() > 0) {
            findViewById(R.id.ecu_descriptions).setVisibility(View.VISIBLE);
            for (ecuDevice ecudev : ecudevs) {
            	// Each row is the name, a newline, then the address. The click handler returns
            	// this whole two-line text.
            	mECUAddressesArrayAdapter.add(ecudev.getEcuName() + "\n" + ecudev.getEcuAddress());
            }
        } 
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    // The on-click listener for all ECUs in the ListView
    private AdapterView.OnItemClickListener mECUClickListener = new AdapterView.OnItemClickListener() {
        // Casts the row to TextView, so the ecu_name layout given to the adapter must have a
        // TextView as its root.
        public void onItemClick(AdapterView<?> av, View v, int position, long id) {
            // The whole text of the chosen entry is returned
            String info = ((TextView) v).getText().toString();
            // Create the result Intent and include the chosen entry
            Intent intent = new Intent();
            // Despite the extra's name, the value is the full "name\naddress" row text, not the
            // address alone.
            intent.putExtra(CHOSEN_ECU_ADDRESS, info);

            // Set result and finish this Activity
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    };

}
