package com.garvizo.obdkey;

public class EcuSensor
{
	/**
	 * Arguments are name, metric and imperial, in that order.
	 */
	public EcuSensor(String str1, String str2, String str3) {
		name = str1;
		metric = str2;
		imperial = str3;
	}
    public String name;
    public String metric;
    public String imperial;
    
}
