package com.garvizo.obdkey;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Set;

/**
 * This Activity appears as a dialog. It lists any paired devices and
 * devices detected in the area after discovery. When a device is chosen
 * by the user, the MAC address of the device is sent back to the parent
 * Activity in the result Intent.
 */
public class DeviceListActivity extends Activity {
	// Debugging
	private static final String TAG = "DeviceListActivity";
	private static final boolean D = true;

	// Return Intent extra
	public static String EXTRA_DEVICE_ADDRESS = "device_address";
	/**
	 * These strings are both shown as list rows and returned as the result extra. The click
	 * handler recognises them by exact text, so a change affects both.
	 */
	public static String WLAN_IP_ADDRESS = "WLAN via IP Address";
	public static String BLUETOOTH_ENABLE = "Enable Bluetooth";

	// Member fields
	private BluetoothAdapter mBtAdapter;
	private ArrayAdapter<String> mPairedDevicesArrayAdapter;
	private ArrayAdapter<String> mNewDevicesArrayAdapter;
	/**
	 * Set once in onCreate. onDestroy uses it to decide whether the receiver was registered, so it
	 * must not change afterwards.
	 */
	boolean m_bBtEnabled = false;
	/**
	 * Counts rows added to the new-devices list, including the WLAN row. doDiscovery resets it to
	 * 0.
	 */
	int m_nOBDKeysDiscovered = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int nNumPairedDevs = 0;

