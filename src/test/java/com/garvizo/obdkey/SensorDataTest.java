/*
 * Feeds raw mode 01 replies into OBDKeySensorData and checks the strings shown for each PID:
 * scaling, units, decimals, and the min and max over recent readings. Each reply goes in as ints:
 * the 0x41 answer byte, the PID, then its data bytes.
 */
package com.garvizo.obdkey;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The value rules behind what the sensor screen shows. */
public class SensorDataTest {

    private final OBDKeyPrefs prefs = new OBDKeyPrefs();

    /** A sensor set that offers coolant (05), short term fuel trim (06), RPM (0C) and speed (0D). */
    private OBDKeySensorData data() {
        // Bit 31 of the first word stands for PID 01, so 0x0C180000 sets the bits of PIDs 05, 06,
        // 0C and 0D.
        return new OBDKeySensorData(prefs, new long[] {0x0C180000L, 0, 0, 0, 0}, 0);
    }

    private static ECUSensorReading reading(OBDKeySensorData data, int pid) {
        for (ECUSensorReading reading : data.m_SensorReadings)
            if (reading.nPidVal == pid)
                return reading;
        throw new AssertionError("no reading for PID " + pid);
    }

    private static String feed(OBDKeySensorData data, int... reply) {
        data.UpdateObdSensorRaw(reply, reply.length);
        // reply[1] is the PID, so the reading looked up is the one just updated.
        return reading(data, reply[1]).strVal;
    }

    @Test
    public void oneAndTwoBytePidsAndTheirUnits() {
        OBDKeySensorData data = data();
        // Coolant 0x8C is 140 minus 40, 100 degrees; RPM 0x1AF8 is 6904 divided by 4.
        assertEquals("100", feed(data, 0x41, 0x05, 0x8C));
        assertEquals("1726", feed(data, 0x41, 0x0C, 0x1A, 0xF8));
        // A reply one data byte short leaves the previous RPM in place.
        assertEquals("1726", feed(data, 0x41, 0x0C, 0x00));
        assertEquals("31.0", feed(data, 0x41, 0x0D, 0x32));

        prefs.Units = OBDKeyPrefs.eUnits.UNITS_SI;
        // Speed 0x32 is 50 km/h: 31.0 mph in the default units, 50 in SI; coolant at 100 C shows
        // as 212.0 F in US units.
        assertEquals("50", feed(data, 0x41, 0x0D, 0x32));
        prefs.Units = OBDKeyPrefs.eUnits.UNITS_US;
        assertEquals("212.0", feed(data, 0x41, 0x05, 0x8C));
    }

    @Test
    public void airFlowKeepsItsScaleInEveryDecimalBand() {
        // 0x00010000 sets only the bit of PID 10, air flow.
        OBDKeySensorData data = new OBDKeySensorData(prefs, new long[] {0x00010000L, 0, 0, 0, 0}, 0);
        // Air flow is (256A+B)/100 g/s, shown with three significant digits: 99 gives 0.990, 999
        // gives 9.99, 1000 gives 10.0, 10000 gives 100.
        assertEquals("0.990", feed(data, 0x41, 0x10, 0x00, 0x63));
        assertEquals("9.99", feed(data, 0x41, 0x10, 0x03, 0xE7));
        assertEquals("10.0", feed(data, 0x41, 0x10, 0x03, 0xE8));
        assertEquals("100", feed(data, 0x41, 0x10, 0x27, 0x10));
    }

    @Test
    public void fuelTrimsCentreOn128() {
        OBDKeySensorData data = data();
        // Trim is (A-128)*100/128: 0x80 gives 0, 0x00 gives -100, 0xFF gives 99.2, and 0x7F,
        // -0.78, shows as -0.7.
        assertEquals("0.0", feed(data, 0x41, 0x06, 0x80));
        assertEquals("-100.0", feed(data, 0x41, 0x06, 0x00));
        assertEquals("99.2", feed(data, 0x41, 0x06, 0xFF));
        assertEquals("-0.7", feed(data, 0x41, 0x06, 0x7F));
    }

    @Test
    public void minAndMaxFollowTheCircularBuffer() {
        OBDKeySensorData data = data();
        ECUSensorReading coolant = reading(data, 0x05);
        // Raw 200 and 30 are 160 and -10 degrees.
        feed(data, 0x41, 0x05, 200);
        feed(data, 0x41, 0x05, 30);
        assertEquals("160", coolant.strMax);
        assertEquals("-10", coolant.strMin);
        // Fills the window to STATUSWIDTH readings, so the 160 still counts.
        for (int n = 2; n < OBDKeySensorData.STATUSWIDTH; n++)
            feed(data, 0x41, 0x05, 100);
        assertEquals("160", coolant.strMax);

        // This reading pushes out the oldest, 200, so the max falls to 60, raw 100; the next
        // pushes out 30 and the min rises to 60.
        feed(data, 0x41, 0x05, 100);
        assertEquals("60", coolant.strMax);
        assertEquals(100, coolant.nReadingAtMax);
        feed(data, 0x41, 0x05, 100);
        assertEquals("60", coolant.strMin);
    }
}
