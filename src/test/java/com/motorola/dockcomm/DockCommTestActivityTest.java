/*
 * Drives the DockCommTest screen through its list rows and checks where each click ends up: in the
 * bound service, in the lapdock files, in the log, or nowhere. click() finds a row by its label in
 * testDescription. A label that is not found gives position -1, so a renamed row breaks the
 * lookup.
 */
package com.motorola.dockcomm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DockCommTestActivityTest extends DockHost {
	DockCommTest screen;

	@Test
	public void binderRowShowsTheServiceAnswer() {
		screen = Robolectric.buildActivity(DockCommTest.class).setup().get();
		dockLapdock();
		click("Set Brightness");
		// 80 is the level this row sends, and rc = 0 is the binder's success code.
		assertEquals("Brightness level set to 80 rc = 0", ShadowToast.getTextOfLatestToast());
		assertEquals("80", lapdock("brightness"));
	}

	@Test
	public void batteryRowCyclesTheLevelsItSends() {
		screen = Robolectric.buildActivity(DockCommTest.class).setup().get();
		// The row's level rises by 10 per click from 70 to 100, then wraps to 20.
		for (int i = 0; i < 5; i++)
			click("Send Battery Change Intent (+)");
		List<String> logged = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("DockCommTest"))
			logged.add(item.msg.replaceAll(".*battery_level = (\\d+) .*", "$1"));
		assertEquals(Arrays.asList("70", "80", "90", "100", "20"), logged);
	}

	@Test
	public void clickBeforeTheServiceIsBoundDoesNothing() {
		// a new process, whose bind has not come through
		ReflectionHelpers.setStaticField(DockCommTest.class, "mDockCommService", null);
		// Made unbindable, the service never connects, so the cleared static stays null and both
		// clicks must leave no toast and no broadcast.
		shadowOf(app).declareComponentUnbindable(startIntent.getComponent());
		screen = Robolectric.buildActivity(DockCommTest.class).setup().get();
		click("Get Lapdock Version");
		click("Send Battery Change Intent (+)");
		assertNull(ShadowToast.getLatestToast());
		assertNull(lastBroadcast(BATTERY_CHANGED));
	}

	@Test
	public void recreatedScreenKeepsOneBinding() {
		// recreate destroys and remakes the activity; the old screen and the new one together must
		// leave just one binding.
		Robolectric.buildActivity(DockCommTest.class).setup().recreate();
		assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
	}

	private void click(String row) {
		int position = Arrays.asList(screen.testDescription).indexOf(row);
		screen.getListView().performItemClick(null, position, position);
		ShadowLooper.idleMainLooper();
	}
}
