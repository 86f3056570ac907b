/*
 * Stand-in for the kernel's uevent stream. On a phone, UEventObserver's native code reads uevents
 * from a netlink socket; Robolectric has none of it. This shadow, registered for every run in
 * robolectric.properties, makes the observer thread's wait block on a queue that a run or a test
 * feeds with post(), so each message still goes through UEventObserver's own matching and
 * dispatch into onUEvent.
 */
package com.motorola.dockcomm.stubs;

import android.os.UEventObserver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;

@Implements(value = UEventObserver.class, isInAndroidSdk = false)
public class ShadowUEventObserver {

	private static final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<String>();

	/** Sends a uevent as the kernel would: "KEY=value" pairs, each ended by '\0'. */
	public static void post(String message) {
		events.add(message);
	}

	/** Drops pending uevents and the observers of an earlier run in this process. */
	public static void reset() {
		events.clear();
		Object thread = ReflectionHelpers.getStaticField(UEventObserver.class, "sThread");
		if (thread != null) {
			ArrayList<?> observers = ReflectionHelpers.getField(thread, "mKeysAndObservers");
			synchronized (observers) {
				observers.clear();
			}
		}
	}

	@Implementation
	protected static String nativeWaitForNextEvent() {
		try {
			return events.take();
		} catch (InterruptedException e) {
			return null;
		}
	}
}
