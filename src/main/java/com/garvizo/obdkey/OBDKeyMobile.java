/*
 * Runs the main screen of an OBD diagnostics app. It connects to an OBDKey adapter over Bluetooth
 * RFCOMM or a WLAN socket, takes the adapter through its setup one command at a time, then polls
 * vehicle PIDs and hands the replies to the view's thread for display. ProcessConnectionProgress
 * steps the connection forward from m_BtState, driven by onActivityResult and by link messages on
 * mCommsHandler. Received bytes collect until the '>' prompt arrives; mBasicHandler then calls
 * ProcessResponse, which parses the reply for the current mMode and calls ObdReplyComplete, whose
 * SwitchMode sends the next command. Demo mode swaps the link for SimulateTx, which feeds canned
 * replies into the same path.
 */
package com.garvizo.obdkey;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * Implements Runnable for the timeout loop in run(), and OnGestureListener so that the activity
 * itself receives the gestures m_gestureScanner detects.
 */
public class OBDKeyMobile extends Activity implements Runnable, GestureDetector.OnGestureListener
{
	/**
	 * Static, so it outlives a single activity instance. InitialiseAppParams and onStart reset it
	 * to eNoInterfaceFound, and ReadElmAscii and ObdReplyComplete advance it as the adapter and
	 * the bus answer.
	 */
	static OBDKeyPrefs.eECUAccessState ECUAccessState = OBDKeyPrefs.eECUAccessState.eNoInterfaceFound;

	/**
	 * Request/response handshake. SendAsciiElm sends only in CommsHandledResponse and then moves
	 * to CommsWaitingForCursor; MESSAGE_READ moves back once a reply ending in '>' arrives, so
	 * only one request is in flight at a time. CommsClosing makes mBasicHandler drop every reply
	 * and ends run().
	 */
	public enum eCommsState
	{
		CommsClosed,
		CommsOpening,
		CommsOpen,
		CommsWaitingForCursor,
		CommsGotResponse,
		CommsHandledResponse,
		CommsPaused,
		CommsNoSensorsRunning,
		CommsClosing
	};

	/**
	 * Connection progress for both links; the WLAN_ values track the SocketClient path.
	 * ProcessConnectionProgress branches on this value.
	 */
	public enum eBtState
	{
		NotDetected,
		Detected,
		Off,
		On,
		RfCommNone,
		RfCommNoDevice,
		RfCommDeviceConnReq,
		RfCommConnecting,
		RfCommFailed,
		RfCommAlreadyConnected,
		RfCommConnected,
		WLAN_Chosen,
		WLAN_Connecting,
		WLAN_Connected,
		WLAN_CommFailed
	};

	/**
	 * Pixel offsets subtracted from touch y before sensor hit-testing; onCreate picks one from the
	 * display density.
	 */
	private static final int LOW_DPI_STATUS_BAR_HEIGHT = 19;
	private static final int MEDIUM_DPI_STATUS_BAR_HEIGHT = 25;
	private static final int HIGH_DPI_STATUS_BAR_HEIGHT = 38;

	// Menu options
	private static final int MENU_OPT1 = 1;
	private static final int MENU_OPT2 = 2;
	private static final int MENU_OPT3 = 3;
	private static final int MENU_OPT4 = 4;
	private static final int MENU_OPT5 = 5;
	private static final int MENU_OPT6 = 6;

	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult.
	 */
	private static final int REQUEST_CONNECT_DEVICE = 1;
	private static final int REQUEST_ENABLE_BT = 2;
	private static final int REQUEST_SELECT_ECU = 3;
	private static final int SHOW_ABOUT_DLG = 4;
	private static final int REQUEST_IP_ADDRESS = 5;

	private static final int m_nWaitForHWShort = 2;
	/**
	 * Values in seconds; CheckTimer multiplies m_nMaxWaitForInit by 1000 to compare it with
	 * millisecond ticks. The longer value applies once an OBDKey banner has been seen or a
	 * protocol search starts.
	 */
	private static final int m_nWaitForOBDKeyInit = 25;
	private static final int m_nWaitForInitNormal = 6;
	/**
	 * ObdReplyComplete abandons sensor polling once nNoDataCount goes above this, that is after 31
	 * NODATA or '?' replies with no data reply in between.
	 */
	private static final int nMaxNoDataVal = 30;

	/**
	 * The reset command that starts every session; ReadElmAscii parses the adapter banner from its
	 * reply.
	 */
	private static final String OBDKey_ATZ = "ATZ\r";

	/**
	 * Set by the pause menu item and the About dialog. mBasicHandler honours it on the next reply
	 * and leaves that reply unprocessed, so no further request is sent.
	 */
	private boolean bPauseRequested = false;
	/**
	 * Set while the About dialog covers the screen; onPause then keeps the open link, so polling
	 * can resume when About returns.
	 */
	private boolean bAboutDlgShown = false;
	/**
	 * When set, every Tx and Rx goes into sbTrace, setup runs the extra 011C/03/07/0902 queries,
	 * and the trace is offered for sending in place of starting the sensor view.
	 */
	boolean bSendDiagnosticsAfterConnectAttempt = false;
	private eCommsState m_CommsState = eCommsState.CommsClosed;
	private eBtState m_BtState = eBtState.NotDetected;

	/**
	 * The screen the app is on. Most input handlers switch on it, and NotifyUIOfAppStateChange
	 * copies it to the view's thread.
	 */
	private OBDKeyPrefs.eAppMode m_appState = OBDKeyPrefs.eAppMode.AppIdle;
	private boolean bIsPaused=false;
	private boolean mReadOpen;

    /**
     * One 32-bit supported-PID bitmap per block of 0x20 PIDs, filled by ReadObd from the replies
     * to 0100, 0120, 0140, 0160 and 0180.
     */
    private long[] mSupportedPids = new long[5];
    private long mExtraSupportedPids = 0;
	public OBDKeyPrefs.eOBDProtocol m_nprotocol_code = OBDKeyPrefs.eOBDProtocol.PROTOCOL_NO_PROTOCOL;
	/**
	 * -1 means no ECU target has been chosen; ProcessResponse filters replies through
	 * RemoveUnwantedEcuResponses only when a target is set.
	 */
	private byte m_iEcuTgtAddr = -1;
	public OBDKeyPrefs.eHardwareVersion m_e_HardwareIF = OBDKeyPrefs.eHardwareVersion.e_HwVerUnknown;
	private OBDKeyPrefs.eMode mMode = OBDKeyPrefs.eMode.MODE_NULL;
	private OBDKeyPrefs.eFixMultiEcuMode mMultiEcuMode = OBDKeyPrefs.eFixMultiEcuMode.MODE_MECU_NULL;
    private boolean m_bCanInUse = false;
    private boolean m_bFord_PWMInUse = false;
	/**
	 * ReadElmAscii sets 1 for a 1.10h banner, 2 for 1.30 and 3 for 1.40; otherwise it stays 0. The
	 * level selects the CAN mask and filter format, the extra response-count digit in SendObdElm,
	 * and which bus-init retry is tried.
	 */
	private int m_nOBDKeyFwRevFix=0;
	/**
	 * Each retry in the MODE_ECU_0100 error path runs at most once per session; these flags record
	 * that it has been used.
	 */
	private boolean bTriedOBDKeyFwRevFix1=false;
	private boolean bTriedOBDKeyATSP0Fix=false;
    public OBDKeyAppData m_AppData = new OBDKeyAppData();
	public OBDKeyMobileView mMainAppView = null;
	private OBDKeyPrefs mPrefs = new OBDKeyPrefs();

	Thread mRxHandleThread = null;
	protected PowerManager.WakeLock mWakeLock;

	// Multiple ECU handling for 1.1 hardware on CAN
	long[] O1pt1MCAN_mSupportedPids = new long[8];
	long[] O1pt1MCAN_ulECUFilterAddress = new long[8];
	byte[] O1pt1MCAN_ucPidSupportEcu = new byte[8];
	int m_nCanEcuRcvID = 0;
	int O1pt1MCAN_nEcuIndex = 0;
	int O1pt1MCAN_nSkippedEcuCount = 0;

    // Member fields
    private BluetoothAdapter mBluetoothAdapter = null;
	private BluetoothRfcommClient mRfcommClient = null;
	private SocketClient mIPSocketClient = null;
	/**
	 * Shown while connecting. Many paths dismiss it, most of them after a null check.
	 */
	private ProgressDialog progressDlg;
    
    // Message types sent from the BluetoothRfcommClient Handler
public static final int MESSAGE_STATE_CHANGE = 1;
public static final int MESSAGE_READ = 2;
public static final int MESSAGE_WRITE = 3;
public static final int MESSAGE_DEVICE_NAME = 4;
public static final int MESSAGE_TOAST = 5;
public static final int MESSAGE_STATE_CHANGE_IP = 6;

// Key names received from the BluetoothRfcommClient Handler
public static final String DEVICE_NAME = "device_name";
public static final String TOAST = "toast";
public static final String PREFS_NAME = "OBDKeyPrefs";
public static final String PREFS_IP_ADDR = "ip_address";
public static final String PREFS_IP_PORT = "ip_port_number";

// Name of the connected device
private String mConnectedDeviceName = null;

    /**
     * Off by default; OutputToLog writes nothing while it stays false.
     */
    boolean bLoggingOn = false;
 	private GestureDetector m_gestureScanner;
     
 	private static final int SWIPE_MIN_DISTANCE = 120;
 	private static final int SWIPE_MAX_OFF_PATH = 250;
 	private static final int SWIPE_THRESHOLD_VELOCITY = 200;     

    /**
     * mCommsHandler posts this 2000 ms after a link reports connected; it starts the setup
     * sequence with ATZ.
     */
    private Runnable scheduleTxComms = new Runnable(){
           @Override
           public void run() {
                InitCommsToOBDKey();
           }
	};

	/**
	 * Static, so every instance of the activity shares it. onDestroy releases it and sets it to
	 * null, so the next onCreate loads the sounds again.
	 */
	private static SoundPool soundPool;
	private static int clickSoundFail;
	private static int clickSoundOK;
	private static int clickSoundConnect;

