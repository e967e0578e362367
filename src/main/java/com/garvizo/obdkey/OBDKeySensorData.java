package com.garvizo.obdkey;

import java.util.ArrayList;
import java.util.Iterator;

public class OBDKeySensorData
{
    public static final int STATUSWIDTH = 512;
    static final long[] mActivePidMaps = {0x3FFFDFE2L, -2L, 0x7EFC0000L, 0L, 0L};
    public ArrayList<ECUSensorReading> m_SensorReadings = null;
    private ECUSensorViewPrefs mEcuSensorPrefs = new ECUSensorViewPrefs();
    private long[] mEcuPids = {0L,0L,0L,0L,0L};
    private long mExtraSupportedPids = 0;
    private OBDKeyPrefs mPrefs = null;
    private ECUSensorTitles m_Titles = new ECUSensorTitles();
    int m_nProcessedSensorResponse = 0;

    public OBDKeySensorData(OBDKeyPrefs prefs ,long newPids[], long extraPids)
    {
        // mPrefs must be set before InitSensorData, because InitialiseSensor reads
        // mPrefs.Language.
        mPrefs = prefs;
        for (int i = 0; i < mEcuPids.length; i++)
        {
            //Find out the bits that are set and active
            mEcuPids[i] = mActivePidMaps[i] & newPids[i];
        }
        //Save the extra supported pids
        mExtraSupportedPids = extraPids;
        InitSensorData(mEcuPids, mExtraSupportedPids);
    }

    public static long GetFirst20ActivePids()
    {
        //The first mask
        return mActivePidMaps[0];
    }

    //Used to init the sensor data.
    private  void  InitSensorData(long Pids[],long ExtraSupportedPids)
    {
        int TotalSensorCnt = 0;

        // Work out the number of sensors to read from the ECU.
        for (int i = 0; i< Pids.length; i++)
        {
            TotalSensorCnt += CountPidsSet( Pids[i]);
        }

        //Add any extra pids
        TotalSensorCnt += CountPidsSet(ExtraSupportedPids);

        //Create the array list holding the map
        m_SensorReadings = new ArrayList<ECUSensorReading>();

        //Just use pidactivemap here as this bit mask hold valid pids
            for (int pos = 0 ;pos < Pids.length ; pos++)
            {
                long tst = 0x80000000L;

                // Walk though each bit in each 32bit mask and create the sensor datatype
                for(int count=0;count < 32;count++)
                {
                    // Bits are read from the top down, so the top bit of word pos is PID 32*pos+1
                    // and the bottom bit is PID 32*pos+32. For example, the top bit of word 1 is
                    // PID 33. Readings are therefore added in increasing PID order.
                    if (0L != ((Pids[pos]) & tst))
                    {
                        ECUSensorReading newSensorReading = new ECUSensorReading();
                        InitialiseSensor(count + 1 + 32 * pos, newSensorReading);
                        m_SensorReadings.add(newSensorReading);
                    }

                    tst = tst >> 1;
                }
            }

        // Set the total number of sensors to repond to and store
        mEcuSensorPrefs.TotalSensorCount = (byte) TotalSensorCnt;
    }

    /**
     * Used to clear the readings of all sensors
     *
     */
    public void ClearObdSensorRaw()
    {
        // Readings and their arrays are kept. Only the values and min/max state are reset.
        Iterator<ECUSensorReading> itr = m_SensorReadings.iterator();
        while (itr.hasNext())
            SensorClear(itr.next(), false);
    }

    /**
     * Used to set a sensor value and clear previous readings
     *
     * @param nPidVal - The pid that is being used
     * @param newSensorReading - sensor structure
     */

    private void InitialiseSensor(int nPidVal,ECUSensorReading newSensorReading)
    {
        newSensorReading.nPidVal = (byte) nPidVal;
        SensorClear(newSensorReading,true);
        // The title is fixed at creation, so a later language change does not alter existing
        // readings.
        newSensorReading.eSensorDescr = m_Titles.GetSensorTitle(nPidVal,mPrefs.Language);
    }

