package com.garvizo.obdkey;

public class ECUSensorReading
{
	public boolean bIsActive = true;		// is the sensor active
	public boolean bIsInView;				// is the sensor in the view (may be inactive but still visible)
	public boolean bIsLogging = false;	// Is the sensor being logged?
	/**
	 * Stored as a signed byte, so PIDs of 0x80 and above read back negative. Mask with 0xFF before
	 * comparing.
	 */
	public byte nPidVal;					// PID for given sensor
	public int value;						// current value of sensor
	public int nPosOnPage;					// Position of left edge of graph
	public int nOnPage;						// Nth sensor on page
	/**
	 * Fixed 512 slots. dataHead and dataTail index into it, so both must stay within 0..511.
	 */
	public int[] data = new int[OBDKeySensorData.STATUSWIDTH];		// Holds in/out values of graph
	public int dataHead;					// Position of last entry in the data array
	public int dataTail;					// Position of oldest entry in the data array
	public int nGraphType = 0;				// Graph type (0==line)
	public int nReadingAtMax;
	public int nReadingAtMin;
	public int posAtMax;
	public int posAtMin;
	public EcuSensor eSensorDescr = null;
	public String strVal;
	public String strMin;
	public String strMax;
}
