/*
 * Declares one native static check taking acc and lic strings and returning a boolean.
 */
package com.meltanix.shared;

public class License{
	public native static boolean checkLicense(String acc, String lic);
	}//class License