    /**
     * Used to clear any previous readings from a sensor
     *
     *
     */
    public void SensorClear(ECUSensorReading SensorReading,boolean bInit)
    {
        SensorReading.value = 32767;
        SensorReading.dataHead = 0;
        SensorReading.dataTail = 0;
        // A clear with bInit false keeps the old array contents. Only the head, tail and min/max
        // bookkeeping are reset.
        if (bInit)
            SensorReading.data = new int[STATUSWIDTH];
        // The extreme starting values make the first reading always become both max and min.
        SensorReading.nReadingAtMax = Integer.MIN_VALUE;
        SensorReading.nReadingAtMin = Integer.MAX_VALUE;
        SensorReading.strVal = "Wait..";
        SensorReading.strMax = "-";
        SensorReading.strMin = "-";

        SensorReading.nGraphType = 0;

        // MAX_VALUE never equals a dataHead, which stays in 0..511, so no rescan happens until
        // CalcMinMax has recorded a real position.
        SensorReading.posAtMax = Integer.MAX_VALUE;
        SensorReading.posAtMin = Integer.MAX_VALUE;
    }

    private String  GetValueTo3DP(int nValue)
    {
        boolean neg = false;

        if (nValue < 0)
        {
            neg = true;
            nValue *= -1;
        }

        // The last three digits become the fraction. For example, 12345 gives "12.345". The sign
        // is restored afterwards, so -5 gives "-0.005".
        String dp3 = Integer.toString(nValue %10);
        nValue /= 10;
        String dp2 = Integer.toString(nValue % 10) + dp3;
        nValue /= 10;
        String dp1 = Integer.toString(nValue %10) + dp2;
        nValue /= 10;

        if (true == neg)
            nValue*= -1;

        // Keep the sign when the integer part is zero
        String sign = (neg && nValue == 0) ? "-" : "";

        return sign + Integer.toString(nValue) + "." + dp1;
    }

    private String  GetValueTo2DP(int nValue)
    {
        boolean neg = false;

        if (nValue < 0)
        {
            neg = true;
            nValue *= -1;
        }

        // For example, 1234 gives "12.34" and -5 gives "-0.05".
        String dp3 = Integer.toString(nValue %10);
        nValue /= 10;
        String dp2 = Integer.toString(nValue % 10) + dp3;
        nValue /= 10;

        if (true == neg)
            nValue*= -1;

        // Keep the sign when the integer part is zero
        String sign = (neg && nValue == 0) ? "-" : "";

        return sign + Integer.toString(nValue) + "." + dp2;
    }

    private String  GetValueTo1DP(int nValue)
    {
        boolean neg = false;

        if (nValue < 0)
        {
            neg = true;
            nValue *= -1;
        }

        // For example, 235 gives "23.5" and -5 gives "-0.5".
        String dp3 = Integer.toString(nValue %10);
        nValue /= 10;

        if (true == neg)
            nValue*= -1;

        // Keep the sign when the integer part is zero
        String sign = (neg && nValue == 0) ? "-" : "";

        return sign + Integer.toString(nValue) + "." + dp3;
    }

