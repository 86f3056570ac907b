/*
 * Runs the app once and prints what a user of the test screen would see, without asserting
 * anything. It prints the READY extras, the toast each row leaves and the first Checkin record.
 */
package com.motorola.dockcomm;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: DockComm comes up under Robolectric as DockHost sets out, the test screen is launched
 * bound to the service, the stand-in lapdock is docked, each row of the screen is clicked and
 * what it shows is printed, then the analytics record that the two webtop rows made.
 * Run with: mvn -q test -Dtest=DockCommStart
 */
public class DockCommStart extends DockHost {

	@Test
	public void start() {
		DockCommTest screen = Robolectric.buildActivity(DockCommTest.class).setup().get();
		Intent ready = dockLapdock();
		System.out.println("DOCKCOMM_READY: power_type " + ready.getIntExtra("power_type", -1)
				+ ", battery_level " + ready.getIntExtra("battery_level", -1)
				+ ", brightness_level " + ready.getIntExtra("brightness_level", -1));
		ListView rows = screen.getListView();
		for (int i = 0; i < rows.getCount(); i++) {
			// Without this reset, a row that shows no toast would print the previous row's text
			// instead of null.
			ShadowToast.reset();
			rows.performItemClick(null, i, i);
			// Toasts from a click appear only once the main looper has run the posted work.
			ShadowLooper.idleMainLooper();
			System.out.println(rows.getItemAtPosition(i) + " -> " + ShadowToast.getTextOfLatestToast());
		}
		// The Checkin record is written off the main thread, so it is polled for rather than read
		// at once.
		await(() -> !ShadowLog.getLogsForTag("Checkin").isEmpty());
		System.out.println("Checkin: " + ShadowLog.getLogsForTag("Checkin").get(0).msg);
	}
}
