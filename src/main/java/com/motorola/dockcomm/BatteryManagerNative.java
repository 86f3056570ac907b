/*
 * Loads the dockcommjni library and exposes its native battery charge threshold call.
 */
package com.motorola.dockcomm;

public class BatteryManagerNative {
	
	static {
		System.loadLibrary ("dockcommjni");
    }

	public static native int setBatteryThresholdNative(int position);

}