    /**
     * Used to process the sensor response
     *
     *
     **/
    private String ProcessSensorResponse(byte nPidVal,int nPidValue)
    {
        String strVal = "";
        // Cases that do not assign m_nProcessedSensorResponse leave it at the raw value. This
        // covers 0x03, 0x32 and unknown PIDs. Callers read this field after the call, and every
        // call overwrites it.
        m_nProcessedSensorResponse = nPidValue;

        switch ( nPidVal )
        {
            case 0x03://Fuel system status
                // Bit encoded
                // 1st fuel stsytem
                strVal = GetFuelSysSts(nPidValue);
                break;

            case 0x04://Calculated engine load value
                // Values are kept in tenths for one decimal place. For example, 255 gives 1000,
                // shown as "100.0", and 128 gives 501, shown as "50.1".
                m_nProcessedSensorResponse = (nPidValue * 1000) / 255;
                strVal = GetValueTo1DP(m_nProcessedSensorResponse);
                break;

            case 0x05://Coolant temperature
                m_nProcessedSensorResponse = nPidValue - 40;
                switch ( mPrefs.Units)
                {
                    case UNITS_SI:
                        strVal = Integer.toString(m_nProcessedSensorResponse);
                        break;

                    case UNITS_UK:
                        strVal = Integer.toString(m_nProcessedSensorResponse);
                        break;

                    case UNITS_US:
                        // Fahrenheit in tenths is 18*C + 320. For example, 100 gives 2120, shown
                        // as "212.0".
                        m_nProcessedSensorResponse = (90 * m_nProcessedSensorResponse) / 5 + 320;
                        strVal = GetValueTo1DP(m_nProcessedSensorResponse);
                        break;

                    default:
                        break;
                }
                break;

            case 0x07://Long Term Fuel Trim Bank 1
            case 0x09://Long Term Fuel Trim Bank 2
            case 0x06://Short Term Fuel Trim Bank 1
            case 0x08://Short Term Fuel Trim Bank 2
                // 128 is zero. For example, 0 gives -1000, shown as "-100.0", and 255 gives 992,
                // shown as "99.2".
                m_nProcessedSensorResponse = ((nPidValue - 128) * 1000) / 128;
                strVal = GetValueTo1DP(m_nProcessedSensorResponse);
                break;

            case 0x0A://Fuel pressure
                // Each count is 3. For example, 100 gives 300, and in US units 870, shown as
                // "87.0".
                m_nProcessedSensorResponse = 3 * nPidValue;
                switch ( mPrefs.Units)
                {
                    case UNITS_SI:
                        strVal = Integer.toString(m_nProcessedSensorResponse);
                        break;

                    case UNITS_UK:
                        strVal = Integer.toString(m_nProcessedSensorResponse);
                        break;

                    case UNITS_US:
                        m_nProcessedSensorResponse = (290 * m_nProcessedSensorResponse) / 100;
                        strVal = GetValueTo1DP(m_nProcessedSensorResponse);
                        break;

                    default:
                        break;
                }

                break;

            case 0x0B://Intake manifold absolute pressure (kPa)
                m_nProcessedSensorResponse = nPidValue;
                switch ( mPrefs.Units)
                {
                    case UNITS_SI:
                        strVal = Integer.toString(m_nProcessedSensorResponse);
                        break;

                    case UNITS_UK:
                        strVal = Integer.toString(m_nProcessedSensorResponse);
                        break;

                    case UNITS_US:
                        // For example, 100 gives 290, shown as "29.0".
                        m_nProcessedSensorResponse = (29 * m_nProcessedSensorResponse) / 10;
                        strVal = GetValueTo1DP(m_nProcessedSensorResponse);
                        break;

                    default:
                        break;
                }
                break;

            case 0x0C://Engine RPM
                // For example, 6904 gives 1726.
                m_nProcessedSensorResponse = nPidValue / 4;
                strVal = Integer.toString(m_nProcessedSensorResponse);
                break;

            case 0x0D://Vehicle speed (km/h)
                m_nProcessedSensorResponse = nPidValue;
                switch ( mPrefs.Units)
                {
                    case UNITS_SI:
                        strVal = Integer.toString(m_nProcessedSensorResponse);
                        break;

                    case UNITS_UK:
                    case UNITS_US:
                        // For example, 100 gives 621, shown as "62.1".
                        m_nProcessedSensorResponse = (621 * m_nProcessedSensorResponse) /100;
                        strVal = GetValueTo1DP(m_nProcessedSensorResponse);
                        break;

                    default:
                        break;
                }
                break;

            case 0x0E://Timing advance
                // 128 is zero. For example, 0 gives -64 and 200 gives 36.
                m_nProcessedSensorResponse = (nPidValue - 128) / 2;
                strVal = Integer.toString(m_nProcessedSensorResponse);
                break;

            case 0x0F://Intake air temperature (oC)
                m_nProcessedSensorResponse = nPidValue - 40;
                switch ( mPrefs.Units)
                {
                    case UNITS_SI:
                        strVal = Integer.toString(m_nProcessedSensorResponse);
                        break;

                    case UNITS_UK:
                        strVal = Integer.toString(m_nProcessedSensorResponse);
                        break;

                    case UNITS_US:
                        m_nProcessedSensorResponse = (90 * m_nProcessedSensorResponse) / 5 + 320;
                        strVal = GetValueTo1DP(m_nProcessedSensorResponse);
                        break;

                    default:
                        break;
                }
                break;

            case 0x10://Mass Air Flow Rate (g/sec)
                m_nProcessedSensorResponse = nPidValue;
                switch ( mPrefs.Units)
                {
                    case UNITS_SI:
                        //g/sec
                        break;
                    case UNITS_UK:
                        //g/sec
                        break;

                    case UNITS_US:
                        //lb/min
                        m_nProcessedSensorResponse = (132 * m_nProcessedSensorResponse) /10000 ;
                        break;

                    default:
                        break;
                }

                // The number of decimals shown is chosen from the magnitude of the value, which is
                // in hundredths, so each band is scaled to its decimals: 99 shows 0.990, 999 shows
                // 9.99 and 1000 shows 10.0.
                if (m_nProcessedSensorResponse < 100)
                    strVal = GetValueTo3DP(m_nProcessedSensorResponse * 10);
                else if ( m_nProcessedSensorResponse < 1000 )
                    strVal = GetValueTo2DP(m_nProcessedSensorResponse);
                else if ( m_nProcessedSensorResponse < 10000 )
                    strVal = GetValueTo1DP(m_nProcessedSensorResponse / 10);

                else
                    strVal = Integer.toString(m_nProcessedSensorResponse / 100);
                break;

            case 0x11://Throttle position (%)
                m_nProcessedSensorResponse = (nPidValue * 1000) / 255;
                strVal = GetValueTo1DP(m_nProcessedSensorResponse);
                break;

            case 0x12://Commanded secondary air status
                strVal = Get2ndAirSts(nPidValue);
                m_nProcessedSensorResponse = nPidValue;
                break;

            case 0x14://Oxygen Sensor 1-4 Commanded Fuel Air Eq. Ratio
            case 0x15:
            case 0x16:
            case 0x17:
            case 0x18://Oxygen Sensor 5-8 Commanded Fuel Air Eq. Ratio
            case 0x19:
            case 0x1A:
            case 0x1B:
                m_nProcessedSensorResponse = nPidValue * 5;
                strVal = Integer.toString(m_nProcessedSensorResponse);
                break;

            case 0x1F://Time Since Engine Start
                m_nProcessedSensorResponse = nPidValue;
                strVal = Integer.toString(m_nProcessedSensorResponse);
                break;

            case 0x21://Distance traveled with MIL on (Km)
                m_nProcessedSensorResponse = nPidValue;
                strVal = Integer.toString(m_nProcessedSensorResponse);
                break;

            case 0x22://Fuel Rail Pres Guage Pres
                m_nProcessedSensorResponse = nPidValue * 79;

                if ( mPrefs.Units == OBDKeyPrefs.eUnits.UNITS_US )
                    m_nProcessedSensorResponse = (29 * m_nProcessedSensorResponse ) / 100;

                // The divisions rescale m_nProcessedSensorResponse as well as the text. For
                // example, 100 gives 7900, shown as "7.900". 1000 gives 79000, then 7900, shown as
                // "79.00". 2000 gives 158000, shown as "158".
                if (m_nProcessedSensorResponse < 10000 )
                {
                    strVal = GetValueTo3DP(m_nProcessedSensorResponse);
                }
                else if (m_nProcessedSensorResponse  < 100000)
                {
                    m_nProcessedSensorResponse /= 10;
                    strVal = GetValueTo2DP(m_nProcessedSensorResponse);
                }
                else
                {
                    m_nProcessedSensorResponse /= 1000;
                    strVal = Integer.toString(m_nProcessedSensorResponse);
                }

                break;

            case 0x23://Fuel Rail Guage Pressure (dif from Manif Val)
                m_nProcessedSensorResponse = (nPidValue / 100);

                if ( mPrefs.Units == OBDKeyPrefs.eUnits.UNITS_US )
                    m_nProcessedSensorResponse = (29 * m_nProcessedSensorResponse ) / 100;

                strVal = Integer.toString(m_nProcessedSensorResponse);
                break;

            case 0x24:
            case 0x25:
            case 0x26:
            case 0x27:
            case 0x28:
            case 0x29:
            case 0x2A:
            case 0x2B:
                // The product stays within int for any 16-bit input. For example, 32768 gives 999,
                // shown as "0.999".
                m_nProcessedSensorResponse = 305 *  nPidValue / 10000;
                strVal = GetValueTo3DP(m_nProcessedSensorResponse);
                break;

            case 0x2C://Commanded EGR
                m_nProcessedSensorResponse = (nPidValue * 1000 / 255);
                strVal = GetValueTo1DP(m_nProcessedSensorResponse);
                break;

            case 0x2D://Commanded EGR Error
                m_nProcessedSensorResponse = (nPidValue - 128) * 100 / 255;
                strVal = Integer.toString(m_nProcessedSensorResponse);
                break;

            case 0x2E://Commanded EVAP purged
                m_nProcessedSensorResponse = ( nPidValue * 1000) / 255;
                strVal = GetValueTo1DP(m_nProcessedSensorResponse);
                break;

            case 0x2F://Fuel Level Input
                m_nProcessedSensorResponse = ( nPidValue * 1000) / 255;
                strVal = GetValueTo1DP(m_nProcessedSensorResponse);
                break;

            case 0x30://No of warmups since code erased
                m_nProcessedSensorResponse = nPidValue;
                strVal = Integer.toString(m_nProcessedSensorResponse);
                break;

            case 0x31://Distance since codes cleared
                m_nProcessedSensorResponse = nPidValue;
                strVal = Integer.toString(m_nProcessedSensorResponse);
                break;
            case 0x32:
                // Only the text is scaled here. m_nProcessedSensorResponse keeps the raw value.
                strVal = Integer.toString(nPidValue / 4);
                break;

            case 0x33://Barometric pressure
                if ( mPrefs.Units == OBDKeyPrefs.eUnits.UNITS_US )
                {
                    m_nProcessedSensorResponse =  29 * nPidValue / 10;
                    strVal = GetValueTo1DP(m_nProcessedSensorResponse);
                }
                else
                {
                    strVal = Integer.toString(nPidValue);
                    m_nProcessedSensorResponse = nPidValue;
                }
                break;

            case 0x34://Oxygen Sensor 1-4 Fuel Air Rich EQ Ratio, Current
            case 0x35:
            case 0x36:
            case 0x37:
            case 0x38://Oxygen Sensor 5-8 Fuel Air Rich EQ Ratio, Current
            case 0x39:
            case 0x3A:
            case 0x3B:
                m_nProcessedSensorResponse = 305 * nPidValue / 10000;
                strVal = GetValueTo3DP(m_nProcessedSensorResponse);
                break;

            case 0x3C://Catalyst temperature
            case 0x3D:
            case 0x3E:
            case 0x3F:
                // For example, 4000 gives 360.
                m_nProcessedSensorResponse = (nPidValue / 10) - 40;
                switch ( mPrefs.Units)
                {
                    case UNITS_SI:
                        strVal = Integer.toString(m_nProcessedSensorResponse);
                        break;

                    case UNITS_UK:
                        strVal = Integer.toString(m_nProcessedSensorResponse);
                        break;

                    case UNITS_US:
                        m_nProcessedSensorResponse = (90 * m_nProcessedSensorResponse) / 5 + 320;
                        strVal = GetValueTo1DP(m_nProcessedSensorResponse);
                        break;

                    default:
                        break;
                }
                break;

            case 0x42://ECU voltage
                m_nProcessedSensorResponse = nPidValue;
                // For example, 12500 is shown as "12.500".
                strVal = GetValueTo3DP(m_nProcessedSensorResponse);
                break;

            case 0x43://Absolute load value
                m_nProcessedSensorResponse = ( nPidValue * 1000) / 255;
                strVal = GetValueTo1DP(m_nProcessedSensorResponse);
                break;

            case 0x44://Commanded equivalence ratio
                m_nProcessedSensorResponse = (305 * nPidValue) / 10000;
                strVal = GetValueTo3DP(m_nProcessedSensorResponse);
                break;

            case 0x45://Relative throttle position
                m_nProcessedSensorResponse = ( nPidValue * 1000) / 255;
                strVal = GetValueTo1DP(m_nProcessedSensorResponse);
                break;

            case 0x46://Ambient air temperature
                m_nProcessedSensorResponse = nPidValue - 40;
                switch ( mPrefs.Units)
                {
                    case UNITS_SI:
                        strVal = Integer.toString(m_nProcessedSensorResponse);
                        break;

                    case UNITS_UK:
                        strVal = Integer.toString(m_nProcessedSensorResponse);
                        break;

                    case UNITS_US:
                        m_nProcessedSensorResponse = (90 * m_nProcessedSensorResponse) / 5 + 320;
                        strVal = GetValueTo1DP(m_nProcessedSensorResponse);
                        break;

                    default:
                        break;
                }
                break;

            case 0x47://Absolute throttle position B
            case 0x48://Absolute throttle position C
            case 0x49://Accelerator pedal position D
            case 0x4A://Accelerator pedal position E
            case 0x4B:
            case 0x4C://Commanded throttle actuator
                m_nProcessedSensorResponse = (nPidValue * 1000) / 255;
                strVal = GetValueTo1DP(m_nProcessedSensorResponse);
                break;

            case 0x4D://Time run with MIL on
            case 0x4E://Time since Trouble Code cleared
                m_nProcessedSensorResponse = nPidValue;
                strVal = Integer.toString(m_nProcessedSensorResponse);
                break;

            default:
                break;
        }

        // Identity comparison works here only because strVal starts as this same literal and is
        // replaced only by strings built with Integer.toString or the helpers. It stays "" for
        // unknown PIDs and for an unmatched Units value.
        if ( strVal == "" )
            strVal = "No";

        return strVal;
    }