	/**
	 * Builds the pool once with a single stream, so a new sound stops the one already playing. API
	 * 21 and later use the builder with notification/sonification attributes; older releases use
	 * the constructor on the system stream. The ids returned by load are what the play helpers
	 * pass back.
	 */
	private void initSoundPoolIfNecessary() {
		if (soundPool == null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				AudioAttributes audioAttrib = new AudioAttributes.Builder()
						.setUsage(AudioAttributes.USAGE_NOTIFICATION)
						.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
						.build();
				soundPool = new SoundPool.Builder()
						.setAudioAttributes(audioAttrib).setMaxStreams(1).build();
			} else {
				soundPool = new SoundPool(1, AudioManager.STREAM_SYSTEM, 0);
			}
			clickSoundConnect = soundPool.load(this, R.raw.snd3, 1);
			clickSoundOK = soundPool.load(this, R.raw.snd5, 1);
			clickSoundFail = soundPool.load(this, R.raw.snd4, 1);
		}
	}

	/**
	 * Full volume on both channels, priority 0, no loop, normal rate; the two helpers below use
	 * the same settings. A link that reports its end after onDestroy released the pool plays
	 * nothing.
	 */
	private void playSoundConnectFail() {
		if (soundPool != null) soundPool.play(clickSoundFail, 1.f, 1.f, 0,0, 1.f);
	}

	private void playSoundConnectOK() {
		soundPool.play(clickSoundOK, 1.f, 1.f, 0,0, 1.f);
	}

	private void playSoundConnecting() {
		soundPool.play(clickSoundConnect, 1.f, 1.f, 0,0, 1.f);
	}

	/**
	 * Clears everything learned from the previous adapter and vehicle. A new session then detects
	 * the hardware version, protocol and target ECU afresh and may use the bus-init retries again.
	 */
	private void InitialiseAppParams()
    {
	    m_nprotocol_code = OBDKeyPrefs.eOBDProtocol.PROTOCOL_NO_PROTOCOL;
	    m_iEcuTgtAddr=-1;
	    m_e_HardwareIF = OBDKeyPrefs.eHardwareVersion.e_HwVerUnknown;
	    ECUAccessState = OBDKeyPrefs.eECUAccessState.eNoInterfaceFound;
	    mMode = OBDKeyPrefs.eMode.MODE_NULL;
		mMultiEcuMode = OBDKeyPrefs.eFixMultiEcuMode.MODE_MECU_NULL;
	    m_bCanInUse = false;
	    m_bFord_PWMInUse = false;
	    m_nOBDKeyFwRevFix = 0;
	    bTriedOBDKeyFwRevFix1 = false;
	    bTriedOBDKeyATSP0Fix = false;
	    nPidIndex = 0; // polling starts at the first sensor, not at the last one of a past session
    }

    /**
     * Carriage returns and line feeds become the letters r and n, so a reply such as "41 0C 1A
     * F8\r\r>" logs on a single line.
     */
    public void OutputToLog(String StrTag, String StrMsg)
    {
		if(bLoggingOn)
			Log.v(StrTag, StrMsg.replace('\r', 'r').replace('\n', 'n'));
    }

	/**
	 * Sends ATZ with OBDKeySend directly rather than through SendAsciiElm, because m_CommsState is
	 * CommsOpen at this point and SendAsciiElm would refuse. mRxCount is not cleared here;
	 * ProcessConnectionProgress zeroes it when the link connects.
	 */
	private void InitCommsToOBDKey()
	{
		OutputToLog("OBDKey","Scheduled msg send..");
		InitialiseAppParams();
		mMode = OBDKeyPrefs.eMode.MODE_INIT;
		// Only complete messages (terminated by the cursor) are processed
		m_CommsState = eCommsState.CommsWaitingForCursor;
		OBDKeySend(OBDKey_ATZ);
		return;
	}

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        OutputToLog("OBDKey","onCreate Called");
        CommsLogToFile commsLog = new CommsLogToFile();
        commsLog.OutToFileText();
        
        DisplayMetrics metrics = new DisplayMetrics();
        Display display=((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        display.getMetrics(metrics);

        // Maps the display density to a status-bar height: 120, 160 and 240 dpi give 19, 25 and 38
        // px, and any other density gives 25.
        int dpi = metrics.densityDpi;
        switch (dpi)
		{
			case DisplayMetrics.DENSITY_LOW:
				m_statusBarHeight = LOW_DPI_STATUS_BAR_HEIGHT;
				break;
			case DisplayMetrics.DENSITY_MEDIUM:
				m_statusBarHeight = MEDIUM_DPI_STATUS_BAR_HEIGHT;
				break;
			case DisplayMetrics.DENSITY_HIGH:
				m_statusBarHeight = HIGH_DPI_STATUS_BAR_HEIGHT;
				break;
			default:
				// Default to MEDIUM DPI
				m_statusBarHeight = MEDIUM_DPI_STATUS_BAR_HEIGHT;
				break;
		}

        OutputToLog("OBDKey","StatusBar Height= " + m_statusBarHeight);
 	    // Set up the window layout
        // Window features must be requested before setContentView, which is why this call comes
        // first.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
	        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // Keep screen on
        
        setContentView(R.layout.main);
		// The view has to exist before SetPreferences runs and before NotifyUIOfAppStateChange can
		// reach its thread.
		mMainAppView = (OBDKeyMobileView)this.findViewById(R.id.OBDKeyMobileArea);
        mMainAppView.SetPreferences(mPrefs);
        
        if (savedInstanceState == null) {OutputToLog("OBDKey","SIS is null");}
        else OutputToLog("OBDKey","SIS is nonnull");

	    m_gestureScanner = new GestureDetector(this,this);
	    
		// The partial wake lock keeps the CPU running for polling, while the screen flag above
		// keeps the display on; onDestroy releases the lock.
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "OBDKey Mobile");
		mWakeLock.acquire();

		initSoundPoolIfNecessary();
    }
    
    /**
     * A null default adapter means the device has no Bluetooth; HandleScreenTap then forces demo
     * mode.
     */
    void CheckBluetoothAdapter()
    {
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            m_BtState = eBtState.NotDetected;
        } else {
        	m_BtState = eBtState.Detected;
        }
    }
    
    /**
     * Leaves m_BtState unchanged when there is no adapter.
     */
    void CheckBtEnabledState()
    {
        if(mBluetoothAdapter == null)
        	return;
        
        if (!mBluetoothAdapter.isEnabled()) {
        	m_BtState = eBtState.Off;
        } else {
       		m_BtState = eBtState.On;
        }
    }

	/**
	 * Acts only on the Detected state, and only when an RFCOMM client already exists. Client state
	 * 2 maps to connecting, 3 to already connected, and anything else to RfCommNone.
	 * RfCommAlreadyConnected later lets ProcessConnectionProgress start setup without
	 * reconnecting.
	 */
	void CheckBtConnection()
	{
	    if(m_BtState == eBtState.Detected)
		{
			if(mRfcommClient!=null)
			{
				m_BtState = eBtState.On;
				if(mRfcommClient.getState()==BluetoothRfcommClient.STATE_CONNECTING)
					m_BtState = eBtState.RfCommConnecting;
				else if(mRfcommClient.getState()==BluetoothRfcommClient.STATE_CONNECTED)
					m_BtState = eBtState.RfCommAlreadyConnected;
				else
					m_BtState = eBtState.RfCommNone;
			}
		}
	}
   
    @Override
    public void onStart() 
    {
        super.onStart();
        OutputToLog("OBDKey","onStart for OBDKeyMobile");
	    m_nprotocol_code = OBDKeyPrefs.eOBDProtocol.PROTOCOL_NO_PROTOCOL;
	    m_iEcuTgtAddr = -1;
	    m_e_HardwareIF = OBDKeyPrefs.eHardwareVersion.e_HwVerUnknown;
	    ECUAccessState = OBDKeyPrefs.eECUAccessState.eNoInterfaceFound;
	    mMode = OBDKeyPrefs.eMode.MODE_NULL;
		mMultiEcuMode = OBDKeyPrefs.eFixMultiEcuMode.MODE_MECU_NULL;
	    m_bCanInUse = false;
	    m_bFord_PWMInUse = false;
	    m_nOBDKeyFwRevFix = 0;
	    bTriedOBDKeyFwRevFix1 = false;
	    bTriedOBDKeyATSP0Fix = false;

        m_appState = OBDKeyPrefs.eAppMode.AppWelcome;
		NotifyUIOfAppStateChange();
        GetLocaleInfoPrefs();

        CheckBluetoothAdapter();
		CheckBtConnection();
    }

    @Override
    public void onRestart() 
    {
        super.onRestart();
        OutputToLog("OBDKey","onRestart for OBDKeyMobile");
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        OutputToLog("OBDKey","SIS called");
    }
    
    @Override
    public synchronized void onResume() 
    {
         super.onResume();
         OutputToLog("OBDKey","Activity resume called");
    }

	@Override
    public synchronized void onPause() 
    {
         super.onPause();
         OutputToLog("OBDKey","Activity pause called");
         
         if (m_BtState == eBtState.RfCommConnected && mRfcommClient != null && !bAboutDlgShown &&
         		mMultiEcuMode != OBDKeyPrefs.eFixMultiEcuMode.MODE_MECUWaitingForUserToChooseECU) {
				mRfcommClient.stop();
				mRfcommClient = null;
				m_BtState = eBtState.NotDetected;
         }
         if (m_BtState == eBtState.WLAN_Connected && mIPSocketClient != null && !bAboutDlgShown &&
         		mMultiEcuMode != OBDKeyPrefs.eFixMultiEcuMode.MODE_MECUWaitingForUserToChooseECU) {
				mIPSocketClient.stop();
				mIPSocketClient = null;
				m_BtState = eBtState.NotDetected;
         }
    }
    
    @Override
    public synchronized void onStop() 
    {
         super.onStop();
         OutputToLog("OBDKey","Activity stop called");
         m_CommsState = eCommsState.CommsClosing;
    }
    
    ////////////////
    // Main loop
    ////////////////
    private int m_nMaxWaitForInit = m_nWaitForInitNormal;
    private long mTicks = 0;

    private void GetTicksNow()
    {
    	mTicks = System.currentTimeMillis();
    }
    
    /**
     * mTicks comes from GetTicksNow in milliseconds, so the limit in seconds is scaled by 1000.
     * TimerExpired closes comms and dismisses the progress dialog.
     */
    private void CheckTimer()
    {
        long currentTime = System.currentTimeMillis();
    	if (mTicks + m_nMaxWaitForInit*1000 < currentTime)
    	{
    		TimerExpired();
    	}
    }
    
    /**
     * Long.MAX_VALUE marks that the demo clock has not started yet.
     */
    long mTimeStartUp = Long.MAX_VALUE;
    
	/**
	 * The first call starts the clock and returns 0; later calls return whole seconds since that
	 * call, so 125 s later it gives 125. Only SimulateTx uses it.
	 */
	private int GetSecsSinceSimStarted()
	{
	    if(mTimeStartUp == Long.MAX_VALUE)
	    {
			mTimeStartUp = System.currentTimeMillis();
			return 0;
	    } else {
		    long currentTime = System.currentTimeMillis();
	    	return (int)((currentTime - mTimeStartUp)/1000);
	    }
	}

    // thread for looking for timeouts
    @Override
    public void run() 
    {
     	OutputToLog("OBDKey","Thread runs");
        while(m_CommsState != eCommsState.CommsClosing)
        {
        	CheckTimer();
        }
     	OutputToLog("OBDKey","Thread ends");
    }

	// This is from the gesture detector
	@Override
	public boolean onTouchEvent(MotionEvent me)  
	{
	    // Every touch goes through the gesture detector, which calls back onFling, onLongPress and
	    // onShowPress.
	    return m_gestureScanner.onTouchEvent(me);
	}

	// detect the swipes
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) 
	{
		// A fling counts when it travels more than 120 px along an axis at more than 200 px/s on
		// that axis. Horizontal tests come first, so a diagonal that qualifies both ways counts as
		// left or right. For an upward fling the view decides whether it can act: if so the
		// thread's range counts are cleared, otherwise the fail sound plays. Exceptions from the
		// events or the view are swallowed.
		try
		{
			if(e1.getX()-e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)
			{
				mMainAppView.HandleSwipeLeft();
			} else if(e2.getX()- e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY )
			{
				mMainAppView.HandleSwipeRight();
			} else if(e1.getY()- e2.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY)
			{
				if(true == mMainAppView.HandleSwipeUp())
					mMainAppView.getThread().ClearAllData(); // Reset the range counts
				else
				{
		            playSoundConnectFail();
				}
			} else if(e2.getY()- e1.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY )
			{
				mMainAppView.HandleSwipeDown();
			}
		} catch (Exception e) {
			// nothing
		}

		// Any fling also restarts polling that stopped because no sensor was active. Marking the
		// reply as handled lets SendSensorQuery pass the SendAsciiElm check.
		if(m_CommsState == eCommsState.CommsNoSensorsRunning)
		{
			// We timed out from previous sensor poll as no sensors running
			// Set as HandledResult then just call SendSensorQuery
			m_CommsState = eCommsState.CommsHandledResponse;
			SendSensorQuery();
		}
	    return true;
	}

	/**
	 * Shifts y by the status-bar height so the view's row hit-test works in its own coordinates.
	 */
	void HandleLongPressOnSensor(int x, int y)
	{
		HandleTapOnSensor(x, y- m_statusBarHeight);
	}

    @Override
    public void onLongPress(MotionEvent e) 
    {
        int x = (int)e.getX();
    	int y = (int)e.getY();
    	// Long presses act only on the sensor screen, where they open the per-sensor dialog.
    	switch(m_appState)
    	{
			case AppSensors:
				HandleLongPressOnSensor(x, y);
				break;
			default:
				break;
		}
    }

	@Override
    	public void onShowPress(MotionEvent e) 
    	{
        	// Press feedback serves as the tap handler here; y is shifted by the status-bar
        	// estimate before hit-testing.
        	int x = (int)e.getX();
        	int y = (int)e.getY(); // Remember, only an approximation to the size of the status bar, not an exact value
        	OutputToLog("OBDKey","onShowPress " + String.format("%d",x) + "," + String.format("%d",y));
        	HandleScreenTap(x,y- m_statusBarHeight);
    	}

    @Override
    public void onBackPressed() 
    {
        // Back never finishes the activity directly; ExitDialog asks for confirmation first.
        OutputToLog("OBDKey","onBackPressed Called");
        ExitDialog();
    }
    
	@Override
	public boolean onDown(MotionEvent e) 
	{
		return true;
	}
	
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) 
	{
		return true;
	}
	
	@Override
	public boolean onSingleTapUp(MotionEvent e) 
	{
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
	    // Rebuilds the menu each time it opens, so the titles follow the current state. On the
	    // welcome screen, 1 toggles demo mode, 2 is the checkable diagnostics toggle and 3 is
	    // disabled. On the sensor screen, 1 pauses or resumes, 2 clears data or leaves demo mode,
	    // 3 flips night colours and 4 cycles units. Other app states get an empty menu.
	    super.onPrepareOptionsMenu(menu);
	    
		menu.clear();

	    switch(m_appState)
        {
        	case AppWelcome:
        	
        		if(mPrefs.bDemoMode==false)
                	menu.add(0, MENU_OPT1, 0, R.string.MenuOpt1AltDemo);
                else            
                	menu.add(0, MENU_OPT1, 0, R.string.MenuOpt1AltDemoOff);

				MenuItem opt2Item =  menu.add(0, MENU_OPT2, 0, R.string.MenuOpt2Alt);
				opt2Item.setCheckable(true);
				opt2Item.setChecked(bSendDiagnosticsAfterConnectAttempt);
                	
                MenuItem opt3Item = menu.add(0, MENU_OPT3, 0, R.string.MenuOpt3);
                opt3Item.setEnabled(false);
				menu.add(0, MENU_OPT4, 0, R.string.MenuOpt4);
				if(mPrefs.bHudModeOn==false)
                	menu.add(0, MENU_OPT5, 0, R.string.MenuOpt5);
                else            
                	menu.add(0, MENU_OPT5, 0, R.string.MenuOpt5Alt);
				menu.add(0, MENU_OPT6, 0, R.string.MenuOpt6);

        	break;		
        	case AppSensors:
        		if(m_CommsState != eCommsState.CommsPaused)
                	menu.add(0, MENU_OPT1, 0, R.string.MenuOpt1);
                else            
                	menu.add(0, MENU_OPT1, 0, R.string.MenuOpt1Alt);

                if(mPrefs.bDemoMode==false)
                	menu.add(0, MENU_OPT2, 0, R.string.MenuOpt2);
                else
                	menu.add(0, MENU_OPT2, 0, R.string.MenuOpt2Alt2);
                

                if(mMainAppView.getThread().IsViewColourNightMode()==true)
                    	menu.add(0, MENU_OPT3, 0, R.string.MenuOpt3Alt);
                else             
                    	menu.add(0, MENU_OPT3, 0, R.string.MenuOpt3);
                    	
                OBDKeyPrefs.eUnits viewUnits = mMainAppView.getThread().GetViewUnits();		
                if(viewUnits == OBDKeyPrefs.eUnits.UNITS_UK )
                    	menu.add(0, MENU_OPT4, 0, R.string.MenuOpt4Alt);
                else if(viewUnits == OBDKeyPrefs.eUnits.UNITS_SI )
                    	menu.add(0, MENU_OPT4, 0, R.string.MenuOpt4Alt2);
                else if(viewUnits == OBDKeyPrefs.eUnits.UNITS_US )
           				menu.add(0, MENU_OPT4, 0, R.string.MenuOpt4Alt3);
                    	
                if(mPrefs.bHudModeOn==false)
	            	menu.add(0, MENU_OPT5, 0, R.string.MenuOpt5);
				else            
                	menu.add(0, MENU_OPT5, 0, R.string.MenuOpt5Alt);

				menu.add(0, MENU_OPT6, 0, R.string.MenuOpt6);
				break;		
			default:
        		break;
        }	
    
      return true; // We will always have some options
    }
	    
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
	    // Adds the welcome-screen items; onPrepareOptionsMenu clears and replaces them before
	    // every display.
	    super.onCreateOptionsMenu(menu);
	    
              menu.add(0, MENU_OPT1, 0, R.string.MenuOpt1AltDemo).setCheckable(true).setChecked(false);
              menu.add(0, MENU_OPT2, 0, R.string.MenuOpt2Alt).setCheckable(true).setChecked(false);
                menu.add(0, MENU_OPT3, 0, R.string.MenuOpt3).setEnabled(false);
				menu.add(0, MENU_OPT4, 0, R.string.MenuOpt4);
				if(mPrefs.bHudModeOn==false)
                	menu.add(0, MENU_OPT5, 0, R.string.MenuOpt5);
                else            
                	menu.add(0, MENU_OPT5, 0, R.string.MenuOpt5Alt);
				menu.add(0, MENU_OPT6, 0, R.string.MenuOpt6);

	       return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        // Each handler decides from m_appState what its item means; an unknown id returns false so
        // the framework can handle it.
        switch (item.getItemId()) 
        {
	        case MENU_OPT1:
	        	HandleMenuOpt1(item);
	        	break;
	        case MENU_OPT2:
	        	HandleMenuOpt2(item);
	        	break;
	        case MENU_OPT3:
	        	HandleMenuOpt3(item);
	        	break;
	        case MENU_OPT4:
	        	HandleMenuOpt4(item);
	        	break;
	        case MENU_OPT5:
	        	HandleMenuOpt5(item);
	        	break;
	        case MENU_OPT6:
	        	HandleMenuOpt6(item);
	        	break;
            default:
                return false;
        }
         return true;
    }
    
    private void NotifyUIOfAppStateChange() 
    {
        // The view's thread may not exist yet, in which case the update is skipped.
        if(mMainAppView != null && mMainAppView.getThread() != null)
            mMainAppView.getThread().SetAppMode(m_appState);
    }
    
    @Override
    public void onDestroy() 
    {
        // Stops whichever link is open, then releases the wake lock and the shared SoundPool.
        super.onDestroy();
        OutputToLog("OBDKey","Base on destroy");

		if (mIPSocketClient != null) {mIPSocketClient.stop();mIPSocketClient = null;}
		// Stop the Bluetooth RF Comm services
        if (mRfcommClient != null) {mRfcommClient.stop();mRfcommClient = null;}
        m_BtState=eBtState.On;
        
      if (mWakeLock.isHeld()) mWakeLock.release();
      if (soundPool != null) {soundPool.release();soundPool = null;}

      if (mRxHandleThread != null)
      {
      	EndMainLoop();
      	OutputToLog("OBDKey","Thread stopped");
      }
    }

	void ExitDialog()
	{
	    // The dialog cannot be cancelled, so only its two buttons close it; Yes finishes the
	    // activity and leaves teardown of the links to onDestroy.
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setMessage("Are you sure you want to exit?")
	           .setCancelable(false)
	           .setPositiveButton("Yes", new DialogInterface.OnClickListener() 
	           {
	               public void onClick(DialogInterface dialog, int id) 
	               {
				    	   OutputToLog("OBDKey","finish Called");
				    	   OBDKeyMobile.this.finish();
	               }
	           })
	           .setNegativeButton("No", new DialogInterface.OnClickListener()
	           {
	               public void onClick(DialogInterface dialog, int id)
	               {
	                    dialog.cancel();
	               }
	           });

	    AlertDialog alert = builder.create();
	    alert.show();
	}

    // Code relating to Bluetooth
    void ReqBtEnabled()
    {
        // Asks the system to enable Bluetooth; the answer comes back in onActivityResult under
        // REQUEST_ENABLE_BT.
        m_BtState = eBtState.Off;
	    OutputToLog("OBDKey","ACTION_REQUEST_ENABLE for Bluetooth");
		Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		startActivityForResult(intent, REQUEST_ENABLE_BT);
    }

    private void BTStartRfCommConnection()
    {
	        // DeviceListActivity returns either a device address or one of its WLAN /
	        // enable-Bluetooth markers under REQUEST_CONNECT_DEVICE.
	        Intent serverIntent = new Intent(this, DeviceListActivity.class);
	        startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
    }
    
    void ProcessConnectionProgress()
    {
    	// Advances the connection by one step from m_BtState and is called again whenever an
    	// activity result or a link message changes that state. Several checks run in sequence, so
    	// a state rewritten by one check can be acted on by the next in the same call: Detected
    	// becomes On, On creates the RFCOMM client and becomes RfCommNone, and RfCommNone then
    	// starts the client and opens the device list.
    	AddToDiagnostics("Bluetooth " + m_BtState.toString());
        
		OutputToLog("OBDKey","ProcessConnectionProgress. m_BtState = " + " " + m_BtState.toString());
		
        // Demo mode skips the link entirely. It presents a handled reply containing an OBDKey 1.40
        // banner, so mBasicHandler runs the normal MODE_INIT parsing and setup continues through
        // SimulateTx.
        if(mPrefs.bDemoMode==true)
	    {
			InitialiseAppParams();
			m_CommsState = eCommsState.CommsHandledResponse;
			mMode = OBDKeyPrefs.eMode.MODE_INIT;
			m_StrRxAccum = "Awesome OBDKey 1.40\r Best OBD Interface by far :)";
			mBasicHandler.sendEmptyMessage(0); // Send comms message
			return;
	    }   
		
	   	// A socket client kept from an earlier session is stopped and dropped, with the fail sound.
	   	// Then the saved address and port prefill IPAddressListActivity, whose answer returns under
	   	// REQUEST_IP_ADDRESS.
	   	if(m_BtState == eBtState.WLAN_Chosen)
	    {
	    	if(mIPSocketClient != null)
	    	{ // WLAN Disconnected
	    		mIPSocketClient.stop();
	    		mIPSocketClient = null;
	    		playSoundConnectFail();
	    	}
	    	ShowUserStatus("IP address");
	    	playSoundConnectOK();
	    	// Launch the IP address activity to choose the address
	    	Intent serverIPIntent = new Intent(this, IPAddressListActivity.class);
	    	Bundle data = new Bundle();
	    	data.putInt(IPAddressListActivity.PORT_NUMBER, LoadPrefs_ConnectionIPPort());
	    	data.putString(IPAddressListActivity.IP_ADDRESS, LoadPrefs_ConnectionIPAddress());
	    	serverIPIntent.putExtras(data);
	    	startActivityForResult(serverIPIntent, REQUEST_IP_ADDRESS);
	    	if (progressDlg != null) progressDlg.dismiss();
			return;
	   	}
		
		// With Bluetooth off the device list is still shown, because its result can ask for
		// Bluetooth to be enabled or can pick WLAN instead.
		if(m_BtState == eBtState.Detected || m_BtState == eBtState.Off)
		{
			if (!mBluetoothAdapter.isEnabled()) 
			{
				m_BtState = eBtState.Off;

				if( progressDlg != null )
				if(progressDlg.isShowing())
					progressDlg.dismiss();
	
		        Intent serverIntent = new Intent(this, DeviceListActivity.class);
		        startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
				return;
			} else
			m_BtState = eBtState.On;
		}
	
		if(m_BtState == eBtState.On)
		{
	        // Initialize the BluetoothRfcommClient to perform bluetooth connections
	        mRfcommClient = new BluetoothRfcommClient(this, mCommsHandler);
	        if(mRfcommClient.getState()==BluetoothRfcommClient.STATE_NONE)
	        	m_BtState = eBtState.RfCommNone;
		}
		
		if(m_BtState == eBtState.RfCommNone)
		{
	        mRfcommClient.start();
			BTStartRfCommConnection(); // Do the request to connect using the device list activity
			return;
		}
		
       	// No device was chosen, so the app returns to the welcome screen and shows the adapter
       	// help screen; CheckBtEnabledState lets the next attempt open the device list again.
       	if(m_BtState == eBtState.RfCommNoDevice)
	    {
   			ShowUserStatus("No OBDKey interface was found");

	    	m_appState = OBDKeyPrefs.eAppMode.AppWelcome;
            
            	if(progressDlg != null)
       		{
	            	playSoundConnectFail();
        			progressDlg.dismiss();
			}
			
	    	NotifyUIOfAppStateChange();
	    	
	    	m_CommsState = eCommsState.CommsClosed; // Give up for now
	    	CheckBtEnabledState();
			AdaptersDlg();
			return;
	    }   
	    
       	// While a connection request is in flight, nothing happens until mCommsHandler reports the
       	// outcome.
       	if(m_BtState == eBtState.RfCommConnecting)
	    	return;

       	if(m_BtState == eBtState.RfCommDeviceConnReq)
	    	return;

       	// After a WLAN failure the app returns to the welcome screen, and CheckBtEnabledState
       	// turns m_BtState back into On or Off for the next attempt.
       	if(m_BtState == eBtState.WLAN_CommFailed)
	    {
		    m_appState = OBDKeyPrefs.eAppMode.AppWelcome;
            if(progressDlg != null){
           		playSoundConnectFail();
   				progressDlg.dismiss();
            }
	    	CheckBtEnabledState();
			NotifyUIOfAppStateChange();
	    	m_CommsState = eCommsState.CommsClosed; // Give up for now
	    }

       	// CheckBtEnabledState turns the failed state back into On or Off for the next attempt.
       	if(m_BtState == eBtState.RfCommFailed)
	    {
	    	m_appState = OBDKeyPrefs.eAppMode.AppWelcome;
	    	CheckBtEnabledState();
            
            	if(progressDlg != null)
       		{
            	playSoundConnectFail();
       			progressDlg.dismiss();
       		}
			NotifyUIOfAppStateChange();
	    	
	    	m_CommsState = eCommsState.CommsClosed; // Give up for now
	    }   
	    
       	// A link that was already up needs no device choice, so setup starts at once instead of
       	// after the 2 s delay used for new connections.
       	if(m_BtState == eBtState.RfCommAlreadyConnected)
	    {
	    	m_BtState	       	= eBtState.RfCommConnected;
			InitCommsToOBDKey();
    		mRxCount = 0;
	    	return;
	    }   
	    
	    // A fresh link clears the receive count. If the last session ended with a 0100 error,
	    // setup restarts immediately; otherwise CommsOpen waits for scheduleTxComms to send ATZ.
	    if(m_BtState == eBtState.RfCommConnected || m_BtState == eBtState.WLAN_Connected)
	    {
	         mRxCount = 0;

        	if (ECUAccessState == OBDKeyPrefs.eECUAccessState.eBusInit0100RespError)
				InitCommsToOBDKey();
        	else
				m_CommsState = eCommsState.CommsOpen; // Set this as we have connected now where connection failed before
	    }
    }

    /**
     * The row under the last tap, or -1; the dialog listener reads it back when an item is chosen.
     */
    int m_nTappedRow = -1;
    
    /**
     * Offers Pause/Resume and Move to First for the tapped row. Pausing flips bIsActive and tells
     * the thread. Resuming a sensor while polling had stopped for lack of active sensors restarts
     * polling, the same way onFling does.
     */
    void HandleTapOnSensor(final int x, final int y)
    {
	    m_nTappedRow = mMainAppView.getThread().IsClickOnSensor(x, y);
	    if(m_nTappedRow != -1)
	    {
		    final ECUSensorReading sensor = mMainAppView.getThread().GetSensorFromRow(m_nTappedRow);
		    
		    final CharSequence[] items = {sensor.bIsActive?"Pause":"Resume", "Move to First"};

			final boolean[] checkedItems ={false, false};
	        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setTitle(sensor.eSensorDescr.name);
	        
			builder.setMultiChoiceItems(items, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
	            	switch(which){
	            		case 0:
	            			ECUSensorReading reading = mMainAppView.getThread().GetSensorFromRow(m_nTappedRow);
        				    reading.bIsActive = !reading.bIsActive;
                            mMainAppView.getThread().SetSensorFromRowAsPaused(m_nTappedRow, reading.bIsActive);
							dialog.dismiss();
		            		if(m_CommsState == eCommsState.CommsNoSensorsRunning)
		            		{
								m_CommsState = eCommsState.CommsHandledResponse;
								SendSensorQuery();
		            		}
	            			break;
	            		case 1:
                            mMainAppView.getThread().SetSensorFromRowAsFirst(m_nTappedRow);
							dialog.dismiss();
	            			break;
	            	}
	            }
	        });
	        builder.create().show();
	    }
    }

    /**
     * A tap toggles the sensor's nGraphType between 0 and 1, but only in the one-sensor-per-page
     * layout.
     */
    void HandleShortTapOnSensor(final int x, final int y)
    {
	    m_nTappedRow = mMainAppView.getThread().IsClickOnSensor(x, y);
	    if(m_nTappedRow != -1)
	    {
	    	if(mMainAppView.getThread().GetSensorsPerPage() != 1)
	    		return;
	    	ECUSensorReading sensor = mMainAppView.getThread().GetSensorFromRow(m_nTappedRow);
	    	if(sensor.nGraphType == 0)
	    		sensor.nGraphType = 1;
	    	else
	    		sensor.nGraphType = 0;
		    playSoundConnectOK();
	    }
    }

    void HandleScreenTap(int x, int y)
    {
    	// On the welcome screen, a tap on Connect starts a session. An open WLAN link is stopped
    	// first, an open Bluetooth link is set up again, a device without Bluetooth is put into
    	// demo mode, the progress dialog is shown, and ProcessConnectionProgress takes the first
    	// step. Any leftover pause request is cleared so the first reply gets processed.
    	switch(m_appState)
    	{
        	case AppWelcome:
				if(true == mMainAppView.getThread().IsClickOnConnect(x, y))
				{
					// Dropping the socket and returning to Detected makes
					// ProcessConnectionProgress start again from the Bluetooth checks.
					if (m_BtState == eBtState.WLAN_Connected)
					{
						mIPSocketClient.stop();
						OutputToLog("OBDKey","WLAN was connected. Stop.");
						m_BtState = eBtState.Detected;
					}
					// The link stayed up after a failed setup, so it needs no new device choice.
					if (m_BtState == eBtState.RfCommConnected)
						m_BtState = eBtState.RfCommAlreadyConnected;
					if(m_BtState ==eBtState.NotDetected)
						Toast.makeText(this, "No Bluetooth. Demo Mode Only", Toast.LENGTH_LONG).show();

					if(m_BtState == eBtState.NotDetected)
		    				mPrefs.bDemoMode = true;

					playSoundConnecting();
	                progressDlg =   ProgressDialog.show(this, "Connecting...", "Contacting OBDKey..",
	                        true, false);

					m_appState = OBDKeyPrefs.eAppMode.AppConnecting;
					NotifyUIOfAppStateChange();
					bPauseRequested = false;
					ProcessConnectionProgress();
				 }
			break;
        	case AppSensors:
        		HandleShortTapOnSensor(x,y);
        		break;
        	default:
        		break;
     	}
    }
    
    void HandleMenuOpt3(MenuItem item)
    {
    	// Flips the view between day and night colours; the next time the menu opens, its title is
    	// chosen from the same flag.
    	switch(m_appState)
    	{
        	case AppWelcome:
        	case AppSensors:
				boolean newColorState = !mMainAppView.getThread().IsViewColourNightMode();

				mMainAppView.getThread().ChangeViewColourScheme(newColorState);
			break;
			default:
			break;
		}
	}

    void HandleMenuOpt2(MenuItem item)
    {
    	// On the welcome screen, toggles diagnostics capture. On the sensor screen, clears the
    	// readings, or in demo mode ends the demo session and returns to the welcome screen.
    	switch(m_appState)
    	{
        	case AppWelcome:
             bSendDiagnosticsAfterConnectAttempt = !bSendDiagnosticsAfterConnectAttempt;
        	break;
        	case AppSensors:
        		if(mPrefs.bDemoMode==false)
        		{
         			mMainAppView.getThread().ClearAllData();
         		} else {
					m_appState = OBDKeyPrefs.eAppMode.AppWelcome;
					
			    	CheckBtEnabledState();
	                
	                	if(progressDlg != null){
	            			playSoundConnectFail();
	           				progressDlg.dismiss();
	            		}
		    	
	    			NotifyUIOfAppStateChange();
	    			
	    			m_CommsState = eCommsState.CommsClosed; // Give up for now
         
         			mPrefs.bDemoMode=false;
         		}
        	break;		
        	default:
        	break;
	    }
	}

    void HandleMenuOpt1(MenuItem item) // Toggles demo mode, or pauses and resumes sensor polling
	{
		switch(m_appState)
		{
			case AppWelcome:
				// Demo mode can only be switched off when a Bluetooth adapter exists.
				if(mPrefs.bDemoMode)
            	{
          			if(mBluetoothAdapter != null)
          				mPrefs.bDemoMode=false;
            	} else {
          			AddToDiagnostics("Demo mode enabled");
            		mPrefs.bDemoMode=true;
          	  	}
        	break;		
        	case AppSensors:
				// Resuming posts 0, which makes mBasicHandler process m_StrRxAccum. That is the
				// reply held back when the pause took effect, so processing it sends the next
				// query.
				if(m_CommsState == eCommsState.CommsPaused)
                {
         			item.setTitle(R.string.MenuOpt1);
                    m_CommsState = eCommsState.CommsHandledResponse;
     			    mBasicHandler.sendEmptyMessage(0);// Used to trigger next OBD comms exchange
            		break;
                }
    			// The pause takes effect at the next reply, not immediately.
    			bPauseRequested = true;
		    	item.setTitle(R.string.MenuOpt1Alt);
            	break;
            default:
            	break;
		}
	}

    void HandleMenuOpt4(MenuItem item)
    {
    	// On the welcome screen, shows the adapter help; on the sensor screen, cycles UK, SI and
    	// US units through the thread.
    	switch(m_appState)
    	{
        	case AppWelcome:	
	            AdaptersDlg();
	        break; 	
        	case AppSensors:
                    mMainAppView.getThread().NextViewUnits();
        	break;
        	default:
        	break;
        }
	}

	private void AdaptersDlg()
	{
	    // Started with plain startActivity, since no result is expected.
	    Intent adaptersDlgIntent = new Intent(this, AdaptersDlg.class);
	    startActivity(adaptersDlgIntent);
	}
	    
    void HandleMenuOpt6(MenuItem item)
    {
    	// On the sensor screen, polling pauses while About is shown; AboutDlgShown_Continue
    	// resumes it when About returns.
    	switch(m_appState)
    	{
	        	case AppSensors:
	        		bPauseRequested = true;
	        break;
	        	default:
	        break;
        }
        AboutDlg();
        return;
	}

    void HandleMenuOpt5(MenuItem item)
    {
         // Toggles head-up display mode; only the flag changes here, and the menu title follows
         // it.
         if(mPrefs.bHudModeOn==false)    // Turn Headsup display on?
                    mPrefs.bHudModeOn=true;
         else
                    mPrefs.bHudModeOn=false;

         return;
	}
	
	private void AboutDlgShown_Continue()
	{
	    OutputToLog("OBDKey","About Dlg Completed");
	    
        // Resumes only if the sensor screen is still showing and polling actually reached the
        // paused state.
        if(m_appState != OBDKeyPrefs.eAppMode.AppSensors)
        	return;
        	
	    if(m_CommsState == eCommsState.CommsPaused)
        {
            m_CommsState = eCommsState.CommsHandledResponse;
		    mBasicHandler.sendEmptyMessage(0);// Used to trigger next OBD comms exchange
        }
	        	
		return;
	}
	 
	private void AboutDlg()
	{
	    Intent aboutDlgIntent = new Intent(this, AboutDlg.class);
	    bAboutDlgShown = true;
	    startActivityForResult(aboutDlgIntent, SHOW_ABOUT_DLG);
	}
	    
	StringBuilder sbTrace = new StringBuilder();

	void AddToDiagnostics(String sTxRx)
	{
		// Records nothing unless diagnostics were requested; each entry is followed by a newline
		// and a carriage return.
		if(bSendDiagnosticsAfterConnectAttempt==false)
			return;

		sbTrace.append(sTxRx);
		sbTrace.append("\n\r");
	}
	
	void SendDiagnosticLog()
	{
			// Hands the trace, via a chooser, to any app that accepts ACTION_SEND text. A missing
			// handler is ignored, and the thank-you toast shows either way.
			Intent i = new Intent( android.content.Intent.ACTION_SEND );
			i.setType( "text/plain" );
			i.putExtra( android.content.Intent.EXTRA_EMAIL, new String[] {"support@vendor.example"} );
			i.putExtra( android.content.Intent.EXTRA_SUBJECT, "OBDKey Mobile Android Trace Feedback" );
			i.putExtra( android.content.Intent.EXTRA_TEXT, sbTrace.toString() );
			try {
				startActivity(Intent.createChooser(i, "Send OBDKey Log"));
			} catch (ActivityNotFoundException ex) {
			}
			Toast.makeText(this, "Thank you. OBDKey Log Sent.", Toast.LENGTH_LONG).show();
	}

    /**
     * Sends a message.
     * @param message  A string of text to send.
     */
    private void OBDKeySend(String message) 
    {
        // Check that we're actually connected before trying anything
        if (m_BtState != eBtState.RfCommConnected && m_BtState != eBtState.WLAN_Connected) {
            // Without a connected link the text is dropped and only a toast appears; the caller is
            // not told.
            Toast.makeText(this, R.string.not_connected, Toast.LENGTH_SHORT).show();
            return;
        }

        // Check that there's actually something to send
        if (message.length() > 0) 
        {
		    OutputToLog("OBDKey","Tx " + message);

		    AddToDiagnostics(message);
            byte[] send = message.getBytes();
			// The bytes go to whichever link m_BtState names.
			if(m_BtState == eBtState.RfCommConnected)
            	mRfcommClient.write(send);
			else
				mIPSocketClient.write(send);
        }
    }
	
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
        // Routes each returning activity, by its request code, back into the connection state
        // machine or the multi-ECU setup.
        switch (requestCode) 
        {
        case SHOW_ABOUT_DLG:
            bAboutDlgShown = false;
            AboutDlgShown_Continue();
        	break;
        case REQUEST_CONNECT_DEVICE:
            // When DeviceListActivity returns with a device to connect
            if (resultCode == Activity.RESULT_OK) 
            {

				// Get the device MAC address
				String address = data.getExtras()
						.getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);

				// For the WLAN and enable-Bluetooth choices, DeviceListActivity returns marker
				// strings instead of a MAC address; anything else is treated as a Bluetooth
				// address.
				if(address.compareTo(DeviceListActivity.WLAN_IP_ADDRESS)==0)
				{
			    	m_BtState		= eBtState.WLAN_Chosen;
				}
				else if(address.compareTo(DeviceListActivity.BLUETOOTH_ENABLE)==0)
				{
					m_BtState = eBtState.Off;
					ReqBtEnabled();
					Toast.makeText(getApplicationContext(), "Turn on Bluetooth",
							Toast.LENGTH_LONG).show();
					return;
				}
				else
				{	// Get the BluetoothDevice object
					// connect runs asynchronously. RfCommDeviceConnReq makes
					// ProcessConnectionProgress wait for the state message on mCommsHandler.
					BluetoothDevice device = mBluetoothAdapter
							.getRemoteDevice(address);
					// Connect to the device
					mRfcommClient.connect(device);
			    	m_BtState		= eBtState.RfCommDeviceConnReq;
				}
		    	ProcessConnectionProgress();
				return;
            } else 
			{
		    	// Cancelling the device list leaves the app on the welcome screen with
		    	// RfCommNoDevice.
		    	m_appState = OBDKeyPrefs.eAppMode.AppWelcome;
		    	
		    	m_BtState = eBtState.RfCommNoDevice;
				Toast.makeText(getApplicationContext(), "No device chosen",
							Toast.LENGTH_LONG).show();
				if (progressDlg != null)
					if (progressDlg.isShowing())
						progressDlg.dismiss();
				return;
			}
            
        case REQUEST_ENABLE_BT:
            // When the request to enable Bluetooth returns
            if (resultCode == Activity.RESULT_OK) 
            {
		    	m_BtState		= eBtState.On;
		    	ProcessConnectionProgress();
            } else {
                // User did not enable Bluetooth or an error occurred
                Toast.makeText(getApplicationContext(), "Bluetooth was not enabled", Toast.LENGTH_LONG).show();
	            
                if(progressDlg != null)
                {
				playSoundConnectFail();
                	if (progressDlg.isShowing())
                		progressDlg.dismiss();
                }
	            
    		    // Demo mode is set before ProcessConnectionProgress is called, which sends it into
    		    // the demo branch, so declining Bluetooth still shows simulated data.
    		    mPrefs.bDemoMode = true;
		    	m_BtState = eBtState.Off;
				ProcessConnectionProgress();
            }    	
			break;
		// An empty choice from a cancelled dialog makes UserChoseECU_Continue clear the target.
		case REQUEST_SELECT_ECU:
			if ( resultCode == Activity.RESULT_OK){
				UserChoseECU_Continue( data.getExtras()
						.getString(ChooseECUDlgActivity.CHOSEN_ECU_ADDRESS) );
			} else
				UserChoseECU_Continue( "" );
			break;
		case REQUEST_IP_ADDRESS:
			if (resultCode == Activity.RESULT_OK) {
				String ip = data.getExtras()
						.getString(IPAddressListActivity.IP_ADDRESS);
				int portNumber = data.getExtras()
						.getInt(IPAddressListActivity.PORT_NUMBER);

				OutputToLog("OBDKey",ip);
				playSoundConnectOK();
				// The socket client reports through the same mCommsHandler using
				// MESSAGE_STATE_CHANGE_IP; the address and port are saved for next time.
				mIPSocketClient = new SocketClient(this,mCommsHandler,ip,portNumber);
				if(mIPSocketClient.getState()==SocketClient.IP_STATE_NONE)
					m_BtState = eBtState.RfCommNone;
				mIPSocketClient.start();
				mIPSocketClient.connect();
				SaveConnectionIPToPrefs(ip,portNumber);
				}
			else {
				m_BtState = eBtState.Off;
				m_appState = OBDKeyPrefs.eAppMode.AppWelcome;
				Toast.makeText(getApplicationContext(), "No device chosen",
						Toast.LENGTH_LONG).show();
				if (progressDlg != null)
					if (progressDlg.isShowing())
						progressDlg.dismiss();
				return;
				}
			break;
        }
    }

	private String LoadPrefs_ConnectionIPAddress()
	{
	    // Falls back to a built-in address when none has been saved.
	    SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String sz = settings.getString(PREFS_IP_ADDR, "192.168.0.74");
	    OutputToLog("OBDKey","LoadPrefs_ConnectionIPAddress : " + sz);
        return sz;
	}

	private int LoadPrefs_ConnectionIPPort()
	{
	    // Falls back to port 23 when none has been saved.
	    SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        int nPortNumber = settings.getInt(PREFS_IP_PORT, 23);
	    OutputToLog("OBDKey","LoadPrefs_ConnectionIPPort : " + Integer.toString(nPortNumber));
	    return nPortNumber;
	}

	private void SaveConnectionIPToPrefs(String ipAddr,int port)
	{
	    // clear() removes every key in this preferences file before the two values are written;
	    // commit writes synchronously.
	    SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = settings.edit();
	    editor.clear();
	    editor.putString(PREFS_IP_ADDR, ipAddr);
	    editor.putInt(PREFS_IP_PORT, port);
	    editor.commit();
	}

	private void InitialisePidArray(long[] array, long nValue)
	{
		// Fills exactly five entries, matching the length of mSupportedPids; a shorter array would
		// throw.
		for(int cnt=0;cnt<5;cnt++)
			array[cnt] = nValue;
	}
	
    private void ShowUserStatus(String sz) 
    {
    	// Opens a progress dialog with the text when none is showing. When one is already up, or
    	// progressDlg is null and the call throws, the text appears as a short toast instead; an
    	// open dialog's message is not updated.
    	boolean b=false;
    	try
    	{
		    if(!progressDlg.isShowing()) 
		    {
		        progressDlg = ProgressDialog.show(this,
		            "Connecting...", sz +"..",true, false);
		    } else {
		    	b = true; // Mark as done
		    }
    	} catch(Exception e)
    	{
    		b = true; // Still mark as done
    	} 
        if(b==true)
			Toast.makeText(getApplicationContext(),sz, Toast.LENGTH_SHORT).show();
    }

    int m_statusBarHeight = 25;

    private byte GetByteFromHexString(String sz)
    {
		// Parses hex into a signed byte: "7F" gives 127 and "FF" gives -1.
		return (byte)Integer.parseInt(sz, 16);
    }
    
    /**
     * The last complete reply text, including its '>' prompt; ProcessResponse consumes it.
     */
    private String m_StrRxAccum = "";
    private final  static int CHARBUFFER_SIZE = 1024;
    /**
     * Raw receive buffer. MESSAGE_READ keeps one byte free so a terminating zero always fits, and
     * SendAsciiElm resets mRxCount before each request.
     */
    private byte [] m_RxData = new byte[CHARBUFFER_SIZE];
    private int mRxCount = 0;
    private boolean bHandlerBusy = false;
    
    private Handler mBasicHandler = new Handler() 
    {
        @Override
        public void handleMessage(Message msg) 
        {
            // Runs ProcessResponse on the UI thread for each complete reply. Messages other than
            // what=0 are ignored, and so is everything once closing. A pending pause request is
            // honoured before the reply is processed, so the reply stays in m_StrRxAccum for the
            // resume.
            OutputToLog("OBDKey","mBasicHandler " + String.format("%d",msg.what));

        	if(msg.what != 0) // Client should only send 0 to us
        		return;

			// Check whether we are closing
			if(m_CommsState == eCommsState.CommsClosing)
				return;

			if(bPauseRequested)
        	{
        		bPauseRequested = false;
        		m_CommsState = eCommsState.CommsPaused;
        		return;
        	}
       	
			if(m_CommsState == eCommsState.CommsPaused)
				return;

	        // Replies are processed only in CommsHandledResponse, which MESSAGE_READ sets only
	        // while a request is outstanding.
	        if(m_CommsState == eCommsState.CommsHandledResponse)
	        {
	            OutputToLog("OBDKey","Complete resp: " + m_StrRxAccum);
				ProcessResponse(m_StrRxAccum);
			}

	    	return;
		}
        };

    // Handles messages from the Bluetooth and IP connection clients
    private final Handler mCommsHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            // Receives callbacks from the link clients on the UI thread. Bluetooth uses
            // MESSAGE_STATE_CHANGE with 3 connected, 2 connecting and 0 none. The socket client
            // uses MESSAGE_STATE_CHANGE_IP with 4 connected, 3 connecting, 2 access info and 0
            // failed.
            switch (msg.what)
            {
            case MESSAGE_STATE_CHANGE:
                switch (msg.arg1)
                {
                case BluetoothRfcommClient.STATE_CONNECTED:
                    OutputToLog("OBDKey","Connected");
                    AddToDiagnostics("Connected");
                    m_BtState = eBtState.RfCommConnected;
                    ProcessConnectionProgress();
                    // ATZ follows 2000 ms later through scheduleTxComms, after
                    // ProcessConnectionProgress has set CommsOpen.
                    postDelayed(scheduleTxComms, 2000);
                    break;
                case BluetoothRfcommClient.STATE_CONNECTING:
                    m_CommsState = eCommsState.CommsOpening;
                    OutputToLog("OBDKey","Connecting.");
                    m_BtState = eBtState.RfCommConnecting;
                    ProcessConnectionProgress();
                    break;
                case BluetoothRfcommClient.STATE_NONE:
                    // A drop to no connection counts as a failure only when a connection had been
                    // attempted; RfCommNone is the idle state before one.
                    if(m_BtState != eBtState.RfCommNone)
                    {
                        m_BtState = eBtState.RfCommFailed;
                        ProcessConnectionProgress();
                    }
                    break;
                }
                break;
            case MESSAGE_READ:
                // Chunks are appended until one ends with '>', the adapter prompt. For example,
                // "41 0C 1A" and then "F8\r\r>" arrive as two messages, and only the second
                // completes the reply. Bytes beyond 1023 are dropped. The string is built from the
                // whole buffer, so earlier chunks are included.
                if(!bHandlerBusy)
                {
                    bHandlerBusy = true;
                    byte[] readBuf = (byte[]) msg.obj;
                    int nLen = Math.min(msg.arg1, readBuf.length);
                    if(nLen > 0)
                    {
                        // Keep room for the terminating zero
                        for(int n=0;n<nLen;n++)
                            if(mRxCount < CHARBUFFER_SIZE - 1)
                                m_RxData[mRxCount++] = readBuf[n];

                        // A response is complete once the '>' cursor arrives
                        if(readBuf[nLen-1] == '>')
                        {
                            m_RxData[mRxCount] = 0;
                            m_StrRxAccum = new String(m_RxData, 0, mRxCount);
                            // A reply that arrives when nothing is outstanding is stored but not
                            // processed.
                            if(m_CommsState == eCommsState.CommsWaitingForCursor)
                            {
                                m_CommsState = eCommsState.CommsHandledResponse;
                                mBasicHandler.sendEmptyMessage(0);
                            }
                        }
                    }
                    bHandlerBusy = false;
                } else
                    bHandlerBusy = true;
                break;
            case MESSAGE_WRITE:
                byte[] writeBuf = (byte[]) msg.obj;
                String writeMessage = new String(writeBuf);
                OutputToLog("OBDKey", writeMessage);
                break;
            case MESSAGE_DEVICE_NAME:
                mConnectedDeviceName = msg.getData().getString(DEVICE_NAME);
                Toast.makeText(getApplicationContext(), "Connected to "
                        + mConnectedDeviceName, Toast.LENGTH_SHORT).show();
                break;
            case MESSAGE_TOAST:
                Toast.makeText(getApplicationContext(), msg.getData().getString(TOAST),
                        Toast.LENGTH_SHORT).show();
                break;
            case MESSAGE_STATE_CHANGE_IP:
                OutputToLog("OBDKey","MESSAGE_STATE_CHANGE_IP. State: " + Integer.toString(msg.arg1));
                switch (msg.arg1)
                {
                case SocketClient.IP_STATE_CONNECTED:
                    OutputToLog("OBDKey","IP Connected");
                    AddToDiagnostics("Connected");
                    m_BtState = eBtState.WLAN_Connected;
                    ProcessConnectionProgress();
                    postDelayed(scheduleTxComms, 2000);
                    break;
                case SocketClient.IP_STATE_CONNECTING:
                    m_CommsState = eCommsState.CommsOpening;
                    OutputToLog("OBDKey","Connecting.");
                    m_BtState = eBtState.WLAN_Connecting;
                    // Connecting over WLAN marks the bus as not yet accessed before any command is
                    // sent.
                    ECUAccessState = OBDKeyPrefs.eECUAccessState.eBusNotAccessed;
                    ProcessConnectionProgress();
                    break;
                case SocketClient.IP_SOCKET_READY:
                    ShowUserStatus(getString(R.string.wlan_access_info));
                    break;
                case SocketClient.IP_STATE_NONE: // connection failed
                    // The failed socket is stopped and discarded so the next attempt builds a new
                    // one; ProcessConnectionProgress then handles WLAN_CommFailed.
                    if(mIPSocketClient != null)
                    {
                        mIPSocketClient.stop();
                        mIPSocketClient = null;
                    }
                    m_BtState = eBtState.WLAN_CommFailed;
                    if(progressDlg != null)
                    {
                        playSoundConnectFail();
                        progressDlg.dismiss();
                    }
                    m_CommsState = eCommsState.CommsClosed;
                    ProcessConnectionProgress();
                    break;
                }
                break;
            }
        }
    };

	private final void SendAsciiElm(String strSend)
	{
		// Enforces a single outstanding request. It sends only after the previous reply has been
		// handled, then waits for the next prompt with an empty accumulator. A call in any other
		// state is silently dropped, which is how pausing and closing stop the polling chain.
		if(m_CommsState != eCommsState.CommsHandledResponse)
			return;
		m_CommsState = eCommsState.CommsWaitingForCursor;
		m_StrRxAccum = "";
		mRxCount = 0;
		OBDKeySend(strSend);
	}

	private boolean MultipleECUsRespondedTo0100()
	{
		int nFirst;
		try {
			nFirst = str0100ResponseNoHdr.indexOf("4100");
		} catch(Exception e) {
			return false;
		}
		if(nFirst == -1)
			return false;
		return str0100ResponseNoHdr.indexOf("4100", nFirst+1) != -1;
	}

	private long BytesToUInt32(int[] elemBuffer, int nStart)
	{
		// The int arithmetic can overflow, but the mask restores the unsigned value: bytes BF FF
		// F1 17 give 0xBFFFF117, which is 3221221655.
		return (elemBuffer[nStart]*16777216 + elemBuffer[nStart+1]*65536 + elemBuffer[nStart+2]*256 + elemBuffer[nStart+3]) & 0xFFFFFFFFL;
	}

	// Counts the supported PIDs in the 4 hex bytes starting at nStart, -1 if none
	private byte CountPidsFromStringResp(String sz, int nStart)
	{
		// Parses the 8 hex characters as a 32-bit bitmap and counts only the bits also set in
		// OBDKeySensorData.GetFirst20ActivePids(). A parse failure or short text gives 0, which
		// ChooseEcuToTarget does not skip; -1 marks an ECU that supports none of those PIDs.
		long[] pidBytes = new long[4];
		for(int n=0;n<4;n++)
		{
			int nPos = n*2 + nStart;
			try {
				pidBytes[n] = Integer.parseInt(sz.substring(nPos, nPos+2), 16);
			} catch(Exception e) {
				return 0;
			}
		}
		int nCount = CountPidsSet((pidBytes[0]*16777216L + pidBytes[1]*65536L + pidBytes[2]*256L + pidBytes[3])
				& OBDKeySensorData.GetFirst20ActivePids());
		return nCount != 0 ? (byte)nCount : (byte)-1;
	}

	private String GetCanID(String sz, int nIndex)
	{
		// Returns the four characters ending two places before the given "4100" position, so for
		// "18DAF110064100" it gives "F110". Positions out of range give an empty string.
		try {
			return sz.substring(nIndex-6, nIndex-2);
		} catch(Exception e) {
			return "";
		}
	}

	private int GetPidCount(String sz, int nIndex)
	{
		// Reads the 8 bitmap characters after "4100" and counts bits 31 down to 1. The loop stops
		// when the mask reaches 1, so bit 0 is not counted: 80000001 gives 1, where CountPidsSet
		// gives 2.
		String szPids;
		try {
			szPids = sz.substring(nIndex+4, nIndex+12);
		} catch(Exception e) {
			return 0;
		}
		int nCount = 0;
		long nPids;
		try {
			nPids = Long.parseLong(szPids, 16);
		} catch(Exception e) {
			return nCount;
		}
		for(long mask = 0x80000000L; mask != 1L; mask /= 2L)
			if((mask & nPids) != 0L)
				nCount++;
		return nCount;
	}

	private String GetIDWithMostPids(String sz)
	{
		// Looks only at the first two ECU replies and returns the CAN id of the one announcing
		// more PIDs, with ties going to the second. Fewer than two replies give an empty string.
		int nFirst = sz.indexOf("4100");
		int nSecond;
		if(nFirst != -1)
			nSecond = sz.indexOf("4100", nFirst+1);
		else
			nSecond = -1;
		if(nFirst != -1 && nSecond != -1)
			return GetPidCount(sz, nFirst) > GetPidCount(sz, nSecond) ? GetCanID(sz, nFirst) : GetCanID(sz, nSecond);
		return "";
	}

	private String GetCanMask()
	{
		// Mask text for ATCM. On 29-bit CAN it is FFFFFFFF from fix level 2 up, otherwise
		// 00000000. On 11-bit CAN it is 07FF for level 3, FFE0 for level 2, otherwise 0000.
		String szMask;
		if(m_nprotocol_code != OBDKeyPrefs.eOBDProtocol.PROTOCOL_CAN11_250 &&
				m_nprotocol_code != OBDKeyPrefs.eOBDProtocol.PROTOCOL_CAN11_500)
			szMask = m_nOBDKeyFwRevFix >= 2 ? "FFFFFFFF" : "00000000";
		else
			szMask = m_nOBDKeyFwRevFix >= 3 ? "07FF" : (m_nOBDKeyFwRevFix == 2 ? "FFE0" : "0000");
		return szMask;
	}

	private String GetCanFilter()
	{
		// Filter text for ATCF, built from m_nCanEcuRcvID. Each 16-bit half is padded to four
		// upper-case hex digits by OR-ing in 0x10000 and dropping the leading 1. With id 0x10 on
		// 29-bit CAN the result is 18DAF110; on fix level 2, high C6D7 and low 0x10*8+0x8800 give
		// C6D78880. With id 0x7E8 on 11-bit CAN it is 07E8, or FD00 on level 2, where the id is
		// shifted left 5 bits. The 11-bit branches also trim the field to 16 bits.
		String szFilter;
		if(m_nprotocol_code != OBDKeyPrefs.eOBDProtocol.PROTOCOL_CAN11_250 &&
				m_nprotocol_code != OBDKeyPrefs.eOBDProtocol.PROTOCOL_CAN11_500)
		{
			long nHigh = 0x18DAL;
			long nLow = 0xF100 + m_nCanEcuRcvID;
			if(m_nOBDKeyFwRevFix == 2)
			{
				nHigh = 0xC6D7L;
				nLow = m_nCanEcuRcvID*8 + 0x8800;
			}
			szFilter = Long.toHexString((nHigh & 0xFFFFL) | 0x10000L).substring(1).toUpperCase()
					+ Long.toHexString((nLow & 0xFFFFL) | 0x10000L).substring(1).toUpperCase();
		} else if(m_nOBDKeyFwRevFix == 2) {
			m_nCanEcuRcvID &= 0xFFFF;
			szFilter = Long.toHexString(m_nCanEcuRcvID*32 | 0x10000L).substring(1).toUpperCase();
		} else {
			m_nCanEcuRcvID &= 0xFFFF;
			szFilter = Long.toHexString(0x10000 | m_nCanEcuRcvID).substring(1).toUpperCase();
		}
		return szFilter;
	}

	private void SelectNextStateForMultiCANByFWRev()
	{
		// Ends the CAN filter steps. 1.1 hardware goes through ATMA and its cancel before headers
		// go off; other hardware turns headers off next.
		if(m_e_HardwareIF != OBDKeyPrefs.eHardwareVersion.e_HwVer1pt1 &&
				m_e_HardwareIF != OBDKeyPrefs.eHardwareVersion.e_HwVer1pt1h)
			mMultiEcuMode = OBDKeyPrefs.eFixMultiEcuMode.MODE_MECUSendATH0;
		else
			mMultiEcuMode = OBDKeyPrefs.eFixMultiEcuMode.MODE_MCAN_1PT1_SetAtma;
	}

	String CheckStringForCanMultiframe(String sz)
	{
		// Removes the first "0:" frame marker together with the four characters before it, so
		// "ABCD0:4100" becomes "4100". A marker within the first four characters is left in place.
		int nFrameIndex = sz.indexOf("0:");
		if(nFrameIndex != -1 && nFrameIndex >= 4)
			sz = sz.substring(0, nFrameIndex-4).concat(sz.substring(nFrameIndex+2, sz.length()));
		for(int n = sz.indexOf(':'); n != -1; n++, n = sz.indexOf(':', n))
			sz.concat(sz.substring(0, nFrameIndex-1).concat(sz.substring(nFrameIndex+1, sz.length())));
		for(int n = sz.indexOf('\r'); n != -1; n = sz.indexOf('\r', n))
		{
			String szStart = sz.substring(0, n);
			n++;
			sz.concat(szStart.concat(sz.substring(n, sz.length())));
		}
		return sz;
	}

	public void EndMainLoop()
	{
		// Only logs; onDestroy calls it when mRxHandleThread is set.
		OutputToLog("OBDKey","EndMainLoop Called");
	}

	private void ChooseEcuDlg(int nEcuCount)
	{
		// Publishes one entry per ECU in the static m_MainEcus, then opens ChooseECUDlgActivity,
		// whose answer returns under REQUEST_SELECT_ECU. The ECU with the most counted PIDs, the
		// first one on a tie, is labelled the probable engine ECU. The address is wrapped in
		// braces for UserChoseECU_Continue; only the closing brace goes through toUpperCase, so
		// the hex digits stay lower case, which Integer.parseInt accepts.
		m_MainEcus = new ArrayList<>();
		int nMostPids = 0;
		for(int n=1;n<nEcuCount;n++)
		{
			if(ucPidSupportEcu[n] > ucPidSupportEcu[nMostPids])
				nMostPids = n;
		}
		for(int n=0;n<nEcuCount;n++)
		{
			String szName = (nMostPids == n ? "Engine management ECU (probable) " : "Transmission, ABS or SRS (or other) ECU ")
					+ Byte.toString(ucPidSupportEcu[n]) + " sensors";
			ecuDevice device = new ecuDevice();
			device.setEcuName(szName);
			device.setEcuAddress("{" + Long.toHexString(ulECUFilterAddress[n]) + "}".toUpperCase());
			m_MainEcus.add(device);
		}
		startActivityForResult(new Intent(this, ChooseECUDlgActivity.class), REQUEST_SELECT_ECU);
	}

	private void UserChoseECU_Continue(String szChoice)
	{
		// Reads the hex between '{' and '}', so "{7e8}" gives 0x7E8, which is 2024. A choice
		// without braces, or shorter than two characters, clears the target. ObdReplyComplete then
		// continues the multi-ECU steps from MODE_MECUWaitingForUserToChooseECU.
		if(szChoice.length() > 1)
		{
			OutputToLog("OBDKey","User chose " + szChoice);
			AddToDiagnostics("User chose " + szChoice);
			int nOpen = szChoice.indexOf('{');
			int nClose = szChoice.indexOf('}');
			if(nOpen != -1 && nClose != -1)
				m_ChosenEcuTgtAddr = Integer.parseInt(szChoice.substring(nOpen+1, nClose), 16);
			else
				m_ChosenEcuTgtAddr = -1;
		} else
			m_ChosenEcuTgtAddr = -1;
		ObdReplyComplete();
	}

	private long ChooseEcuToTarget()
	{
		// Scans the 0100 reply, taken with headers on, for up to eight "4100" records. For each
		// one it reads the bitmap that follows and the responder's address from the header before
		// it; records whose bitmap has none of the wanted PIDs are skipped. Two or more counted
		// ECUs open the chooser and return -1 with the mode set to wait. Exactly one counted ECU
		// with at least one skipped record returns its address. Every other case returns -1,
		// meaning no target.
		ulECUFilterAddress[0] = 0;
		ulChosenECUAddress = -1;
		ucPidSupportEcu[0] = 0;
		int nEcuCount = 0;
		int nIndex = 0;
		int nSkipped = 0;
		// At most eight ECUs fit the address and count arrays.
		while(nEcuCount < 8)
		{
			nIndex = str0100ResponseWithHdr.indexOf("4100", nIndex);
			if(nIndex == -1)
				break;
			nIndex += 4;
			byte nPids = CountPidsFromStringResp(str0100ResponseWithHdr, nIndex);
			if(nPids == -1)
			{
				nSkipped++;
				continue;
			}
			ucPidSupportEcu[nEcuCount] = nPids;
			switch(m_nprotocol_code)
			{
				case PROTOCOL_CAN11_250:
				case PROTOCOL_CAN11_500:
					// With headers on, "7E8064100..." has "4100" at position 5, so nIndex is 9.
					// Characters 1-2 give E8, and character 0 adds 7*256, giving 0x7E8.
					ulECUFilterAddress[nEcuCount] = Integer.parseInt(str0100ResponseWithHdr.substring(nIndex-8, nIndex-6), 16);
					ulECUFilterAddress[nEcuCount] += Integer.parseInt(str0100ResponseWithHdr.substring(nIndex-9, nIndex-8), 16) * 256;
					break;
				case PROTOCOL_CAN29_250:
				case PROTOCOL_CAN29_500:
					// The byte before the two characters that precede "4100"; in
					// "18DAF110064100..." that is characters 6-7, "10".
					ulECUFilterAddress[nEcuCount] = Integer.parseInt(str0100ResponseWithHdr.substring(nIndex-8, nIndex-6), 16);
					break;
				default:
					// The byte just before "4100", for example "10" in "486B104100...".
					ulECUFilterAddress[nEcuCount] = Integer.parseInt(str0100ResponseWithHdr.substring(nIndex-6, nIndex-4), 16);
					break;
			}
			nEcuCount++;
		}
		if(nEcuCount > 1)
		{
			mMultiEcuMode = OBDKeyPrefs.eFixMultiEcuMode.MODE_MECUWaitingForUserToChooseECU;
			ChooseEcuDlg(nEcuCount);
			return -1;
		}
		if(nEcuCount == 1 && nSkipped > 0)
			return ulECUFilterAddress[0];
		return -1;
	}

	private void Format1pt3CanFramesAsOriginalOBDKey(String sz)
	{
		// Acts only on hardware other than 1.1 running 11-bit CAN, and only when the text contains
		// ':'. It then builds a copy with each ':' and the two characters before it removed.
		if(m_e_HardwareIF != OBDKeyPrefs.eHardwareVersion.e_HwVer1pt1 &&
				m_e_HardwareIF != OBDKeyPrefs.eHardwareVersion.e_HwVer1pt1h)
		{
			if(m_nprotocol_code != OBDKeyPrefs.eOBDProtocol.PROTOCOL_CAN11_250 &&
					m_nprotocol_code != OBDKeyPrefs.eOBDProtocol.PROTOCOL_CAN11_500)
				return;
			int nColon = sz.indexOf(':');
			if(nColon == -1)
				return;
			nColon++;
			String szFormatted = sz.substring(0, nColon).concat(sz.substring(nColon, sz.length()));
			for(int n = szFormatted.indexOf(':'); n != -1; n = szFormatted.indexOf(':'))
			{
				String szStart = szFormatted.substring(0, n-2);
				n++;
				szFormatted = szStart.concat(szFormatted.substring(n, szFormatted.length()));
			}
		}
	}

    private void ProcessMultiECU_0100_Response()
	{
		// Reuses a target already chosen when this step is entered again. Otherwise it picks one,
		// and if that opened the chooser it returns without sending anything, so setup waits until
		// the user answers.
		long ulGivenAddress = m_ChosenEcuTgtAddr;
		if (ulGivenAddress == -1) { //No user choice given yet
			ulGivenAddress = ChooseEcuToTarget();
			if (mMultiEcuMode == OBDKeyPrefs.eFixMultiEcuMode.MODE_MECUWaitingForUserToChooseECU) {
				// Wait for the user to choose from the dialog
				return;
			} else
				m_ChosenEcuTgtAddr = ulGivenAddress;    //Remember ECU chosen in case we re-enter
		}
		ProcessMultiECU_0100_ResponseContinue( ulGivenAddress );
	}

	private void ProcessMultiECU_0100_ResponseContinue(long ulGivenAddress)
	{
		// -1 clears the target and goes straight to headers off. Otherwise, K-line and J1850
		// protocols get a target-address command: ATMT plus the address on 1.3 and 1.4 hardware,
		// ATI on other hardware. CAN protocols store the address as the receive id for the mask
		// and filter steps.
		if ( ulGivenAddress == -1 ) {
			mStrECUTgtAddr = "";
			m_iEcuTgtAddr = -1;
			m_ChosenEcuTgtAddr = -1;
			mMultiEcuMode = OBDKeyPrefs.eFixMultiEcuMode.MODE_MECUSendATH0;
		}
		else {
			if ( m_nprotocol_code == OBDKeyPrefs.eOBDProtocol.PROTOCOL_ISO9141 ||
					m_nprotocol_code == OBDKeyPrefs.eOBDProtocol.PROTOCOL_ISO9141_2 ||
					m_nprotocol_code == OBDKeyPrefs.eOBDProtocol.PROTOCOL_J1850VPWM ||
					m_nprotocol_code == OBDKeyPrefs.eOBDProtocol.PROTOCOL_KWP2000Slow ||
					m_nprotocol_code == OBDKeyPrefs.eOBDProtocol.PROTOCOL_KWP2000Fast ||
					m_nprotocol_code == OBDKeyPrefs.eOBDProtocol.PROTOCOL_J1850PWM ) {
				if (m_e_HardwareIF == OBDKeyPrefs.eHardwareVersion.e_HwVer1pt3 ||
						m_e_HardwareIF == OBDKeyPrefs.eHardwareVersion.e_HwVer1pt4 ) {
					// The cast keeps the low 8 bits, so address 0x10 becomes the command "ATMT10".
					m_iEcuTgtAddr = (byte) ulGivenAddress;
					mStrECUTgtAddr = "ATMT" + ByteToStringPadded( m_iEcuTgtAddr );
				} else {
					m_iEcuTgtAddr = (byte) ulGivenAddress;
					mStrECUTgtAddr = "ATI";
				}
				mMultiEcuMode = OBDKeyPrefs.eFixMultiEcuMode.MODE_MECUSendTgtAddr;
			} else if (m_nprotocol_code == OBDKeyPrefs.eOBDProtocol.PROTOCOL_CAN11_250 ||
					m_nprotocol_code == OBDKeyPrefs.eOBDProtocol.PROTOCOL_CAN11_500 ||
					m_nprotocol_code == OBDKeyPrefs.eOBDProtocol.PROTOCOL_CAN29_250 ||
					m_nprotocol_code == OBDKeyPrefs.eOBDProtocol.PROTOCOL_CAN29_500 ) {
				m_nCanEcuRcvID = (int) ulGivenAddress;
				mMultiEcuMode = OBDKeyPrefs.eFixMultiEcuMode.MODE_MECUSetCanMask;
			}
		}
	}

	private String RemoveUnwantedEcuResponses(String sz)
	{
		// Applies only to ISO 9141 and KWP2000 replies, on hardware other than 1.3. When the first
		// "41" is not at position 1, a "7F01" negative response at position 1 is cut off by
		// dropping the first 15 characters, and this is logged once. When "41" is at position 1
		// and the text has at least 23 characters, a second reply to the same PID starting in the
		// second half is handled: it is kept if the two characters before it match the target
		// address, otherwise only the first half is kept.
		if(m_e_HardwareIF == OBDKeyPrefs.eHardwareVersion.e_HwVer1pt3)
			return sz;
		if(m_nprotocol_code != OBDKeyPrefs.eOBDProtocol.PROTOCOL_ISO9141 &&
				m_nprotocol_code != OBDKeyPrefs.eOBDProtocol.PROTOCOL_ISO9141_2 &&
				m_nprotocol_code != OBDKeyPrefs.eOBDProtocol.PROTOCOL_KWP2000Fast &&
				m_nprotocol_code != OBDKeyPrefs.eOBDProtocol.PROTOCOL_KWP2000Slow)
			return sz;
		int n41 = sz.indexOf("41");
		if(n41 == -1)
			return sz;
		if(n41 != 1)
		{
			int n7F = sz.indexOf("7F01");
			if(n7F != 1)
				return sz;
			n7F += 14;
			if(n7F >= sz.length())
				return sz;
			if(!bLog7FRemovalOnceDone)
				Log(OBDKeyPrefs.eLogging.ECU, "7F stripping from :" + sz);
			String szStripped = "\r" + sz.substring(n7F, sz.length());
			if(!bLog7FRemovalOnceDone)
			{
				bLog7FRemovalOnceDone = true;
				Log(OBDKeyPrefs.eLogging.ECU, "7F stripped to leave:" + szStripped);
			}
			return szStripped;
		}
		if(sz.length() < 23)
			return sz;
		// For a 25-character reply nHalf is 30/2+1 = 16. The duplicate must start at 16 with the
		// same "41xx"; characters 14-15 are compared with the target; the fallback keeps
		// characters 0-9 plus "\r>".
		int nHalf = (sz.length() + 5)/2 + 1;
		String szPid = sz.substring(n41, n41+4);
		if(sz.substring(nHalf, sz.length()).indexOf(szPid) == 0)
		{
			if(sz.substring(nHalf-2, nHalf).equals(ByteToStringPadded(m_iEcuTgtAddr)))
				sz = "\r" + sz.substring(nHalf, sz.length());
			else
			{
				nHalf -= 6;
				sz = sz.substring(0, nHalf) + "\r>";
			}
		}
		return sz;
	}

	private void SetDetectedProtocol(String sz)
	{
		// Matches substrings of the ATDP description, and the order matters: "9141-2" is tested
		// before "9141"; KWP is split by "fast" or "FAST"; PWM is tested before VPW. For CAN, "11"
		// picks 11-bit, with "250" selecting 250 kbaud, otherwise 29-bit is split the same way. No
		// match leaves PROTOCOL_NO_PROTOCOL.
		m_nprotocol_code = OBDKeyPrefs.eOBDProtocol.PROTOCOL_NO_PROTOCOL;
		if(sz.indexOf("9141-2") != -1)
			m_nprotocol_code = OBDKeyPrefs.eOBDProtocol.PROTOCOL_ISO9141_2;
		else if(sz.indexOf("9141") != -1)
			m_nprotocol_code = OBDKeyPrefs.eOBDProtocol.PROTOCOL_ISO9141;
		else if(sz.indexOf("KWP") != -1)
		{
			if(sz.indexOf("fast") == -1 && sz.indexOf("FAST") == -1)
				m_nprotocol_code = OBDKeyPrefs.eOBDProtocol.PROTOCOL_KWP2000Slow;
			else
				m_nprotocol_code = OBDKeyPrefs.eOBDProtocol.PROTOCOL_KWP2000Fast;
		}
		else if(sz.indexOf("PWM") != -1)
			m_nprotocol_code = OBDKeyPrefs.eOBDProtocol.PROTOCOL_J1850PWM;
		else if(sz.indexOf("VPW") != -1)
			m_nprotocol_code = OBDKeyPrefs.eOBDProtocol.PROTOCOL_J1850VPWM;
		else if(sz.indexOf("CAN") != -1)
		{
			if(sz.indexOf("11") != -1)
			{
				if(sz.indexOf("250") != -1)
					m_nprotocol_code = OBDKeyPrefs.eOBDProtocol.PROTOCOL_CAN11_250;
				else
					m_nprotocol_code = OBDKeyPrefs.eOBDProtocol.PROTOCOL_CAN11_500;
			}
			else if(sz.contains("250"))
				m_nprotocol_code = OBDKeyPrefs.eOBDProtocol.PROTOCOL_CAN29_250;
			else
				m_nprotocol_code = OBDKeyPrefs.eOBDProtocol.PROTOCOL_CAN29_500;
		}
		else
			m_nprotocol_code = OBDKeyPrefs.eOBDProtocol.PROTOCOL_NO_PROTOCOL;
	}

	private void DecodeProtocol(String sz)
	{
		// Stores a numeric protocol code in m_AppData. CAN gives 6 for 11-bit at 500, 8 for other
		// 11-bit, 7 for 29-bit at 500 and 9 for other CAN. Otherwise VPW gives 2, PWM 1, "14230"
		// 5, other ISO 3, and anything else 0. VPW is tested before PWM here, the reverse of
		// SetDetectedProtocol.
		if(-1 != sz.indexOf("CAN"))
		{
			if(-1 != sz.indexOf("11"))
			{
				if(-1 != sz.indexOf("500"))
					m_AppData.nProtocol = 6;
				else
					m_AppData.nProtocol = 8;
			}
			else if(-1 != sz.indexOf("500"))
				m_AppData.nProtocol = 7;
			else
				m_AppData.nProtocol = 9;
		}
		else if(-1 != sz.indexOf("VPW"))
			m_AppData.nProtocol = 2;
		else if(-1 != sz.indexOf("PWM"))
			m_AppData.nProtocol = 1;
		else if(-1 != sz.indexOf("14230"))
			m_AppData.nProtocol = 5;
		else if(-1 != sz.indexOf("ISO"))
			m_AppData.nProtocol = 3;
		else
			m_AppData.nProtocol = 0;
	}

	private void SendObdElm(byte[] ucBuffer, int nLen, boolean bAddResponseCount)
	{
		// Encodes each byte as two upper-case hex digits. From fix level 2 up it appends '1'
		// unless told not to, then a carriage return. {0x01, 0x0C} goes out as "010C1\r" on
		// 1.30/1.40 hardware and as "010C\r" on others. In demo mode the bytes go to SimulateTx
		// instead.
		if(mPrefs.bDemoMode)
		{
			SimulateTx(ucBuffer, nLen);
			return;
		}
		StringBuilder sbSend = new StringBuilder();
		for(int n=0;n<nLen;n++)
			sbSend.append(ByteToStringPadded(ucBuffer[n]));
		if(m_nOBDKeyFwRevFix >= 2 && bAddResponseCount)
			sbSend.append('1');
		sbSend.append('\r');
		Log(OBDKeyPrefs.eLogging.ECU, "Tx:" + sbSend.toString());
		SendAsciiElm(sbSend.toString());
	}

	private void SendObdElm(byte[] ucBuffer, int nLen)
	{
		// All shorter forms end in SendObdElm, with the response-count digit enabled by default.
		SendObdElm(ucBuffer, nLen, true);
	}

	private void SendObd(byte[] ucBuffer, int nLen, boolean bAddResponseCount)
	{
		SendObdElm(ucBuffer, nLen, bAddResponseCount);
	}

	private void SendObd(byte[] ucBuffer, int nLen)
	{
		SendObd(ucBuffer, nLen, true);
	}

	private String IntToHexString(int nValue)
	{
		// Plain lower-case hex with no padding; a negative int gives eight digits.
		return Integer.toHexString(nValue);
	}

	private String ByteToStringPadded(byte nValue)
	{
		// Pads to exactly two upper-case digits. 0x0A gives "a" and then "0A"; (byte)0xF1
		// sign-extends to "fffffff1", and its last two digits give "F1".
		String sz = IntToHexString(nValue);
		if(sz.length() == 1)
			return "0" + sz.toUpperCase();
		return sz.substring(sz.length()-2).toUpperCase();
	}

	/* Centre of application */
	public static ArrayList<ecuDevice> m_MainEcus = null;

	// These are for CAN multiple ECU fix
	private String str0100ResponseNoHdr = "";
	/**
	 * Space-stripped 0100 replies. The one without headers, from MODE_ECU_0100, is used to spot
	 * multiple ECUs; the one with headers, from the multi-ECU step, is used to read their
	 * addresses.
	 */
	private String str0100ResponseWithHdr = "";

	/**
	 * Command text sent by MODE_MECUSendTgtAddr, for example "ATMT10".
	 */
	private String mStrECUTgtAddr = "";

	long ulECUFilterAddress[] = new long[8];
	long ulChosenECUAddress = -1; // Value we have chosen from the ulECUFilter list
	byte ucPidSupportEcu[] = new byte[8]; // Number of supported PIDs for each responding ECU
	/**
	 * The user's or automatic ECU choice, -1 for none; it is kept so that entering the 0100 step
	 * again reuses it.
	 */
	long m_ChosenEcuTgtAddr = -1;

	/**
	 * Limits the 7F stripping log to its first occurrence.
	 */
	private boolean bLog7FRemovalOnceDone = false;

	void Log(OBDKeyPrefs.eLogging logType, String sz)
    {
        // logType is ignored; everything goes through OutputToLog.
        OutputToLog("OBDKey", sz);
    }

	/* Stuff below here is just for testing purposes only, to simulate response */
	int nSimVal = 20;
	String strResponse = "";
	boolean bValIncreasing = true;
	boolean bEcuReset = false;
	
	private int nPidIndex = 0;
	private int nNoDataCount = 0;
	
	String mStrSimRecvd;

    private void SimulateTx(byte [] sendChars,int nMax)
    {
	    // Hex-encodes the request bytes as SendObdElm does, but without the response-count digit,
	    // and adds a carriage return.
	    strResponse = "";
	 	
	 	StringBuilder sbTemp = new StringBuilder();
 		for (int n=0;n<nMax;n++)
        	sbTemp.append(ByteToStringPadded(sendChars[n]));

        SimulateTx(sbTemp.append('\r').toString());
    }
    
    private void SimulateTx(String request)
    {
    	// Builds a canned reply for the request, with its trailing carriage return removed, and
    	// feeds it through the same path as a real reply: it sets m_StrRxAccum with a "\r>" prompt
    	// and posts 0 to mBasicHandler. m_CommsState is not touched, so it must already be
    	// CommsHandledResponse for the reply to be processed.
    	int nSecs = GetSecsSinceSimStarted();
    	int nMagh = nSecs / 256;
    	int nMagl = nSecs % 256;

	    int nMinsSinceStart = nSecs / 60;
	  	int nSimHi = nMinsSinceStart / 256;
    	int nSimLow = nMinsSinceStart % 256;
	    
    	// nSimVal rises by one per call until half of it exceeds 70 (nSimVal 142), then falls
    	// until half drops below 15 (nSimVal 29). From the starting value 20, the first reply byte
    	// is 21/2 = 10, "0A".
    	if(bValIncreasing)
	    {
	    	nSimVal++;
		   	if(nSimVal/2 > 70)
		   		bValIncreasing = false;
	    } else // Val decreasing
	    {
	    	nSimVal--;
		   	if(nSimVal/2 < 15)
		   		bValIncreasing = true;
	    }
	    	
	    String sz = ByteToStringPadded((byte)(nSimVal/2));
	    String strTx = request.substring(0, request.length()-1);
	    String strResponse = "";
       
	    // matches() takes a regular expression, but these patterns are plain hex, so it acts as an
	    // equality test. After the clear-codes request 04, the replies to 03, 07 and 0101 change
	    // to their cleared forms.
	    if(strTx.matches("03"))
	    {
	    	if(bEcuReset == false)
		    	strResponse = "43016011500000";
	    	else 
		    	strResponse = "4300";
	    	
	    }
   	    else if(strTx.matches("04"))
	    {
    		bEcuReset = true;
		     strResponse = "44";
	    }
   	    else if(strTx.matches("07"))
   	    {
	    	if(bEcuReset == false)
		    	strResponse = "47016201510000";
	    	else 
		    	strResponse = "4700";
	    }
   	    else if(strTx.matches("0100"))
	    {
   	    	strResponse = "4100BFFFF117";
	    }
   	    else if(strTx.matches("0101"))
	    {
	    	if(bEcuReset == false)
		     strResponse = "41018107FF00";
	    	else 
		     strResponse = "410184377733";
		     
	    }
   	    else if(strTx.matches("0120"))
	    {
	    	strResponse = "4120F11FF111";
	    }
   	    else if(strTx.matches("0140"))
	    {
	    	strResponse = "41407C900000";
	    }
   	    else if(strTx.matches("011C"))
	    {
	    	strResponse = "411C01";
	    }
   	    else if(strTx.matches("0113"))
	    {
	    	strResponse = "411311";
	    }
   	    else if(strTx.matches("0103"))
	    {
	    	strResponse = "4103" + sz + sz;
	    }
   	    else if(strTx.matches("0110"))
	    {
	    	// Half of nSimVal times ten, as two bytes: at 10 this is 100, "0064".
	    	int nValue = nSimVal/2*10;
	    	sz = ByteToStringPadded((byte)(nValue/256)) +
	    		ByteToStringPadded((byte)(nValue%256));

	    	strResponse = "4110" + sz;
	    }
	    else if(strTx.matches("011E"))
	    {
	    	strResponse = "411E01";
	   	}
	    else if(strTx.matches("011F"))
	    {
	    	// Seconds since the demo started, as two bytes: 300 s gives 1 and 44, "411F012C".
	    	strResponse = "411F" + ByteToStringPadded((byte)nMagh) + ByteToStringPadded((byte)nMagl);
	    }
	    else if(strTx.matches("0121"))
	    {
	    	strResponse = "41210048";
	   	}
	    else if(strTx.matches("0124") || strTx.matches("0125") || strTx.matches("0126") || strTx.matches("0127") ||
	    		strTx.matches("0128") || strTx.matches("0129") || strTx.matches("012A") || strTx.matches("012B") ||
	    		strTx.matches("0134") || strTx.matches("0135") || strTx.matches("0136") || strTx.matches("0137") ||
	    		strTx.matches("0138") || strTx.matches("0139") || strTx.matches("013A") || strTx.matches("013B") )
	    {
	    	// Echoes the PID and repeats "80" plus the current value twice.
	    	strResponse = "41" + strTx.substring(2,4) + "80" + sz + "80" + sz;
	    }
	    
	   	else if(strTx.matches("012F"))
	    {
	    	strResponse = "412F78";
	    }
	    else if(strTx.matches("0130"))
	    {
		 	strResponse = "413005";
	    }
	    else if(strTx.matches("0131"))
	    { // distance since codes cleared
	    	strResponse = "413132";
	    }
	    else if(strTx.matches("0142"))
	    {
	    	strResponse = "41423520";
	    }
	    else if(strTx.matches("014D"))
	    {
	    	strResponse = "411D" + ByteToStringPadded((byte)nSimHi) + ByteToStringPadded((byte)nSimLow);
	    }	    
	    else if(strTx.matches("014E"))
	    {
	    	strResponse = "411E" + ByteToStringPadded((byte)nSimHi) + ByteToStringPadded((byte)nSimLow);
	    }

	    // Any request without a canned reply gets "41", its PID and the current value twice; at
	    // the start, 010C gives "410C0A0A".
	    if(strResponse=="")
	    	strResponse = "41" + request.substring(2,4) + sz + sz;

	    mStrSimRecvd = strResponse + "\r>";
	    m_StrRxAccum = mStrSimRecvd;

		mBasicHandler.sendEmptyMessage(0);// Used to trigger next OBD comms exchange
		
		return;
    }
    
	// This function merely sends a query, the assumption is that it is OK to
	// provide a query at random intervals
	private void SendSensorQuery() 
	{
        // Asks the view's thread for the active PID after the last one. -1 means none is active,
        // so polling stops in CommsNoSensorsRunning until a fling or a sensor resume restarts it.
        // Nothing is sent while the view thread is missing.
        byte[] ucBuffer = new byte[2];
        if( mMainAppView.getThread() != null) {
            nPidIndex = mMainAppView.getThread().GetNextPidValView(nPidIndex);
            if (nPidIndex == -1) {
                m_CommsState = eCommsState.CommsNoSensorsRunning;
                return;
            }
            ucBuffer[0] = 0x01;
            ucBuffer[1] = (byte) nPidIndex;
			SendObd(ucBuffer, 2);
        }
	}

    private void SendMILQuery() 
    {
        // Service 01 PID 01; ReadObd ignores the reply.
        byte[] ucBuffer = new byte[2];
        ucBuffer[0] = 0x01;
        ucBuffer[1] = 0x01;
		SendObd(ucBuffer, 2);
	}

    private void SendVINQuery()
    {
        // Service 09 PID 02, sent once in the diagnostics sequence.
        byte[] ucBuffer = new byte[2];
        ucBuffer[0] = 0x09;
        ucBuffer[1] = 0x02;
        SendObd(ucBuffer, 2);
	}

    private void SendComplianceQuery()
    {
        byte[] ucBuffer = new byte[2];
        ucBuffer[0] = 0x01;
        ucBuffer[1] = 0x1C;
        SendObd(ucBuffer, 2);
    }

    private void SendActiveCodeQuery()
    {
        // Single-byte service requests carry no PID; from fix level 2 up, the '1' response-count
        // digit is still appended.
        byte[] ucBuffer = new byte[1];
        ucBuffer[0] = 0x03;
        SendObd(ucBuffer,1);
    }

    private void SendPendingCodeQuery()
    {
        byte[] ucBuffer = new byte[1];
        ucBuffer[0] = 0x07;
        SendObd(ucBuffer,1);
    }

    private void SendClearCodesCommand()
    {
        // Service 04; a 44 reply makes ReadObd show the reset toast.
        byte[] ucBuffer = new byte[1];
        ucBuffer[0] = 0x04;
        SendObd(ucBuffer, 1);
    }
	
	/**
	 * Index of the 32-PID block being queried; 127 marks that the last bitmap has been read.
	 */
	private byte nPidQueryIndex = 0;
	private void SendPidQuery()
	{
		final byte[] ucPidRequest = new byte[2];
	    Log(OBDKeyPrefs.eLogging.ECU, "Send Pid query");

	 	ucPidRequest[0]=0x01;
	    // The block index times 32 gives the PID: indexes 0, 1, 2, 3 and 4 become 00, 20, 40, 60
	    // and 80.
	    ucPidRequest[1] = (byte)(nPidQueryIndex*32);
	    
	    if(mPrefs.bDemoMode==true)
	    	SimulateTx(ucPidRequest,2);
	    else
			SendObd(ucPidRequest, 2);
	    return;
	}
    
    /**
     * Timeout arguments for ATST, indexed by mPrefs.Timeout from 0 to 7. Index 0 sends "ATST32\r",
     * and each higher index sends a smaller value.
     */
    private final String[] strTimeoutVal = {"32","2B","25","1F","19","13","0D", "06"};
	private void SendSetTimeout()
	{
		String strSend = "ATST" + strTimeoutVal[mPrefs.Timeout] + "\r";
		SendAsciiElm(strSend);
	}

	private void SwitchMode(OBDKeyPrefs.eMode newMode)
	{
		// Stores the new mode and sends that mode's single command; the reply returns through
		// ProcessResponse and ObdReplyComplete, which choose the next mode. Every send goes
		// through SendAsciiElm or SendObd, so it happens only while the previous reply is being
		// handled.
		mMode = newMode;

		switch(mMode)
		{
			case MODE_INIT:
				InitialisePidArray(mSupportedPids,0);
				m_iEcuTgtAddr = -1;
				// Demo mode skips every adapter command and recurses straight into reading the PID
				// bitmaps.
				if(mPrefs.bDemoMode==true)
                {
    			  	ECUAccessState = OBDKeyPrefs.eECUAccessState.eBusInitOK;
					SwitchMode( OBDKeyPrefs.eMode.MODE_READ_PIDS);

               		return;
                } else {
				    ECUAccessState = OBDKeyPrefs.eECUAccessState.eNoInterfaceFound;
	 				SendAsciiElm(OBDKey_ATZ);
   					ShowUserStatus("Locating hardware interface..");
               }
				break;

			// KWP2000 initialisation sequence
			case MODE_SET_KWP2000INIT0:		// see ATSP5
			 	// The KWP2000 retry sequence, with each step advanced by ObdReplyComplete: ATSP5,
			 	// ATMR00, ATSHC033F1, ATK0, then 0100 again.
			 	SendAsciiElm("ATSP5\r");
				break;
			case MODE_SET_KWP2000INIT1:		// see ATMR00
			 	SendAsciiElm("ATMR00\r");
				break;
			case MODE_SET_KWP2000INIT2:		// see ATSHC033F1
				SendAsciiElm("ATSHC033F1\r");
				break;
			case MODE_SET_KWP2000INIT3:		// see ATK0
			 	SendAsciiElm("ATK0\r");
				break;

			case MODE_ECHO_OFF:					// MUST happen in reply to MODE_INIT
			 	SendAsciiElm("ATE0\r");
				break;
			case MODE_ACCEPT_ALL_TX:			// Accept All Tx ie:- do not filter;
			 	SendAsciiElm("ATMT00\r");
				break;
			case MODE_PROTOCOL_ALL:				// Go for auto-protocol; 
			 	SendAsciiElm("ATSP0\r");
				break;
			case MODE_LINEFEED_OFF:				// Set linefeed off; 
			 	SendAsciiElm("ATL0\r");
				break;
			case MODE_SET_TIMEOUT:
				SendSetTimeout();
				break;
			case MODE_SET_PROTOCOL_0:
			 	SendAsciiElm("ATSP0\r");
				break;
			case MODE_ECU_0100:
				// The stored no-header reply is cleared so multi-ECU detection sees only this
				// session's answer.
				ECUAccessState = OBDKeyPrefs.eECUAccessState.eBusNotAccessed;
				ShowUserStatus("Waiting for vehicle ECU...");
				str0100ResponseNoHdr = "";
			 	SendAsciiElm("0100\r");
				break;
			case MODE_SET_PWMADDRFILTER:
				ShowUserStatus("Setting address filter...");
			 	SendAsciiElm("ATMR6B\r");
            	break;
			case MODE_GET_PROTOCOL:				// ATDP test
			    // Clears the CAN and Ford PWM flags so ReadElmAscii sets them afresh from the ATDP
			    // text.
			    m_bCanInUse = false;
	    	    m_bFord_PWMInUse = false;
				Log(OBDKeyPrefs.eLogging.All, "Sending  ATDP");
				SendAsciiElm("ATDP\r");
				break;
			case MODE_FIX_MULTI_ECU:
				// Sends one command per multi-ECU step; ObdReplyComplete advances mMultiEcuMode
				// and calls back here until it reaches MODE_MECU_NULL.
				switch ( mMultiEcuMode ) {
					case MODE_MECUSendATH1:
						Log(OBDKeyPrefs.eLogging.All, "Sending  Headers on");
						SendAsciiElm("ATH1\r");
						break;
					case MODE_MECUSend0100:
						Log(OBDKeyPrefs.eLogging.All, "Sending  0100");
						SendAsciiElm("0100\r");
						break;
					case MODE_MECUSetCanMask:
						SendAsciiElm("ATCM" + GetCanMask() + "\r");
						break;
					case MODE_MECUSetCanFilter:
						SendAsciiElm("ATCF" + GetCanFilter() + "\r");
						break;
					case MODE_MECUSendTgtAddr:
						Log(OBDKeyPrefs.eLogging.All, "Sending  " + mStrECUTgtAddr);
						SendAsciiElm( mStrECUTgtAddr + "\r" );
						break;
					case MODE_MCAN_1PT1_SetAtma:
						SendAsciiElm( "ATMA\r" );
						break;
					case MODE_MCAN_1PT1_CancelAtma:
						SendAsciiElm( "A" + "\r" );
						break;
					case MODE_MECUSendATH0:
						Log(OBDKeyPrefs.eLogging.All, "Sending headers off");
						SendAsciiElm("ATH0\r");
						break;
					default:
						break;
				}
				break;
			case MODE_READ_PIDS:
				// Restarts at block 0; ReadObd sends each following block query itself.
				nPidQueryIndex = 0;
				SendPidQuery();
				break;
			case MODE_GETFVDATA_0902:			// VIN
				SendVINQuery();
				break;

			case MODE_GETFVDATA_011C:			// Compliant
				SendComplianceQuery();
				break;
			case MODE_GETFVDATA_03:				// Active Codes
				SendActiveCodeQuery();
				break;

			case MODE_GETFVDATA_07:				// Pending Codes
				SendPendingCodeQuery();
				break;

			case MODE_READ_EXTRA_PIDS:
				// Ends setup by switching to the sensor screen, or by sending the diagnostics
				// trace instead when it was requested. Nothing is sent here. When this is reached
				// from ReadObd, mMode becomes MODE_READ_SENSORS, and the ObdReplyComplete call
				// that follows in ProcessResponse sends the first sensor query.
				m_appState = OBDKeyPrefs.eAppMode.AppSensors;
				playSoundConnectOK();
       			progressDlg.dismiss();
				if(bSendDiagnosticsAfterConnectAttempt)
				{
					bSendDiagnosticsAfterConnectAttempt = false;
					SendDiagnosticLog();
				} else
				{
					DisplayMetrics metrics = getResources().getDisplayMetrics();
					// The baseline 160 dpi times the density scale gives dots per inch; density 2.0 gives 320.
					int dpi = (int)(DisplayMetrics.DENSITY_DEFAULT * metrics.density);

					mMainAppView.getThread().InitSensorView( mPrefs, mSupportedPids, mExtraSupportedPids, dpi );
					NotifyUIOfAppStateChange();
				    try{wait(1000);}catch(Exception e){} 
                    mMode = OBDKeyPrefs.eMode.MODE_READ_SENSORS;
				} 
				break;

			default:
				break;
		}
	}

	private String RemoveSpaces(String szStripSpacesFrom)
	{
		// Removes the spaces one at a time, so "41 00 BE 3F" becomes "4100BE3F".
		String szStripped = szStripSpacesFrom;
		// Remove spaces
		int nSpaceLocationCount = 0; // Start pointer to beginning
		while(nSpaceLocationCount != -1) // Do to end
		{
			nSpaceLocationCount = szStripped.indexOf(' ');
			if(nSpaceLocationCount == -1)
				break; // Do not perform, none left
			// Concatenate the old string with the trimmed
			szStripped = szStripped.substring(0,nSpaceLocationCount).concat(szStripped.substring(nSpaceLocationCount+1, szStripped.length()));
		}
		return szStripped;
	}

	private void ReadElmAscii(String sz)
	{
		// Interprets text replies during setup according to mMode. It only records results in
		// ECUAccessState, the protocol fields and the hardware version; ObdReplyComplete acts on
		// them afterwards.
		Log(OBDKeyPrefs.eLogging.ECU, "ReadElmAscii: "+sz);
		if (mMode == OBDKeyPrefs.eMode.MODE_ECU_0100) {
			//Remove spaces
			String szStripped = RemoveSpaces( sz );
			// A data reply or OK counts as the bus answering: the reply is kept for multiple-ECU
			// detection and the timeout clock restarts. ERROR always counts as a failure, while
			// NODATA and UNABLE count only outside Subaru mode. Anything else leaves the state as
			// SwitchMode set it.
			if (-1 != szStripped.indexOf("4100") || -1 != szStripped.indexOf("OK")) {
				str0100ResponseNoHdr = szStripped;
				Log(OBDKeyPrefs.eLogging.All, "Access: BusInitOK");

				ECUAccessState = OBDKeyPrefs.eECUAccessState.eBusInitInProgress;
				GetTicksNow();
				m_nMaxWaitForInit = m_nWaitForInitNormal;
				return;
			} else if (-1 != szStripped.indexOf("ERROR") || (!mPrefs.bSubaruMode && -1 != szStripped.indexOf("NODATA")) ||
					(!mPrefs.bSubaruMode && -1 != szStripped.indexOf("UNABLE"))) {
				Log(OBDKeyPrefs.eLogging.All, "Access: BusInitError");

				ECUAccessState = OBDKeyPrefs.eECUAccessState.eBusInitError;
				m_nMaxWaitForInit = m_nWaitForInitNormal;
				return;
			}
		} else if (mMode == OBDKeyPrefs.eMode.MODE_FIX_MULTI_ECU) {
			// Only the 0100 reply with headers is kept; the other multi-ECU steps ignore their
			// reply text.
			if (mMultiEcuMode == OBDKeyPrefs.eFixMultiEcuMode.MODE_MECUSend0100) {
				str0100ResponseWithHdr = sz; // Store result of 0100 command
				// Remove spaces
				str0100ResponseWithHdr = RemoveSpaces( str0100ResponseWithHdr );
			}
			return;
		} else if (mMode == OBDKeyPrefs.eMode.MODE_GET_PROTOCOL) {
			SetDetectedProtocol( sz );

            DecodeProtocol( sz );

	    	// Apart from the status text, the only effect here is the flags: a Ford PWM
	    	// description sets the one that routes setup through the ATMR6B filter.
	    	if(-1 != sz.indexOf("CAN"))
			{
				ShowUserStatus("Found CAN protocol");
				m_bCanInUse = true;
			} else if (-1 != sz.indexOf("SAE")) {
				if ( -1 != sz.indexOf("PWM") && -1 == sz.indexOf("VPWM") ) {
					m_bFord_PWMInUse = true;
				} else {
					ShowUserStatus("Found SAE protocol");
				}
			} else if(-1 != sz.indexOf("9141")) {
				ShowUserStatus("Found ISO protocol");
			} else if(-1 != sz.toUpperCase().indexOf("KWP")) {
				ShowUserStatus("Found KWP protocol");
			} else {
				return;
			 }
       	} else if(mMode == OBDKeyPrefs.eMode.MODE_INIT) {
		    // A reply containing "DKey" is an OBDKey banner. With the demo banner "Awesome OBDKey
		    // 1.40\r ...", the product name starts two characters before "DKey", the version
		    // follows its first space, "1.40" is cut at the carriage return, and the major and
		    // minor parts parse as hex to 1 and 0x40 = 64. Unparsable text falls back to 1 and 16.
		    // Without a banner, the session ends on the welcome screen.
		    int nConfigIndex = sz.indexOf("DKey");
		    	if(-1 != nConfigIndex) {
		    		m_nMaxWaitForInit = m_nWaitForOBDKeyInit;
	    		String strMyVersion = sz.substring(nConfigIndex-2, nConfigIndex+4);
		    	int nVersionIndex = -1;
		    	String strProdName = sz.substring(nConfigIndex-2, sz.length());

                nVersionIndex = strProdName.indexOf(' ');
                if(nVersionIndex == -1) // If searching for space fails, search for the first digit
                        for(int i=0;i<strProdName.length();i++)
                        {
                                int n = strProdName.charAt(i);
                                if(n>='0' && n<='9')
                                {
                                        nVersionIndex = i - 1;
                                        break;
                                }
                        }

                strMyVersion = strProdName.substring(nVersionIndex+1, strProdName.length());
                int version_dot_ix = strMyVersion.indexOf('.');
                String strVersionOnly = strMyVersion.substring(0, strMyVersion.indexOf('\r'));
                try
                {
                        m_AppData.nIFVerMajor = Byte.parseByte(strVersionOnly.substring(0, version_dot_ix),16);
                        m_AppData.nIFVerMinor = Byte.parseByte(strVersionOnly.substring(version_dot_ix+1, strVersionOnly.length()),16);
                } catch(Exception numE) {
                        m_AppData.nIFVerMajor = 1;
                        m_AppData.nIFVerMinor = 16;
                }
                // The fix level and hardware version come from the version text. "1.10h" is tested
                // before "1.10" because the latter also matches it. Other versions keep level 0
                // and unknown hardware.
                if(-1 != sz.indexOf("1.10h")) {
					m_nOBDKeyFwRevFix = 1;
					m_e_HardwareIF = OBDKeyPrefs.eHardwareVersion.e_HwVer1pt1h;
				} else if(-1 != sz.indexOf("1.10")) {
					m_e_HardwareIF = OBDKeyPrefs.eHardwareVersion.e_HwVer1pt1;
				} else if(-1 != sz.indexOf("1.40")) {
					m_nOBDKeyFwRevFix = 3;
					m_e_HardwareIF = OBDKeyPrefs.eHardwareVersion.e_HwVer1pt4;
				} else if(-1 != sz.indexOf("1.30")) {
					m_nOBDKeyFwRevFix = 2;
					m_e_HardwareIF = OBDKeyPrefs.eHardwareVersion.e_HwVer1pt3;
				}
				// Subaru mode needs fix level 2 or higher, so it is switched off on older
				// hardware.
				if (m_nOBDKeyFwRevFix < 2 && mPrefs.bSubaruMode == true) {
					mPrefs.bSubaruMode = false;
				}
				// eBusNotAccessed is the state ObdReplyComplete's MODE_INIT case needs in order to
				// continue with ATE0.
				ECUAccessState = OBDKeyPrefs.eECUAccessState.eBusNotAccessed;
			} else {
				m_appState = OBDKeyPrefs.eAppMode.AppWelcome;
				playSoundConnectFail();
				if (bSendDiagnosticsAfterConnectAttempt) {
					SendDiagnosticLog();
					bSendDiagnosticsAfterConnectAttempt = false;
				}
				progressDlg.dismiss();
				NotifyUIOfAppStateChange();
		    }
	    }
    }

