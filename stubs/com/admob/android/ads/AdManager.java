/*
 * Stand-in for the AdMob AdManager, an ad service that is not rebuilt here. It ignores the test
 * device list that the app sets.
 */
package com.admob.android.ads;

public class AdManager {

	public static void setTestDevices(String[] devices) {
	}
}