    private void CalcMinMax(ECUSensorReading pSensor,int nPidValue,int nScaledPidValue)
    {
        //Stored readings are the unprocessed values;
        if (pSensor.nReadingAtMax < nPidValue )
        {
            pSensor.strMax = pSensor.strVal;
            pSensor.nReadingAtMax = nPidValue;
            pSensor.posAtMax = pSensor.dataHead;
        }

        if ( pSensor.nReadingAtMin > nPidValue )
        {
            pSensor.strMin = pSensor.strVal;
            pSensor.nReadingAtMin = nPidValue;
            pSensor.posAtMin = pSensor.dataHead;
        }
    }

    /**
     * Used when a the max value is overwritten by being looped around
     *
     *
     */
    private void UpdateMaxPosition(ECUSensorReading pSensor)
    {
        int maxPosSoFar = 0;
        int MaxReadingSoFar = pSensor.data[0];
        // Every slot of data is scanned, not only the span from tail to head. On ties the lowest
        // index wins.
        for (int i = 1; i< pSensor.data.length ; i++)
        {
            if (pSensor.data[i] > MaxReadingSoFar )
            {
                MaxReadingSoFar = pSensor.data[i];
                maxPosSoFar = i;
            }
        }
        // This calls ProcessSensorResponse again, which overwrites m_nProcessedSensorResponse.
        // That is harmless here only because CalcMinMax has already used it.
        pSensor.strMax = ProcessSensorResponse(pSensor.nPidVal, MaxReadingSoFar);
        pSensor.nReadingAtMax = MaxReadingSoFar;
        pSensor.posAtMax = maxPosSoFar;
    }
    /**
     * Used when a the min value is overwritten by being looped around
     *
     *
     */
    private void UpdateMinPosition(ECUSensorReading pSensor)
    {
        int minPosSoFar = 0;
        int MinReadingSoFar = pSensor.data[0];
        // Every slot of data is scanned, not only the span from tail to head. On ties the lowest
        // index wins.
        for (int i = 1; i< pSensor.data.length ; i++)
        {
            if (pSensor.data[i] < MinReadingSoFar )
            {
                MinReadingSoFar = pSensor.data[i];
                minPosSoFar = i;
            }
        }
        pSensor.strMin = ProcessSensorResponse(pSensor.nPidVal,MinReadingSoFar);
        pSensor.nReadingAtMin = MinReadingSoFar;
        pSensor.posAtMin = minPosSoFar;
    }

