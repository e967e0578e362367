/*
 * Holds an ECU's name and address as two mutable strings, both null until their setters run.
 */
package com.garvizo.obdkey;

public class ecuDevice {
	
	private String ecuName;
	private String ecuAddress;
	
	public String getEcuName() {
		return ecuName;
	}
	
	public void setEcuName(String sEcuName) {
		ecuName = sEcuName;
	}

	public String getEcuAddress() {
		return ecuAddress;
	}
	
	public void setEcuAddress(String sEcuAddress) {
		ecuAddress = sEcuAddress;
	}

}
