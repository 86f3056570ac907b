/*
 * Before each test subclass runs, lays out a fresh lapdock directory, removes the threshold file
 * and registers a receiver that records DockComm broadcasts into received. It then creates, starts
 * and binds the service, which tests reach through binder. The helpers dock, poll, and read and
 * write the files the service uses. Both file locations come from environment variables, so
 * without DOCKCOMM_LAPDOCK and DOCKCOMM_CHARGE_THRESHOLD, new File(null) throws and the class
 * fails to load.
 */
package com.motorola.dockcomm;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.motorola.dockcomm.stubs.ShadowUEventObserver;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Plays the host's part, as Android does on a phone: Robolectric creates DockComm from the
 * manifest; this lets its 200 ms pass and creates the DockCommService that it started, then hands
 * on dock events and binds the service. The stand-in lapdock is laid anew from stubs/lapdock.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class DockHost {
	static final String DOCK_EVENT = "com.motorola.internal.intent.action.MOT_DOCK_EVENT";
	static final String READY = "com.motorola.internal.intent.action.DOCKCOMM_READY";
	static final String NOT_AVAILABLE = "com.motorola.internal.intent.action.DOCKCOMM_NOT_AVAILABLE";
	static final String LAPDOCK_CONNECTED = "android.mot.intent.action.WEBTOP_LAPDOCK_CONNECTED";
	static final String BATTERY_CHANGED = "com.motorola.internal.intent.action.LD_BATTERY_CHANGED";
	static final String BRIGHTNESS_CHANGED = "com.motorola.internal.intent.action.LD_BRIGHTNESS_CHANGED";
	static final File LAPDOCK = new File(System.getenv("DOCKCOMM_LAPDOCK"));
	static final File CHARGE_THRESHOLD = new File(System.getenv("DOCKCOMM_CHARGE_THRESHOLD"));

	Application app;
	Intent startIntent;
	DockCommService service;
	IDockCommService binder;
	/**
	 * Broadcasts in arrival order. Callers clear the list before an action whose reply must not be
	 * confused with an older one.
	 */
	final List<Intent> received = new ArrayList<Intent>();

	@Before
	public void startApp() throws IOException {
		LAPDOCK.mkdirs();
		// Files of the same name are overwritten; a file a test created under another name stays
		// in place.
		for (File file : new File("stubs/lapdock").listFiles())
			Files.copy(file.toPath(), new File(LAPDOCK, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		// With the file gone, chargeThreshold() returns null until the service writes one.
		CHARGE_THRESHOLD.delete();
		// UEventObserver's watcher thread is static, so observers and queued uevents from an
		// earlier test in this process are dropped here.
		ShadowUEventObserver.reset();

		app = RuntimeEnvironment.getApplication();
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] { READY, NOT_AVAILABLE, LAPDOCK_CONNECTED, BATTERY_CHANGED, BRIGHTNESS_CHANGED })
			filter.addAction(action);
		// Registered before the looper is idled, so broadcasts sent during startup are recorded
		// too.
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);

		// Idling 200 ms of main-looper time lets the app issue its delayed start.
		// getNextStartedService then yields the intent, or null if nothing was started.
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
		startIntent = shadowOf(app).getNextStartedService();
		// Robolectric does not create a started service itself, so it is built here from the
		// captured intent, with flags 0 and start id 1.
		service = Robolectric.buildService(DockCommService.class, startIntent).create().startCommand(0, 1).get();
		IBinder onBind = service.onBind(startIntent);
		// bindService calls from the app, such as DockCommTest's, then connect to this same
		// instance.
		shadowOf(app).setComponentNameAndServiceForBindService(startIntent.getComponent(), onBind);
		binder = IDockCommService.Stub.asInterface(onBind);
	}

	@After
	public void undock() {
		// A dock event with no state extra, handed to onHandleIntent on the test thread, so each
		// test ends undocked before the next one lays out its files.
		service.onHandleIntent(new Intent(DOCK_EVENT));
	}

	void dock(int state) {
		app.sendBroadcast(new Intent(DOCK_EVENT).putExtra("com.motorola.internal.intent.extra.DOCK_STATE", state));
		// Delivers the broadcast to the service's receiver; work it passes to its own thread may
		// still be running when this returns.
		ShadowLooper.idleMainLooper();
	}

	/** Docks the lapdock and waits until it is connected; returns its DOCKCOMM_READY, if any. */
	Intent dockLapdock() {
		// Clearing keeps a READY from an earlier docking from being returned.
		received.clear();
		dock(5);
		awaitBroadcast(LAPDOCK_CONNECTED);
		// READY is looked up only after LAPDOCK_CONNECTED, and is null for a lapdock that sent
		// none.
		return lastBroadcast(READY);
	}

	Intent lastBroadcast(String action) {
		// Searches from the end, so the most recent matching broadcast wins.
		for (int i = received.size() - 1; i >= 0; i--)
			if (received.get(i).getAction().equals(action))
				return received.get(i);
		return null;
	}

	Intent awaitBroadcast(String action) {
		await(() -> lastBroadcast(action) != null);
		return lastBroadcast(action);
	}

	static void await(BooleanSupplier condition) {
		// Polls every 20 ms, idling the main looper each time, and fails with "timed out" after
		// about 5 s.
		long end = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			pause(20);
		}
	}

	/** Lets the app's own threads run, then delivers what they posted to the main thread. */
	static void pause(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		ShadowLooper.idleMainLooper();
	}

	static String lapdock(String attribute) {
		return read(new File(LAPDOCK, attribute));
	}

	static String read(File file) {
		try {
			// trim drops the newline that setLapdock writes after the value.
			return Files.readString(file.toPath()).trim();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	static void setLapdock(String attribute, int value) {
		try {
			Files.writeString(new File(LAPDOCK, attribute).toPath(), value + "\n");
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	static String chargeThreshold() {
		return CHARGE_THRESHOLD.exists() ? read(CHARGE_THRESHOLD) : null;
	}
}