    /**
     * Used to set new ECU sensor values
     *
     */

    public void UpdateObdSensorRaw(int [] data, int length)
    {
        if (length == 0)
            return;

        // 0x41 is the OBD-II reply to a mode 01 request (0x40 plus the mode). Any other reply is
        // ignored.
        if ( data[0] == 0x41 )
        {
            // A reply needs at least the mode byte, the PID byte and one data byte. Two-byte PIDs
            // check for a fourth byte below.
            if (length < 3)
                return;

            //Extract the current sensor data
            int nPid = data[1];
            ECUSensorReading searchReading = null;

            int nSensorValue = 0;
            switch (nPid)
            {
                case 0x03://Fuel system status
                case 0x04://Calculated engine load value
                case 0x05://Engine Coolant Temperature
                case 0x06://Short Term Fuel Trim-Bank 1
                case 0x07://Long Term Fuel Trim-Bank 1
                case 0x08://Short Term Fuel Trim-Bank 2
                case 0x09://Long Term Fuel Trim-Bank 2
                case 0x0A://Fuel Pressure
                case 0x0B://Intake Manifold Pressure
                case 0x0D://Vehicle speed
                case 0x0E://Timing Advance
                case 0x0F://Intake Air Temperature
                case 0x11://Throttle Position
                case 0x12://Commanded secondary air status
                case 0x14://Oxygen Sensor 1-4 Short Term Fuel Trim
                case 0x15:
                case 0x16:
                case 0x17:
                case 0x18://Oxygen Sensor 5-8 Short Term Fuel Trim
                case 0x19:
                case 0x1A:
                case 0x1B:
                case 0x2C://Commanded EGR
                case 0x2D://Commanded EGR Error
                case 0x2e://Commanded EVAP purged
                case 0x2f://Fuel Level Input
                case 0x30://No of warmups since code erased
                case 0x33://Barometric pressure
                case 0x45://Relative throttle position
                case 0x46://Ambient air temperature
                case 0x47://Absolute throttle position B
                case 0x48://Absolute throttle position C
                case 0x49://Accelerator pedal position D
                case 0x4A://Accelerator pedal position E
                case 0x4B:
                case 0x4C://Commanded throttle actuator
                    //// Single byte response
                    nSensorValue = data[2];
                    break;

                case 0x0C://Engine RPM
                case 0x10://Mass Air Flow Rate
                case 0x1F://Time Since Engine Start
                case 0x21://Distance traveled with Fault on
                case 0x22://Fuel Rail Pres Guage Pres
                case 0x23://Fuel Rail Guage Pressure (dif from Manif Val)
                case 0x24:
                case 0x25:
                case 0x26:
                case 0x27:
                case 0x28:
                case 0x29:
                case 0x2A:
                case 0x2B:
                case 0x31://Distance since codes reset
                case 0x32://Evap System Vapour Pressure
                case 0x34://Oxygen Sensor 1-4 Fuel Air Rich EQ Ratio,Current
                case 0x35:
                case 0x36:
                case 0x37:
                case 0x38://Oxygen Sensor 5-8 Fuel Air Rich EQ Ratio,Current
                case 0x39:
                case 0x3A:
                case 0x3B:
                case 0x3C://Catalyst temperature
                case 0x3D:
                case 0x3E:
                case 0x3F:
                case 0x42://ECU voltage
                case 0x43://Absolute load value
                case 0x44://Commanded equivalence ratio
                case 0x4D://Time run with MIL on
                case 0x4E://Time since Trouble Code cleared
                {
                    if (length < 4)
                        return;

                    ////Double byte response
                    nSensorValue = (data[2] *256) + data[3];
                    // A stored reading is never 0x7FFF, the value SensorClear puts into value.
                    if (nSensorValue == 0x7FFF)
                        nSensorValue = 0x7FFE;
                }
                break;
                default:
                    // An unlisted PID still reaches the lookup with value 0. It is stored only if
                    // a reading exists for it.
                    nSensorValue = 0;
                    break;

            }

            Iterator<ECUSensorReading> itr = m_SensorReadings.iterator();
            while (itr.hasNext())
            {
                ECUSensorReading tmp = itr.next();

                if (tmp.nPidVal == nPid)
                {
                    searchReading = tmp;
                    break;
                }
            }


            // PIDs that were not enabled at construction have no reading and are dropped.
            if ( null == searchReading)
                return;

            //Process the sensor response
            m_nProcessedSensorResponse = 0;
            // Order matters here. ProcessSensorResponse sets strVal and
            // m_nProcessedSensorResponse, and CalcMinMax copies strVal into strMax or strMin, so
            // the string must be produced from this reading before CalcMinMax runs.
            searchReading.strVal = ProcessSensorResponse((byte) nPid, nSensorValue);

            // Recalculate possible max and min positions in the array
            boolean reCalculateMax = searchReading.dataHead == searchReading.posAtMax;
            boolean reCalculateMin = searchReading.dataHead == searchReading.posAtMin;

            if ( nSensorValue == 0x7FFF )
                nSensorValue = 0x7FFE;

            // Calculate the new min max values
            CalcMinMax(searchReading, nSensorValue, m_nProcessedSensorResponse);

            // Store the result
            searchReading.data[searchReading.dataHead++] = nSensorValue;
            // The buffer is circular. When head catches up with tail, tail moves on and the oldest
            // reading is dropped. With 512 slots, the 512th write takes head from 511 to 0, which
            // equals tail 0, so tail becomes 1.
            searchReading.dataHead %= searchReading.data.length;
            // Update tail if it was overwritten
            if (searchReading.dataHead == searchReading.dataTail)
            {
                searchReading.dataTail++;
                searchReading.dataTail %= searchReading.data.length;
            }

            // Recalucluate max and min if required
            if ( reCalculateMax)
                UpdateMaxPosition(searchReading);

            if ( reCalculateMin)
                UpdateMinPosition(searchReading);
        }
    }

