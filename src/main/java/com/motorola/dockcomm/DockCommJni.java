/*
 * Wraps the dockcommjni native library for DockCommService: each public method forwards to one
 * private native call for the lapdock HID link, dock type, version, power, brightness and trackpad
 * settings, and a static callback carries native events back to the service. DockCommService calls
 * initialize first, passing a WeakReference to itself, and onDockCommMessage expects that kind of
 * reference as its first argument.
 */
package com.motorola.dockcomm;

import android.util.Log;

import java.lang.ref.WeakReference;

public class DockCommJni {

	private static String LOG_TAG = "DockCommJni";

	static {
		Log.d(LOG_TAG, "Try to load libdockcommjni.so");
        // A load failure is only logged, so the class still loads; any native method called
        // afterwards throws UnsatisfiedLinkError.
        try {
		    System.loadLibrary ("dockcommjni");
        } catch (UnsatisfiedLinkError ule) {
            Log.e(LOG_TAG, "Could not load libdockcommjni.so");
            ule.printStackTrace();
        }
    }

    public DockCommJni() {
        Log.e(LOG_TAG, "DockCommJni");
    }

	public int initialize(Object dockcommservice_this) {
		return initNative(dockcommservice_this);
	}

    /**
     * DockCommService treats a return of 1 as an opened link and any other value as no link.
     */
    public int openHidcomm() {
        return openHidNative();
    }

    public void closeHidcomm() {
        closeHidNative();
    }

    public int get_lapdocktype() {
        return getDockTypeNative();
    }

    public String get_version() {
        return getVersionNative();
    }

    public int get_power_type() {
        return getPowerTypeNative();
    }

    public int get_power_level() {
        return getPowerLevelNative();
    }

    public int get_brightness() {
        return getBrightnessNative();
    }
        
    public int set_brightness(int level) {
        return setBrightnessNative(level);
    }

    public int set_trackpad(boolean trackpadon) {
        return setTrackpadNative(trackpadon);
    }
    public int set_trackclicktap(boolean clicktapon) {
        return setTrackClicktapNative(clicktapon);
    }
    public int set_trackpointer(boolean trackpointeron) {
        return setTrackpointerNative(trackpointeron);
    }

    // JNI methods
	private native int initNative(Object dockCommService);
    private native int openHidNative();
    private native void closeHidNative();
    private native String getVersionNative();
    private native int getDockTypeNative();
    private native int getPowerTypeNative();
    private native int getPowerLevelNative();
    private native int getBrightnessNative();
    private native int setBrightnessNative(int level);
    private native int setTrackpadNative(boolean trackpadon);
	private native int setTrackClicktapNative(boolean clicktapon);
	private native int setTrackpointerNative(boolean trackpointeron);

    // Callback from native code with a weak reference to the service
	public static void onDockCommMessage(Object dockcommservice_ref, int type,
			int value) {
		Log.e(LOG_TAG, "onDockCommMessage called " + type + " " + value);

		// A first argument that is not a WeakReference would throw ClassCastException here; get
		// returns null once the service has been collected, and the event is then dropped.
		DockCommService dockcomm = (DockCommService) ((WeakReference) dockcommservice_ref)
				.get();

		if (dockcomm == null) {
			Log.e(LOG_TAG,
					"onDockCommMessage: invalid reference of DockCommService");
			return;
		}
		
		// Type and value pass through unchanged; notifyLapdockChange acts on types 1, 2 and 3.
		dockcomm.notifyLapdockChange(type, value);	
	}

}
