/*
 * Holds the fixed application version string, and the same string with a "v" in front.
 */
package com.elsano.stream;

public class AppVersion
{
	private final static String appVersion = "1.02";
	
	public static String getAppVersion()
	{
		return appVersion;
	}
	
	public static String getQualifiedAppVersion()
	{
		return "v" + getAppVersion ();
	}

}
