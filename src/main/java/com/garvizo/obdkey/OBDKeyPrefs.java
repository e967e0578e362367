package com.garvizo.obdkey;

/**
 * Settings that are persisted between 
 * different instances of the application.
 */
public class OBDKeyPrefs {
    public  static final String          PREFS_NAME = "OBDKeyMobilePrefs";

    public eLogging     Log;
    public eBaud        Baud;
    public byte         Address;
    public eUnits       Units = eUnits.UNITS_UK;
    public byte         Port;
    public byte         Timeout;
    public byte         Query;
    /**
     * Stored as the ordinal of eLanguage, so English is 0. Reordering or inserting constants
     * changes what a stored byte means.
     */
    public byte         Language = (byte) eLanguage.English.ordinal();
    public byte         nIPPort;
    public boolean      bSubaruMode; // does the car use subaru canbus extra pids.
    /**
     * Only 0 is given a meaning here. Any other value selects another orientation.
     */
    public byte         GraphType=0; // graphing option for this vehicle type. 0 = normal orientation otherwise vertical etc...
    public boolean      bDemoMode= false;
    public boolean      bNightMode= false;
    public boolean      bHudModeOn = false;

    //
    // Connecion state (for the BT etc)
    //
    public enum eECUAccessState {
        eNoInterfaceFound,
        eBusNotAccessed,
        eBusInitError,
        eBusInit0100RespError,
        eBusInitInProgress,
        eBusInitOK
    }

    //
    // Vehicle type (for bluetooth state machine)
    //
    public enum eOBDProtocol {
        PROTOCOL_NO_PROTOCOL,
        PROTOCOL_ISO9141,     // First generation (stdiso)
        PROTOCOL_ISO9141_2,
        PROTOCOL_KWP2000Slow,
        PROTOCOL_KWP2000Fast,
        PROTOCOL_J1850PWM,
        PROTOCOL_J1850VPWM,
        PROTOCOL_CAN11_250,
        PROTOCOL_CAN11_500,
        PROTOCOL_CAN29_250,
        PROTOCOL_CAN29_500,
    };

    //
    // Steps of the communication state machine
    //
    public enum eMode {
        MODE_NULL,
        MODE_INIT,

        MODE_SET_PROTOCOL_0,    // Automatic selection of obd protocol
        MODE_ECHO_OFF,          // turn off echo'ing of commands
        MODE_PROTOCOL_ALL,
        MODE_ACCEPT_ALL_TX,
        MODE_LINEFEED_OFF,      // Turn off linefeeds

        MODE_SET_TIMEOUT,       // Set timeout
        MODE_ECU_0100,

        // second generation KWP 2000
        MODE_SET_KWPKAMOFF,
        MODE_SET_PWMADDRFILTER,


        MODE_SET_KWP2000INIT0,
        MODE_SET_KWP2000INIT1,
        MODE_SET_KWP2000INIT2,
        MODE_SET_KWP2000INIT3,
        MODE_SET_KWP2000INIT4,

        MODE_SUBARU_INIT,             // First time init on a subaru
        MODE_SUBARU_GETPIDMAP,        // First time init on a subaru

        MODE_FIX_MULTI_ECU,
        MODE_CAN_SET_MULTIECUONCAN_1P1FIX,


        MODE_GET_PROTOCOL,

        MODE_GETFVDATA_011C, // Our favourite PIDs to read, when we are in auto-scan..
        MODE_GETFVDATA_0902,
        MODE_GETFVDATA_03,
        MODE_GETFVDATA_07,


        MODE_READ_PIDS, // todo RENAME to MODE_GETSENSORS_0100_2140
        MODE_READ_SENSORS,
        MODE_READ_EXTRA_PIDS,
        MODE_READ_MIL,              // Check engine light etc on or off?
        MODE_READ_ACTIVE_CODES,
        MODE_READ_PENDING_CODES,

        MODE_CLEAR_CODES,

    }

    //
    // Fixes for Multi ECU on CANBUS for SCAN tool
    //
    public enum eFixMultiEcuMode {
        MODE_MECU_NULL,
        // 1st gen obd cars
        MODE_MECUSendATH1,
        MODE_MECUSend0100,
        //
        // only case to be worried about, how to programatically choose LO or HI ecu level
        //
        // asuume taht user wants lower most ecu e.g. 0x7e0 and 0x7e8
        MODE_MECUWaitingForUserToChooseECU,
        MODE_MECUSendTgtAddr,// manually use 0x720 and 0x728 for Hyundai Ix35
        MODE_MECUSetCanFilter,  // Total CAN filter
        MODE_MECUSetCanMask,  // Total CAN Mask
        MODE_MCAN_1PT1_SetAtma, // Remember we have NO ANSWER on this mode as the elm hangs on a response.
        MODE_MCAN_1PT1_CancelAtma,
        MODE_MECUSendATH0,
    }

    //
    // How we can use the APP
    //
    public enum eAppMode {
        /**
         * The render thread starts in AppIdle, and its first frame moves it to AppWelcome.
         */
        AppIdle,
        AppWelcome,
        AppConnecting, // connecting, e.g. finding Bluetooth, and showing target device.
        AppSensors, // Showing dials, graphs, lists of pids
        /**
         * DoDraw has no case for this mode or the two below, so nothing is drawn while one of them
         * is set.
         */
        AppFaultCodes, // Showing and allowing the user to check faults
        AppFreezeFrames,
        AppFuelSystem,

    }

    public enum eHardwareVersion {
        e_HwVerUnknown,
        e_HwVer1pt1h,
        e_HwVer1pt1,
        e_HwVer1pt3,
        e_HwVer1pt4,
    }

    public enum eLogging {
        All,
        Comm,
        ECU,
        None,
    }

    public enum eBaud {
        BAUD_19200,
        BAUD_9600,
    }

    /**
     * Keep the order: Language holds positions in this list.
     */
    public enum eLanguage {
        English,
        French,
        German,
        Dutch,
        Spanish,
        Italian,
        Greek,
    }

    public enum eUnits {
        UNITS_SI,
        UNITS_US,
        UNITS_UK,
    }

    /**
     * Does nothing, so the fields keep their declared defaults, such as UNITS_UK units and HUD and
     * night mode off.
     */
    public void LoadLastSettings() {
    }

}
