package com.garvizo.obdkey;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

/**
 * This Activity appears as a dialog. It lets the user edit the IP address
 * and port number. When confirmed, the address and port are sent back to
 * the parent Activity in the result Intent.
 */
public class IPAddressListActivity extends Activity {

    // Return Intent extra
    public static String IP_ADDRESS = "ip_address";
    public static String PORT_NUMBER = "ip_port";
    // Member fields
    public String ChosenIPAddress = "192.168.255.255"; 
    /**
     * Both defaults are overwritten by the caller's extras in onCreate.
     */
    public int nPortNumber = 23;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Setup the window
        setContentView(R.layout.ipaddress);

        // Set result CANCELED incase the user backs out
        setResult(Activity.RESULT_CANCELED);

        Bundle extras = getIntent().getExtras();
        // The caller must supply both extras. getExtras returns null when none were set.
        nPortNumber = extras.getInt(PORT_NUMBER);
        ChosenIPAddress = extras.getString(IP_ADDRESS);

        String[] portions = ChosenIPAddress.split("\\.");
        ((EditText) findViewById(R.id.ip_addr_3)).setText(portions[0]);
        ((EditText) findViewById(R.id.ip_addr_2)).setText(portions[1]);
        ((EditText) findViewById(R.id.ip_addr_1)).setText(portions[2]);
        ((EditText) findViewById(R.id.ip_addr_0)).setText(portions[3]);
        ((EditText) findViewById(R.id.ip_port)).setText(Integer.toString(nPortNumber));

        Button b = (Button) findViewById(R.id.buttonOK);
        b.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) { 
        		String strAddr3 = ((EditText) findViewById(R.id.ip_addr_3)).getText().toString();
        		String strAddr2 = ((EditText) findViewById(R.id.ip_addr_2)).getText().toString();
        		String strAddr1 = ((EditText) findViewById(R.id.ip_addr_1)).getText().toString();
        		String strAddr0 = ((EditText) findViewById(R.id.ip_addr_0)).getText().toString();
        		String strPort = ((EditText) findViewById(R.id.ip_port)).getText().toString();
        		
        		// An empty or non-numeric port field keeps the port the dialog was opened with.
        		try {
        			nPortNumber =  Integer.parseInt(strPort);
        		} catch (NumberFormatException e) { }
        		// Octets are joined as typed, without range checks, in the same 3-2-1-0 field
        		// order used to fill them.
        		ChosenIPAddress = strAddr3 + "." + strAddr2 +  "." + strAddr1 +  "." + strAddr0;

                Intent mIntent = new Intent();
                Bundle mBundle = new Bundle();
                // Returned under the same keys the caller used for the input extras.
                mBundle.putInt(PORT_NUMBER, nPortNumber);
                mBundle.putString(IP_ADDRESS, ChosenIPAddress);
                mIntent.putExtras(mBundle);
                
                // Set result and finish this Activity
                setResult(Activity.RESULT_OK, mIntent);
                finish();
        	}
        });
        
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

}