    private int CountPidsSet(long nPidMap)
    {
        int nPidCount = 0;
        // Only the low 32 bits are counted. For example, 0xF0 gives 4.
        long tst = 1;

        // Walk though each bit in each 32bit mask
        for(int count=0; count < 32; count++)
        {
            if (0L != (nPidMap & tst))
                nPidCount++;

            tst <<= 1;
        }

        return nPidCount;
    }

    private String Get2ndAirSts(int n2ndAir)
    {
        // The lowest set bit wins. For example, 0x03 gives "UPS".
        if ( (n2ndAir & 0x01 ) == 0x01 )
            return "UPS";
        else if ( (n2ndAir & 0x02 ) == 0x02 )
            return "DNS";
        else if ( (n2ndAir & 0x04 ) == 0x04 )
            return "OFF";
        else
            return "Unknwn";
    }

    private String GetFuelSysSts(int nFuelSysSts40x03)
    {
        // Only the low byte is examined, and the lowest set bit wins. For example, 0x06 gives
        // "Closed".
        if ( (nFuelSysSts40x03 & 0x01 ) == 0x01 )
            return "Open";
        else if ( (nFuelSysSts40x03 & 0x02 ) == 0x02 )
            return "Closed";
        else if ( (nFuelSysSts40x03 & 0x04 ) == 0x04 )
            return "OL-Dr";
        else if ( (nFuelSysSts40x03 & 0x08 ) == 0x08 )
            return "OL-Flt";
        else if ( (nFuelSysSts40x03 & 0x10 ) == 0x10 )
            return "CL-Flt";
        else
            return "Unknwn";
    }

}
