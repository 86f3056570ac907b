package com.motorola.dockcomm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.provider.Settings;

import com.motorola.dockcomm.stubs.ShadowUEventObserver;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class MotUsbMouseObserverTest extends DockHost {
	/**
	 * This string resource id serves both as the notification id and as the expected title.
	 */
	static final int NOTIFICATION = R.string.adb_active_notification_title;

	@Test
	public void externalMouseNotifiesAndTurnsTrackpadOff() throws Exception {
		Settings.System.putInt(app.getContentResolver(), "lapdock_disable_trackpad", 1);
		dockLapdock();
		NotificationManager notifications = service.getSystemService(NotificationManager.class);
		for (int i = 0; i < 3; i++)
			uevent("add", "/devices/platform/usb/input/input" + i + "/mouse" + i, "input/mouse" + i);
		await(() -> "0".equals(lapdock("trackpad")));
		assertTrue(binder.isMouseConnected());
		Notification shown = shadowOf(notifications).getNotification(NOTIFICATION);
		assertEquals(R.drawable.ic_pointing_hid, shown.icon);
		assertEquals(app.getText(NOTIFICATION), shown.extras.getCharSequence(Notification.EXTRA_TITLE));
		assertEquals(app.getText(R.string.adb_active_notification_message),
				shown.extras.getCharSequence(Notification.EXTRA_TEXT));

		// Although mouse0 and mouse1 were added too, this single remove must clear the
		// notification, the connected state and the trackpad switch.
		uevent("remove", "/devices/platform/usb/input/input2/mouse2", "input/mouse2");
		await(() -> "1".equals(lapdock("trackpad")));
		assertEquals(null, shadowOf(notifications).getNotification(NOTIFICATION));
		assertFalse(binder.isMouseConnected());
	}

	@Test
	public void onlyRealOrBluetoothMiceWithNumbersCount() throws Exception {
		// After these four adds and the settle marker, no mouse may count as connected and one
		// event must have failed to parse. Only the later add of mouse4 on a platform USB path
		// turns the state on.
		uevent("add", "/devices/platform/usb/input/input1/mouse0", "input/mouse0");
		uevent("add", "/devices/virtual/input/input2/mouse1", "input/mouse1");
		uevent("add", "/devices/platform/usb/input/input3/mouseX", "input/mouseX");
		uevent("add", "/devices/virtual/bluetooth/hci0/input4/mouse3", "input/mouse3");
		settle();
		assertFalse(binder.isMouseConnected());
		assertTrue(logged("Could not parse switch state from event"));
		uevent("add", "/devices/platform/usb/input/input5/mouse4", "input/mouse4");
		await(() -> {
			try {
				return binder.isMouseConnected();
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
	}

	@Test
	public void trackpadStaysOnWhenSettingUnset() {
		dockLapdock();
		for (int i = 0; i < 3; i++)
			uevent("add", "/devices/platform/usb/input/input" + i + "/mouse" + i, "input/mouse" + i);
		// The setting was never written, and the log must show disableTrackpad=0. A further 100 ms
		// lets any wrong switch land before the trackpad file is checked for 1.
		await(() -> logged("mouse connected lapdock ready state=true disableTrackpad=0"));
		pause(100);
		assertEquals("1", lapdock("trackpad"));
	}

	private static void uevent(String action, String devpath, String devname) {
		// Each KEY=value pair ends with '\0', and every event is marked SUBSYSTEM=input.
		ShadowUEventObserver.post("ACTION=" + action + "\0DEVPATH=" + devpath + "\0DEVNAME=" + devname
				+ "\0SUBSYSTEM=input\0");
	}

	/** Waits until the watcher has handled every uevent sent so far. */
	private static void settle() {
		// The marker queues behind every earlier event on the same FIFO queue. Once the marker
		// shows in the DockComm log, the single watcher thread has handled all events before it.
		uevent("change", "/settled", "input/event9");
		await(() -> logged("DEVPATH=/settled"));
	}

	private static boolean logged(String text) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("DockComm"))
			if (item.msg.contains(text))
				return true;
		return false;
	}
}