		// Setup the window
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.device_list);

		// Set result CANCELED incase the user backs out
		setResult(Activity.RESULT_CANCELED);

	    // getDefaultAdapter returns null on hardware without Bluetooth. That case is treated the
	    // same as Bluetooth being off.
	    mBtAdapter = BluetoothAdapter.getDefaultAdapter();
	    if (mBtAdapter == null || mBtAdapter.isEnabled() == false)
	    {
	    	m_bBtEnabled = false;
	    }
	    else
	    	m_bBtEnabled = true;


	    // The scan button is only wired up when Bluetooth is on, so doDiscovery, which
	    // dereferences mBtAdapter, only runs with an adapter.
	    if (m_bBtEnabled)
	    {
			// Initialize the button to perform device discovery
			Button scanButton = (Button) findViewById(R.id.button_scan);
			scanButton.setVisibility(View.VISIBLE);
			scanButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					doDiscovery();
					// Hidden once pressed. It is shown again when discovery finishes with no
					// device found.
					v.setVisibility(View.GONE);
				}
			});
	    }

		// Initialize the array adapter for newly discovered devices
		mNewDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.device_name);

		// Find and set up the ListView for newly discovered devices
		ListView newDevicesListView = (ListView) findViewById(R.id.new_devices);
		newDevicesListView.setAdapter(mNewDevicesArrayAdapter);
		newDevicesListView.setOnItemClickListener(mDeviceClickListener);

	    // mPairedDevicesArrayAdapter is only created here, so it stays null while Bluetooth is
	    // off.
	    if (m_bBtEnabled)
	    {
			// Initialize the array adapter for paired devices
			mPairedDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.device_name);
  			// Find and set up the ListView for paired devices
			ListView pairedListView = (ListView) findViewById(R.id.paired_devices);
			pairedListView.setAdapter(mPairedDevicesArrayAdapter);
			pairedListView.setOnItemClickListener(mDeviceClickListener);

			// Register for broadcasts when a device is discovered
			IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
			// One receiver takes all three actions. unregisterReceiver removes every filter
			// registered for it, so onDestroy needs a single call.
			this.registerReceiver(mReceiver, filter);

			// Register for broadcasts when discovery has started and finished
			filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
			this.registerReceiver(mReceiver, filter);
			filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
			this.registerReceiver(mReceiver, filter);


			// Get a set of currently paired devices
			Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();

			// If there are paired devices, add each one to the ArrayAdapter
			if (pairedDevices.size() > 0) {
				findViewById(R.id.title_paired_devices).setVisibility(View.VISIBLE);
				for (BluetoothDevice device : pairedDevices) {
					String info = device.getName();
					// Only devices whose name contains "BDKe" are listed. getName can return null,
					// which is skipped.
					if (info != null && info.indexOf("BDKe") != -1)
					{
						// Add it to our listview
						// The row ends with the 17-character MAC address, which the click handler
						// reads from the end.
						mPairedDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
						++nNumPairedDevs;
					}
				}
			} 
			// Counts only matching devices, so paired devices with no match still get the "none
			// paired" row.
			if (nNumPairedDevs == 0)
			{
				String noDevices = getResources().getText(R.string.none_paired).toString();
				mPairedDevicesArrayAdapter.add(noDevices);
			}
	    }
	    else
	    {
	    	// disable search button, add enable option to list
	    	Button scanButton = (Button) findViewById(R.id.button_scan);
			scanButton.setVisibility(View.GONE);
			mNewDevicesArrayAdapter.add(BLUETOOTH_ENABLE);
	    }

		// Add IP address option - will always be available
		mNewDevicesArrayAdapter.add(WLAN_IP_ADDRESS);
		++m_nOBDKeysDiscovered;

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Make sure we're not doing discovery anymore
		if (mBtAdapter != null) {
			mBtAdapter.cancelDiscovery();
		}

		// The receiver is registered only when Bluetooth was on. Unregistering one that was never
		// registered throws IllegalArgumentException.
		if (m_bBtEnabled)
		{
			// Unregister broadcast listeners
			this.unregisterReceiver(mReceiver);
		}
	}

	/**
	 * Start device discover with the BluetoothAdapter
	 */
	private void doDiscovery() {
		// Indicate scanning in the title
		setProgressBarIndeterminateVisibility(true);
		setTitle(R.string.scanning);
		findViewById(R.id.title_new_devices).setVisibility(View.VISIBLE);

		// If we're already discovering, stop it
		if (mBtAdapter.isDiscovering()) {
			mBtAdapter.cancelDiscovery();
		}

		// An earlier scan's "none found" row is removed, so a count of 1 when this scan finishes
		// again means the WLAN row alone.
		mNewDevicesArrayAdapter.remove(getResources().getText(R.string.none_found).toString());

		// Request discover from BluetoothAdapter
		m_nOBDKeysDiscovered = 0;
		mBtAdapter.startDiscovery();
	}

	// The on-click listener for all devices in the ListViews
	private AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> av, View v, int position, long id) {
			// Cancel discovery because it's costly and we're about to connect
			if (mBtAdapter != null) {
				mBtAdapter.cancelDiscovery();
			}

			// See if this is the IP address option
			String info = ((TextView) v).getText().toString();
			// The fixed option rows are matched by exact text before the row is treated as a
			// device.
			if (info.compareTo(WLAN_IP_ADDRESS) == 0)
			{
				// WLAN option selected
				// Create the result Intent and include the WLAN option
				Intent intent = new Intent();
				intent.putExtra(EXTRA_DEVICE_ADDRESS, WLAN_IP_ADDRESS);

				setResult(Activity.RESULT_OK, intent);
				// finish() does not return. Execution continues below, where these option strings
				// fail the MAC colon checks and return.
				finish();
			}
			else if (info.compareTo(BLUETOOTH_ENABLE) == 0)
			{
				// Bt enable option selected
				// Create the result Intent and include the enable option
				Intent intent = new Intent();
				intent.putExtra(EXTRA_DEVICE_ADDRESS, BLUETOOTH_ENABLE);

				setResult(Activity.RESULT_OK, intent);
				finish();
			}
			
			// Rows too short to end in a MAC address are ignored, and the dialog stays open.
			if (info.length() < 17)
				return;
			
			// Get the device MAC address, which is the last 17 chars in the View
			String address = info.substring(info.length() - 17);
			
			// Validate MAC address
			if (address.charAt(2) != ':' ||
				address.charAt(5) != ':' ||
				address.charAt(8) != ':' ||
				address.charAt(11) != ':' ||
				address.charAt(14) != ':' )
				return;

			// Create the result Intent and include the MAC address
			Intent intent = new Intent();
			// Only the last 17 characters are returned, e.g. "00:11:22:33:44:55" from
			// "name\n00:11:22:33:44:55".
			intent.putExtra(EXTRA_DEVICE_ADDRESS, address);

			// Set result and finish this Activity
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	};

	// The BroadcastReceiver that listens for discovered devices and
	// changes the title when discovery is finished
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Catch exception error
			try{

				// When discovery finds a device
				if (BluetoothDevice.ACTION_FOUND.equals(action) || BluetoothDevice.ACTION_NAME_CHANGED.equals(action)) {
					// Get the BluetoothDevice object from the Intent
					BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					// If it's already paired, skip it, because it's been listed already
					if (device.getBondState() != BluetoothDevice.BOND_BONDED) 
					{
						// Add it to our listview if not already listed
						if ( device.getName() != null)
						{
							// Same name filter as the paired list.
							if (device.getName().indexOf("BDKe") != -1)
							{
								boolean bItemFound = false;
								String devDescr = device.getName() + "\n" + device.getAddress();
								// A case-insensitive scan of existing rows keeps a device reported
								// again from being listed twice.
								for(int nItemIdx = 0; nItemIdx < mNewDevicesArrayAdapter.getCount(); ++nItemIdx)
								{
									String sItem = mNewDevicesArrayAdapter.getItem(nItemIdx);

									if (sItem.equalsIgnoreCase(devDescr))
									{
										bItemFound = true;
										break;
									}
								}
								if (bItemFound == false)
								{
									mNewDevicesArrayAdapter.add(devDescr);
									++m_nOBDKeysDiscovered;
								}
							}
						}
					}
				} 
				else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
					Log.v("OBDKey", "Disco started");
							
				}
				// When discovery is finished, change the Activity title
				else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
						setProgressBarIndeterminateVisibility(false);
						setTitle(R.string.select_device);
	
						// A count of 1 means only the WLAN row is present, so discovery found no
						// device.
						if (mNewDevicesArrayAdapter.getCount() <= 1)
						{
					        String noDevices = getResources().getText(R.string.none_found).toString();
					        mNewDevicesArrayAdapter.add(noDevices);
					        
					        Button scanButton = (Button) findViewById(R.id.button_scan);
							// Shown again so the user can rescan, since pressing it hid it.
							scanButton.setVisibility(View.VISIBLE);
						}
	
				}
			}
			catch (Exception ex) 
			{
			}
		}
	};

}
