package com.garvizo.obdkey;

/**
 * @brief This class contains all of the 'global' data variables for this application
 */
public class OBDKeyAppData {

	//------------------------------------------------
	// Public Member Variables of type BYTE
	//------------------------------------------------
    public byte nIFVerMajor;					// version of the firmware
    public byte nIFVerMinor;					// version of the firmware
    public byte nProtocol;

	//------------------------------------------------
	// Public Member Functions for class OBDKeyAppData
	//------------------------------------------------
	public OBDKeyAppData() {

		nProtocol = 0;
		// Bytes are signed in Java, so version values above 0x7F would read back negative.
		nIFVerMajor = 0x01;
		nIFVerMinor = 0x10;
	}
	

}