/**
 * Count the bits to indicate sensor support
 * @param val Long that will have active bits
 * @return Number of bits set
 */
private int CountPidsSet(long val)
{
  	// Checks bits 0 to 31 only; higher bits of the long are ignored, so 0x100000001 counts 1.
  	long mask = 1;
  	int nCount = 0;
	for(int i=0;i<32;i++)
	{
		if(0 != (val & mask) )
			nCount++;
		mask <<= 1;
	}
	return nCount;
}

private void ProcessRawObdSensorData(int nElemBuffer[], int ActualLen)
{
	// Passes parsed sensor replies to the view thread; they are dropped while the thread is
	// missing.
	if(mMainAppView.getThread() != null)
    	mMainAppView.getThread().UpdateObdSensorDataView(nElemBuffer,ActualLen);
	}


    private void ReadObd(char [] charBuffer,int nMax )
	{
	    // Converts the space-free hex reply into byte values, skipping line breaks and stopping at
	    // the prompt or a zero, then acts on service 41 replies. PID 01 is ignored, supported-PID
	    // bitmaps drive PID discovery, and every other PID goes to the view. A non-hex pair ends
	    // processing with no effect. nCount is half the text length, not the number of pairs
	    // parsed.
	    int nCount = nMax/2;
	    char [] buffer = new char[2];
	    int [] elemBuffer = new int[nCount];
	    int nParsed = 0;
    
	    // Convert the hex character pairs to values, stopping at the prompt
	    for(int n=0;n < nMax;n++)
	    {
			if(charBuffer[n] == '\r' || charBuffer[n] == '\n')
				continue;
			if(charBuffer[n] == '>' || charBuffer[n] == '\0')
				break;
    		buffer[0] = charBuffer[n];
    		buffer[1] = charBuffer[++n];
		    String szBuffer = new String(buffer);
    		try{
				elemBuffer[nParsed++] = Integer.parseInt(szBuffer,16);
			} catch(Exception e)
			{
			    return; // Exit on any error
			}
	    }
	    
	    // Empty text leaves nothing to act on.
	    if(nCount == 0)
	    	return;

	    switch(elemBuffer[0])
	    {
	    	case 0x41:
			    if(nCount < 3)
    				return;
	
			    switch(elemBuffer[1])
			    {
			    	// Ignored, just wait for the next response
      				case 0x01:
	    				return;

	    			case 0x00:
	    				ShowUserStatus("OBDKey is communicating with ECU");
	    				// A 0100 reply needs all four bitmap bytes, six values in total, before it
	    				// is stored.
	    				if (nCount<6)
	    					return;
	    				break;
	    			// Supported PID bitmaps
	    			case 0x20:
	    			case 0x40:
	    			case 0x60:
	    			case 0x80:
	    				break;
					default:
					    ProcessRawObdSensorData(elemBuffer,nCount);
					    return;
				}
	    		// Traced with the demo replies: 4100BFFFF117 stores 0xBFFFF117 in block 0, and its
	    		// bit 0 is set, so 0120 is sent. 4120F11FF111 also ends in 1, so 0140 follows.
	    		// 41407C900000 ends in 0, so nPidQueryIndex becomes 127 and setup moves on.
	    		mSupportedPids[nPidQueryIndex] = BytesToUInt32(elemBuffer,2);

	    		if(nPidQueryIndex==0 && mSupportedPids[0]==0x80000000L)
	    		{
	    			mSupportedPids[0] = -1080034928;
	    		}

	    		// Bit 0 of each bitmap announces the next block. When it is clear, discovery ends;
	    		// with diagnostics on, ObdReplyComplete's MODE_READ_PIDS case runs the diagnostic
	    		// queries instead.
	    		if((mSupportedPids[nPidQueryIndex] & 0x1) != 0x1)
	    		{
	    			nPidQueryIndex = 127;
					if( bSendDiagnosticsAfterConnectAttempt==false )
						SwitchMode( OBDKeyPrefs.eMode .MODE_READ_EXTRA_PIDS);
	    		} else {
	    			nPidQueryIndex++;
	    			SendPidQuery();
	    		}
	    	break;
	    	// The positive reply to the service 04 clear-codes request.
	    	case 0x44:
	    		Toast.makeText(this, "The ECU has been reset successfully. The fault code tables will be re-scanned.", Toast.LENGTH_LONG).show();
	    		break;
		}
	}

	private void TimerExpired()
	{
		// Ends the attempt: dismisses the progress dialog with the fail sound, refreshes the
		// view's mode, and closes comms so no further request is sent.
		if(progressDlg!=null)
        {
    		playSoundConnectFail();
   			progressDlg.dismiss();
        }
		NotifyUIOfAppStateChange();
	    	
		m_CommsState = eCommsState.CommsClosed; // Give up for now
	}

	private void ProcessResponse(String response)
    {
        // The single entry point for a complete reply. The reply may be filtered for the chosen
        // ECU, is added to the trace and parsed according to mMode, and ObdReplyComplete always
        // runs afterwards to pick the next step.
        OutputToLog("OBDKey", "Recv: " + response);
        Format1pt3CanFramesAsOriginalOBDKey( response );
        if( m_iEcuTgtAddr != -1 )         // -1 means not set yet
        	response = RemoveUnwantedEcuResponses( response );
		AddToDiagnostics( response );
        switch (mMode) {
            case MODE_INIT: // All these get processed on the RX string
            case MODE_ECHO_OFF:
            case MODE_ACCEPT_ALL_TX:
            case MODE_PROTOCOL_ALL:
            case MODE_LINEFEED_OFF:
            case MODE_SET_TIMEOUT:
            case MODE_SET_PROTOCOL_0:
            case MODE_ECU_0100:
            case MODE_GETFVDATA_0902:			// VIN
            case MODE_GETFVDATA_011C:			// Compliant
            case MODE_GETFVDATA_03:				// Active Codes
            case MODE_GETFVDATA_07:				// Pending Codes
            case MODE_CAN_SET_MULTIECUONCAN_1P1FIX:
            case MODE_SET_KWP2000INIT0:
            case MODE_SET_KWP2000INIT1:
            case MODE_SET_KWP2000INIT2:
            case MODE_SET_KWP2000INIT3:
            case MODE_SET_PWMADDRFILTER:
            case MODE_GET_PROTOCOL:
            case MODE_FIX_MULTI_ECU:
            case MODE_SET_KWP2000INIT4:
            case MODE_SET_KWPKAMOFF:
            case MODE_SUBARU_INIT:
                ReadElmAscii(response);
                break;
            // Sensor replies are logged, then fall through to the shared data parsing below.
            case MODE_READ_SENSORS:
                OutputToLog("OBDKey", "PID resp " + response);
            case MODE_READ_PIDS:
            case MODE_READ_MIL:
            case MODE_CLEAR_CODES:
                // On CAN, the first multiframe marker is removed before the spaces. A reply
                // containing NODATA or '?' is not parsed and counts toward the lost-ECU limit; any
                // data reply resets the count.
                String szStripped = RemoveSpaces( m_bCanInUse ? CheckStringForCanMultiframe( response ) : response );
                if (szStripped.indexOf("NODATA") == -1 && szStripped.indexOf( '?' ) == -1) {
	                nNoDataCount = 0;       // Reset error count if we get instead a data response
                    ReadObd( szStripped.toCharArray(), szStripped.length() );
                }
                else
	                nNoDataCount++;
                break;
            default:
                break;
        }
        ObdReplyComplete();
    }

	private void ObdReplyComplete()
	{
        // The setup state machine: for each mode whose reply has been handled, it chooses the next
        // mode and sends its command through SwitchMode. The normal path is ATZ, ATE0, ATSP0,
        // ATMT00, ATL0, 0100, ATDP, optional multi-ECU or PWM filter steps, the PID bitmaps, and
        // then sensor polling, where each reply triggers the next query.
        Log(OBDKeyPrefs.eLogging.All,"ORC called");

			switch(mMode)
			{
				case MODE_INIT:
					if (mPrefs.bDemoMode) {
						ECUAccessState = OBDKeyPrefs.eECUAccessState.eBusInitOK;
						SwitchMode(OBDKeyPrefs.eMode.MODE_READ_PIDS);
						return;
					}
					// Subaru mode leaves the OBD setup here; below fix level 2 it was already
					// switched off when the banner was read.
					if (m_nOBDKeyFwRevFix >= 2 && mPrefs.bSubaruMode == true) {
						Log(OBDKeyPrefs.eLogging.All, "Subaru requested");
						ShowUserStatus("Switching to Subaru SSM");
						SwitchMode(OBDKeyPrefs.eMode.MODE_SUBARU_INIT);
						return;
					}
					if(ECUAccessState == OBDKeyPrefs.eECUAccessState.eBusNotAccessed)
					{
                       	Log(OBDKeyPrefs.eLogging.All, "Got resp");
					 	SwitchMode(OBDKeyPrefs.eMode.MODE_ECHO_OFF);
					} else if(ECUAccessState == OBDKeyPrefs.eECUAccessState.eNoInterfaceFound) {
						ShowUserStatus("No access to OBDKey");
				    	m_appState = OBDKeyPrefs.eAppMode.AppWelcome;
				    	if(progressDlg != null)
		        		{
		        			playSoundConnectFail();
		        			progressDlg.dismiss();
		        		}
				    	NotifyUIOfAppStateChange();
				    	m_CommsState = eCommsState.CommsClosed; // Give up for now
					    AdaptersDlg();
						return;
                    } else {
                        Log(OBDKeyPrefs.eLogging.All, "Hardware state error");
						ShowUserStatus("Unknown hw state");
                        SwitchMode(OBDKeyPrefs.eMode.MODE_INIT);
                    }
					break;

				case MODE_SET_KWP2000INIT0:				// KWP stuff now
					Log(OBDKeyPrefs.eLogging.All,"SM:Got MODE_SET_KWP2000INIT0 resp");
					SwitchMode(OBDKeyPrefs.eMode.MODE_SET_KWP2000INIT1);
					break;
				case MODE_SET_KWP2000INIT1:
					Log(OBDKeyPrefs.eLogging.All,"SM:Got MODE_SET_KWP2000INIT1 resp");

					SwitchMode(OBDKeyPrefs.eMode.MODE_SET_KWP2000INIT2);
					break;
				case MODE_SET_KWP2000INIT2:
					Log(OBDKeyPrefs.eLogging.All,"SM:Got MODE_SET_KWP2000INIT2 resp");

					SwitchMode(OBDKeyPrefs.eMode.MODE_SET_KWP2000INIT3);
					break;
				case MODE_SET_KWP2000INIT3:
					Log(OBDKeyPrefs.eLogging.All,"SM:Got MODE_SET_KWP2000INIT3 resp");

					// After ATK0 the longer 25 s limit applies, and the access state is set to
					// in-progress whatever the adapter replied.
					m_nMaxWaitForInit = m_nWaitForOBDKeyInit;
					ECUAccessState = OBDKeyPrefs.eECUAccessState.eBusInitInProgress; // Irrespective of whether we successfully init or not
					SwitchMode(OBDKeyPrefs.eMode.MODE_ECU_0100);
					break;

				case MODE_ECHO_OFF:					// MUST happen in reply to MODE_INIT
					Log(OBDKeyPrefs.eLogging.All,"SM:Got ECHO resp");
					SwitchMode(OBDKeyPrefs.eMode.MODE_SET_PROTOCOL_0);
					break;
				case MODE_ACCEPT_ALL_TX:			// Accept All Tx ie:- do not filter;
					Log(OBDKeyPrefs.eLogging.All,"SM:Got ATMT00 resp");
					SwitchMode(OBDKeyPrefs.eMode.MODE_LINEFEED_OFF);
					break;
				case MODE_PROTOCOL_ALL:
					m_nMaxWaitForInit = m_nWaitForOBDKeyInit;
					ECUAccessState = OBDKeyPrefs.eECUAccessState.eBusInitInProgress; // Irrespective of whether we successfully init or not
					SwitchMode(OBDKeyPrefs.eMode.MODE_ECU_0100);
					break;
				case MODE_LINEFEED_OFF:				// Set linefeed off;
					SwitchMode(OBDKeyPrefs.eMode.MODE_ECU_0100);
					break;
				case MODE_SET_TIMEOUT:
					Log(OBDKeyPrefs.eLogging.All,"SM:Got Timeout resp");

			 		ECUAccessState = OBDKeyPrefs.eECUAccessState.eBusNotAccessed;
					SwitchMode(OBDKeyPrefs.eMode.MODE_ECU_0100);
					break;
				case MODE_SET_PROTOCOL_0:
					Log(OBDKeyPrefs.eLogging.All,"SM:Got ATSP0 resp");
					SwitchMode(OBDKeyPrefs.eMode.MODE_ACCEPT_ALL_TX);
					break;

				case MODE_ECU_0100:					// Need this for all
					// The 0100 reply decides what follows. A successful one moves on to ATDP. A
					// bus-init error gets one retry of each kind: fix level 1 runs the KWP2000
					// init sequence, while level 2 and up repeat the automatic protocol search
					// with ATSP0. A later failure, or any unexpected state, ends the attempt on
					// the welcome screen, sending the trace first if diagnostics were on.
					GetTicksNow();
					m_nMaxWaitForInit = m_nWaitForInitNormal;

					boolean bBusError = false;

					if(ECUAccessState == OBDKeyPrefs.eECUAccessState.eBusInitInProgress)     //Means init received
					{
				 		SwitchMode(OBDKeyPrefs.eMode.MODE_GET_PROTOCOL);
						break;
					} else if(ECUAccessState == OBDKeyPrefs.eECUAccessState.eBusInit0100RespError) {
						m_nMaxWaitForInit = m_nWaitForInitNormal;
						Log(OBDKeyPrefs.eLogging.All,"ECU Response error");
						ShowUserStatus("Retrying vehicle ECU responses...");
					} else if(ECUAccessState == OBDKeyPrefs.eECUAccessState.eBusInitError) {
						Log(OBDKeyPrefs.eLogging.All,"ECU BUS INIT error");
						ShowUserStatus("Waiting for vehicle ECU to respond...");
						if(m_nOBDKeyFwRevFix == 1 && bTriedOBDKeyFwRevFix1 == false)
						{
							bTriedOBDKeyFwRevFix1 = true;
							SwitchMode(OBDKeyPrefs.eMode.MODE_SET_KWP2000INIT0);
							break;
						} else if(m_nOBDKeyFwRevFix >= 2 && bTriedOBDKeyATSP0Fix == false)
						{
							bTriedOBDKeyATSP0Fix = true;
							SwitchMode(OBDKeyPrefs.eMode.MODE_PROTOCOL_ALL);
							break;
						} else {
							ECUAccessState = OBDKeyPrefs.eECUAccessState.eBusInit0100RespError;
							bBusError = true;//Treat as an error that cannot be recovered from
						}
					} else
						bBusError = true;

					if(bBusError) {

						Log(OBDKeyPrefs.eLogging.All,"ECU response unknown");
						ShowUserStatus("Failed access to ECU");
				    	m_appState = OBDKeyPrefs.eAppMode.AppWelcome;
						if(progressDlg != null)
		        		{
		        			playSoundConnectFail();
		        			if(bSendDiagnosticsAfterConnectAttempt)
		        			{
		        				SendDiagnosticLog();
		        				bSendDiagnosticsAfterConnectAttempt = false;
		        			}
		        			progressDlg.dismiss();
		        		}
		        		NotifyUIOfAppStateChange();
				    	m_CommsState = eCommsState.CommsClosed; // Give up for now
					}
					break;
				case MODE_SET_PWMADDRFILTER:
				 	ECUAccessState = OBDKeyPrefs.eECUAccessState.eBusInitOK;
					SwitchMode(OBDKeyPrefs.eMode.MODE_READ_PIDS);
					break;

				case MODE_GET_PROTOCOL:
					// For 1.1 hardware on CAN, only allow the ECU to be chosen
					if ( (m_nprotocol_code == OBDKeyPrefs.eOBDProtocol.PROTOCOL_CAN11_250 ||
							m_nprotocol_code == OBDKeyPrefs.eOBDProtocol.PROTOCOL_CAN11_500 ||
							m_nprotocol_code == OBDKeyPrefs.eOBDProtocol.PROTOCOL_CAN29_250 ||
							m_nprotocol_code == OBDKeyPrefs.eOBDProtocol.PROTOCOL_CAN29_500) &&
							m_e_HardwareIF == OBDKeyPrefs.eHardwareVersion.e_HwVer1pt1 &&
							str0100ResponseNoHdr.indexOf( "NODATA" ) != -1 && str0100ResponseNoHdr.indexOf( "OK" ) != -1) {
						mMultiEcuMode = OBDKeyPrefs.eFixMultiEcuMode.MODE_MECUSendATH1;
						m_iEcuTgtAddr = -1;
						m_ChosenEcuTgtAddr = -1;
						SwitchMode( OBDKeyPrefs.eMode.MODE_FIX_MULTI_ECU );
					break;
					}

					if(m_bFord_PWMInUse)
					{
				       SwitchMode(OBDKeyPrefs.eMode.MODE_SET_PWMADDRFILTER);
					   break;
					}
			    if (MultipleECUsRespondedTo0100() == true ) {
					mMultiEcuMode = OBDKeyPrefs.eFixMultiEcuMode.MODE_MECUSendATH1;
					m_iEcuTgtAddr = -1;
					m_ChosenEcuTgtAddr = -1;
					SwitchMode(OBDKeyPrefs.eMode.MODE_FIX_MULTI_ECU);
			        return;
				}
					ECUAccessState = OBDKeyPrefs.eECUAccessState.eBusInitOK;
					SwitchMode(OBDKeyPrefs.eMode.MODE_READ_PIDS);
					break;

				case MODE_FIX_MULTI_ECU:
				// Step order for the multi-ECU fix: ATH1, then 0100, then either the target
				// address (K-line, J1850) or the CAN mask and filter, plus ATMA and its cancel on
				// 1.1 hardware, always ending with ATH0. The dialog result re-enters here through
				// MODE_MECUWaitingForUserToChooseECU.
				switch ( mMultiEcuMode ) {
					case MODE_MECUSendATH1:
						mMultiEcuMode = OBDKeyPrefs.eFixMultiEcuMode.MODE_MECUSend0100;
						break;
					case MODE_MECUSend0100:
						ProcessMultiECU_0100_Response();
						if ( mMultiEcuMode == OBDKeyPrefs.eFixMultiEcuMode.MODE_MECUWaitingForUserToChooseECU )
							return;     //Need to do this to prevent the caller from kicking off something else
						break;
					case MODE_MECUSetCanMask:
						mMultiEcuMode = OBDKeyPrefs.eFixMultiEcuMode.MODE_MECUSetCanFilter;
						break;
					case MODE_MECUSetCanFilter:
						SelectNextStateForMultiCANByFWRev();
						break;
					case MODE_MECUSendTgtAddr:
						mMultiEcuMode = OBDKeyPrefs.eFixMultiEcuMode.MODE_MECUSendATH0;
						break;
					case MODE_MCAN_1PT1_SetAtma:
						mMultiEcuMode = OBDKeyPrefs.eFixMultiEcuMode.MODE_MCAN_1PT1_CancelAtma;
						break;
					case MODE_MCAN_1PT1_CancelAtma:
						mMultiEcuMode = OBDKeyPrefs.eFixMultiEcuMode.MODE_MECUSendATH0;
						break;
					case MODE_MECUSendATH0:
						mMultiEcuMode = OBDKeyPrefs.eFixMultiEcuMode.MODE_MECU_NULL;
						break;
					case MODE_MECUWaitingForUserToChooseECU:
						ProcessMultiECU_0100_ResponseContinue(m_ChosenEcuTgtAddr);
						break;
					default:
						break;
					}
					// A step still pending sends its command now; MODE_MECU_NULL means the fix is
					// done and PID discovery starts.
					if ( mMultiEcuMode != OBDKeyPrefs.eFixMultiEcuMode.MODE_MECU_NULL ) {
						SwitchMode(OBDKeyPrefs.eMode.MODE_FIX_MULTI_ECU);
						return;
					}
					ECUAccessState = OBDKeyPrefs.eECUAccessState.eBusInitOK;
					SwitchMode( OBDKeyPrefs.eMode.MODE_READ_PIDS );
				break;

				case MODE_READ_PIDS:
        			// Bitmap replies are chained from ReadObd; this case only starts the
        			// diagnostics queries (011C, 03, 07, 0902) once discovery has ended.
        			if(nPidQueryIndex == 127)
        			{
						if(bSendDiagnosticsAfterConnectAttempt== true)
				 			SwitchMode(OBDKeyPrefs.eMode.MODE_GETFVDATA_011C);
        			}

				break;
				case MODE_GETFVDATA_0902:			// VIN
					SwitchMode(OBDKeyPrefs.eMode.MODE_READ_EXTRA_PIDS);
					break;

				case MODE_GETFVDATA_011C:			// Compliant
					SwitchMode(OBDKeyPrefs.eMode.MODE_GETFVDATA_03);
					break;

				case MODE_GETFVDATA_03:			// Active Codes
					SwitchMode(OBDKeyPrefs.eMode.MODE_GETFVDATA_07);
					break;

				case MODE_GETFVDATA_07:			// Pending Codes
					SwitchMode(OBDKeyPrefs.eMode.MODE_GETFVDATA_0902);
					break;

				case MODE_READ_SENSORS:
					// Each sensor reply sends the next query. After 31 no-data replies in a row,
					// the session instead ends with a lost-contact toast and the Bluetooth state
					// is checked again.
					if (nNoDataCount > nMaxNoDataVal) {
						nNoDataCount = 0;

						m_appState = OBDKeyPrefs.eAppMode.AppWelcome;
						m_BtState = eBtState.Detected;
						CheckBtConnection();
						playSoundConnectFail();
						if (progressDlg != null) progressDlg.dismiss();
						Toast.makeText(getApplicationContext(), "Lost contact with ECU", Toast.LENGTH_LONG).show();
						NotifyUIOfAppStateChange();
						m_CommsState = eCommsState.CommsClosed; // Give up for now
					} else {
						SendSensorQuery();
					}
					break;

				// MODE_READ_MIL, MODE_READ_ACTIVE_CODES and MODE_READ_PENDING_CODES chain into
				// each other; SwitchMode has no command for them, so nothing is sent.
				case MODE_READ_MIL:
					SwitchMode(OBDKeyPrefs.eMode.MODE_READ_ACTIVE_CODES);
					break;
				case MODE_READ_ACTIVE_CODES:
					SwitchMode(OBDKeyPrefs.eMode.MODE_READ_PENDING_CODES);
					break;

				case MODE_READ_PENDING_CODES:
					SwitchMode(OBDKeyPrefs.eMode.MODE_NULL);
					break;

				case MODE_CLEAR_CODES:
					// After the codes are cleared, the whole setup restarts from ATZ.
					SwitchMode(OBDKeyPrefs.eMode.MODE_INIT);
					break;

				case MODE_SUBARU_INIT:
					SwitchMode( OBDKeyPrefs.eMode.MODE_SUBARU_GETPIDMAP );
					break;

				default:
					break;
			}
	}

	void GetLocaleInfoPrefs()
	{
	    // Set the language from the localised resources
	    String strTitlesLanguage = getString(R.string.titles_language);
	
	    // Set initial language to English
	    mPrefs.Language = (byte)OBDKeyPrefs.eLanguage.English.ordinal();

	    // The language comes from the localised titles_language string, tested by substring in the
	    // order fr, de, nl, es, it, el; the first match wins, and no match leaves English.
	    if(strTitlesLanguage.indexOf("fr") != -1)
	        mPrefs.Language = (byte)OBDKeyPrefs.eLanguage.French.ordinal();
	    else if(strTitlesLanguage.indexOf("de") != -1)
	        mPrefs.Language = (byte)OBDKeyPrefs.eLanguage.German.ordinal();
	    else if(strTitlesLanguage.indexOf("nl") != -1)
	        mPrefs.Language = (byte)OBDKeyPrefs.eLanguage.Dutch.ordinal();
	    else if(strTitlesLanguage.indexOf("es") != -1)
	        mPrefs.Language = (byte)OBDKeyPrefs.eLanguage.Spanish.ordinal();
	    else if(strTitlesLanguage.indexOf("it") != -1)
	        mPrefs.Language = (byte)OBDKeyPrefs.eLanguage.Italian.ordinal();
	    else if(strTitlesLanguage.indexOf("el") != -1)
	        mPrefs.Language = (byte)OBDKeyPrefs.eLanguage.Greek.ordinal();
	}

}
