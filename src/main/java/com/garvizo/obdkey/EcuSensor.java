/*
 * Bundles a sensor name with its metric and imperial strings, all public fields set by the
 * constructor.
 */
package com.garvizo.obdkey;

public class EcuSensor
{
	public EcuSensor(String strName, String strMetric, String strImperial) {
		name = strName;
		metric = strMetric;
		imperial = strImperial;
	}
    public String name;
    public String metric;
    public String imperial;
    
}
