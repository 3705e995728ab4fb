/*
 * Stand-in for the AdMob AdManager, an ad service that is not rebuilt here. It keeps the test
 * device list that the app sets and does nothing else.
 */
package com.admob.android.ads;

public class AdManager {

	private static String[] testDevices;

	public static void setTestDevices(String[] devices) {
		testDevices = devices;
	}
}
