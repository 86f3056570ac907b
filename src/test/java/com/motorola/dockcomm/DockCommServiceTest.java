/*
 * Checks DockCommService end to end through DockHost. Each test docks or undocks by broadcast,
 * edits lapdock attribute files or calls the binder, then checks what should follow: broadcasts,
 * Checkin log records or the charge-threshold file. The service works on its own threads, so every
 * later effect is reached through await, awaitBroadcast or pause rather than read at once. Values
 * no test sets, such as battery 75, brightness 60 and version 1.0.12, come from the files DockHost
 * copies in before each test.
 */
package com.motorola.dockcomm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.os.Looper;
import android.os.UEventObserver;
import android.provider.Settings;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DockCommServiceTest extends DockHost {
	/**
	 * The boolean extra "states" is true when a webtop session starts and false when it ends, as
	 * webtop() sends it.
	 */
	static final String WEBTOP_MODE_CHANGED = "android.mot.intent.action.WEBTOP_MODE_CHANGED";

	@Test
	public void appStartsServiceThatListensForDockAndWebtopEvents() {
		// The intent DockHost captured after the first 200 ms must name DockCommService. The first
		// receiver for each action must be the service's own receiver class, so get(0) assumes no
		// other receiver is registered for these actions.
		assertEquals(DockCommService.class.getName(), startIntent.getComponent().getClassName());
		for (String action : new String[] { DOCK_EVENT, WEBTOP_MODE_CHANGED })
			assertTrue(shadowOf(app).getReceiversForIntent(new Intent(action)).get(0)
					instanceof DockCommService.DockCommBroadcastReceiver);
	}

	@Test
	public void destroyedServiceLeavesNoObserverOrThread() throws Exception {
		// Read before onDestroy, since after it the thread behind this looper is expected to end.
		Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
		service.onDestroy();
		assertTrue(shadowOf(app).getReceiversForIntent(new Intent(DOCK_EVENT)).isEmpty());
		// sThread is UEventObserver's single shared watcher thread; an empty mKeysAndObservers
		// list means every match the service added was removed.
		Object uevents = ReflectionHelpers.getStaticField(UEventObserver.class, "sThread");
		assertTrue(((List<?>) ReflectionHelpers.getField(uevents, "mKeysAndObservers")).isEmpty());
		// join waits up to 5 s, so a slow quit is not taken for a thread left running.
		looper.getThread().join(5000);
		assertFalse(looper.getThread().isAlive());
	}

	@Test
	public void webtopSessionLogsOneDockEventPerSession() {
		// true, false, false, true, false holds two sessions: the second false has no open session
		// to close, so exactly two records are expected, not three.
		webtop(true);
		webtop(false);
		webtop(false);
		webtop(true);
		webtop(false);
		await(() -> checkins().size() == 2);
		// stime and etime capture the session's start and end. No dock event was sent in this
		// test, so HDMI is the type named by default.
		Matcher record = Pattern.compile("\\[ID=DockEvent;ver=3.0;time=\\d+;dcktype=HDMI;stime=(\\d+);etime=(\\d+);\\]")
				.matcher(checkins().get(0));
		assertTrue(checkins().get(0), record.find());
		assertTrue(Long.parseLong(record.group(1)) <= Long.parseLong(record.group(2)));
	}

	@Test
	public void lapdockWithHidReportsReadyAndAppliesSettings() {
		// tap_to_select 0 is expected to reach the lapdock as clicktap 0, while the trackpad file,
		// set to 0 here, must read 1 after docking.
		Settings.System.putInt(app.getContentResolver(), "tap_to_select", 0);
		setLapdock("trackpad", 0);
		Intent ready = dockLapdock();
		// Power type 0 is battery (1 is mains, see batterySaverRefusedOnMains), which is why
		// docking here also writes the 60 threshold.
		assertEquals(0, ready.getIntExtra("power_type", -1));
		assertEquals(75, ready.getIntExtra("battery_level", -1));
		assertEquals(60, ready.getIntExtra("brightness_level", -1));
		assertEquals("1", lapdock("trackpad"));
		assertEquals("0", lapdock("clicktap"));
		assertEquals("60", chargeThreshold());
	}

	@Test
	public void lapdockWithoutHidOnlyReadsDockType() throws Exception {
		// Without the version file the lapdock is treated as having no HID. Only dock_type 6 is
		// then used: capability becomes 3, the channel stays at state 2 as when undocked, and no
		// READY or threshold follows.
		new File(LAPDOCK, "version").delete();
		setLapdock("dock_type", 6);
		assertNull(dockLapdock());
		assertEquals(3, binder.getCapability());
		assertEquals(2, binder.getDockCommState());
		assertNull(binder.getDockVersion());
		assertNull(chargeThreshold());
	}

	@Test
	public void otherDocksAreNamedInTheWebtopRecord() throws Exception {
		// States 1, 4 and 3 pair by index with the names expected in the record.
		int[] states = { 1, 4, 3 };
		String[] names = { "BasicDock", "SmartDock", "HDMI" };
		for (int i = 0; i < states.length; i++) {
			dock(states[i]);
			webtop(true);
			webtop(false);
			// Records pile up in the log, so round i waits for i + 1 of them. The copy into a
			// final local is needed because the lambda cannot capture the changing i.
			int records = i + 1;
			await(() -> checkins().size() == records);
			assertTrue(checkins().get(i), checkins().get(i).contains("dcktype=" + names[i] + ";"));
			// These docks give no capability; only the lapdock path sets one.
			assertEquals(0, binder.getCapability());
		}
	}

	@Test
	public void undockClosesChannelAndRestoresFullCharge() throws Exception {
		dockLapdock();
		// After undocking, the channel must be back at state 2 and lapdock calls must return -1.
		// The threshold must also stay at 100 even when battery saver is asked for 30.
		dock(0);
		awaitBroadcast(NOT_AVAILABLE);
		// Awaited on its own, since the threshold need not be written yet when NOT_AVAILABLE
		// arrives.
		await(() -> "100".equals(chargeThreshold()));
		assertEquals(2, binder.getDockCommState());
		assertEquals(-1, binder.setTrackPad(true));
		binder.setBatterySaver(3);
		assertEquals("100", chargeThreshold());
	}

	@Test
	public void undockCancelsPendingOpen() {
		// State 5 starts opening the lapdock, and undocking at once must cancel it.
		dock(5);
		dock(0);
		await(() -> "100".equals(chargeThreshold()));
		// 800 ms gives an uncancelled open time to send WEBTOP_LAPDOCK_CONNECTED, so none may have
		// arrived.
		pause(800);
		assertNull(lastBroadcast(LAPDOCK_CONNECTED));
	}

	@Test
	public void lapdockChangesAreBroadcast() {
		dockLapdock();
		// Writing power_level must produce LD_BATTERY_CHANGED with level 40 and power type 0. A
		// later switch to mains keeps the 40 and sets the threshold to 100.
		setLapdock("power_level", 40);
		Intent battery = awaitBroadcast(BATTERY_CHANGED);
		assertEquals(40, battery.getIntExtra("battery_level", -1));
		assertEquals(0, battery.getIntExtra("power_type", -1));
		setLapdock("brightness", 30);
		assertEquals(30, awaitBroadcast(BRIGHTNESS_CHANGED).getIntExtra("brightness_level", -1));
		battery = switchPower(1);
		assertEquals(1, battery.getIntExtra("power_type", -1));
		assertEquals(40, battery.getIntExtra("battery_level", -1));
		assertEquals("100", chargeThreshold());
	}

	@Test
	public void binderAnswersFromTheLapdock() throws Exception {
		dockLapdock();
		assertEquals("1.0.12", binder.getDockVersion());
		assertEquals(1, binder.getDockCommState());
		assertEquals(3, binder.getCapability());
		assertEquals(75, binder.getBatteryLevel());
		assertEquals(0, binder.getPowerType());
		assertEquals(60, binder.getBrightnessLevel());
		// Set calls return 0 on success and write through to the lapdock attribute file, which
		// each following lapdock() read checks.
		assertEquals(0, binder.setBrightnessLevel(40));
		assertEquals("40", lapdock("brightness"));
		assertEquals(40, binder.getBrightnessLevel());
		assertEquals(0, binder.setTrackPad(false));
		assertEquals("0", lapdock("trackpad"));
		assertEquals(0, binder.setTrackpadClickTap(false));
		assertEquals("0", lapdock("clicktap"));
		assertEquals(0, binder.setTrackPointer(true));
		assertEquals("1", lapdock("trackpointer"));
		// Battery saver level 3 gives threshold 30 on battery, the same as lapdock_charging_mode 3
		// below.
		binder.setBatterySaver(3);
		assertEquals("30", chargeThreshold());
		assertFalse(binder.isMouseConnected());
		// the brightness that the phone wrote is not reported back as a lapdock change
		pause(300);
		assertNull(lastBroadcast(BRIGHTNESS_CHANGED));
	}

	@Test
	public void chargingProfileSetsThresholdOnBattery() {
		dockLapdock();
		assertEquals("60", chargeThreshold());
		ContentResolver cr = app.getContentResolver();
		// Indexed by mode, with index 0 unused: mode 1 gives 100, 2 gives 60 and 3 gives 30.
		String[] thresholds = { null, "100", "60", "30" };
		for (int mode = 1; mode <= 3; mode++) {
			Settings.System.putInt(cr, "lapdock_charging_mode", mode);
			// Going to mains and back applies the new mode on the return to battery.
			switchPower(1);
			switchPower(0);
			assertEquals(thresholds[mode], chargeThreshold());
		}
	}

	@Test
	public void capabilityDecoders() throws Exception {
		// Undocked, the capability is 0. Each decoder tests one bit (0x01 battery, 0x02 trackpad,
		// 0x04 trackpointer) and is false for masks that set only the other bits, so capability 3
		// means battery and trackpad.
		assertEquals(0, binder.getCapability());
		assertTrue(binder.isBatteryCapable(0x01));
		assertFalse(binder.isBatteryCapable(0x06));
		assertTrue(binder.isTrackpadCapable(0x02));
		assertFalse(binder.isTrackpadCapable(0x05));
		assertTrue(binder.isTrackpointerCapable(0x04));
		assertFalse(binder.isTrackpointerCapable(0x03));
	}

	@Test
	public void batterySaverRefusedOnMains() throws Exception {
		// On mains from the moment of docking, no threshold is written, either at docking or by
		// setBatterySaver.
		setLapdock("power_type", 1);
		dockLapdock();
		binder.setBatterySaver(3);
		assertNull(chargeThreshold());
	}

	private void webtop(boolean start) {
		app.sendBroadcast(new Intent(WEBTOP_MODE_CHANGED).putExtra("states", start));
	}

	/**
	 * Checkin.logEvent logs each event under the tag Checkin in these runs, so the messages come
	 * back in the order they were recorded.
	 */
	private static List<String> checkins() {
		List<String> records = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Checkin"))
			records.add(item.msg);
		return records;
	}

	private Intent switchPower(int type) {
		// Clearing first makes the returned battery intent the one caused by this change, not an
		// older one.
		received.clear();
		setLapdock("power_type", type);
		return awaitBroadcast(BATTERY_CHANGED);
	}
}
