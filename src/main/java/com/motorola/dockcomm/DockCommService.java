/*
 * Runs the dock communication service: a broadcast receiver forwards dock-event and webtop-mode
 * intents to a HandlerThread, where onHandleIntent tracks the dock type and, for a lapdock,
 * schedules a Timer task that opens the native HID link through DockCommJni, reads its state and
 * applies charging and trackpad preferences. Native callbacks reach notifyLapdockChange, which
 * rebroadcasts battery, power type and brightness changes. A binder stub exposes cached and live
 * dock state to clients. onHandleIntent and the timer task lock the same service instance, so dock
 * state changes and the open sequence never interleave.
 */
package com.motorola.dockcomm;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.motorola.android.provider.Checkin;
import com.motorola.android.provider.MotorolaSettings;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public class DockCommService extends Service {
	public final String TAG = "DockCommService";
	public final String mComponentName = "com.motorola.dockcomm/.DockCommService";

	private static String ACTION_MOT_WEBTOP_MODE_CHANGED = "android.mot.intent.action.WEBTOP_MODE_CHANGED";

	/**
	 * Set to 1 when a lapdock dock event schedules the open task and back to 0 on undock; the open
	 * task does nothing when it finds 0.
	 */
	private int mLapdockState = 0;

	private DockCommJni mDockCommJni = null;

	private final boolean LOCAL_LOGD = true;
	private final boolean LOCAL_LOGV = true;

	private DockCommBroadcastReceiver mReceiver = null;
	
	private String mConnType;
	private long webtopStartTime;
	
	/**
	 * True only between a successful openHidcomm and the next undock; gates the binder getters,
	 * setBrightnessLevel and setBatterySaver.
	 */
	private boolean mLapdockCommOpen = false;

	private WebtopDockType mDockType = WebtopDockType.UNKNOWN;
	private int mChargingProfile = 1;
	/**
	 * Cached lapdock values, refreshed when the link opens, by native callbacks and by the binder
	 * getters; returned as they are while the link is closed, so the initial 100 and 1 are
	 * reported until a lapdock has been read.
	 */
	private int last_lapdock_batterylevel = 100;
	private int last_lapdock_powertype = 1;
	
	/**
	 * Pending open task; non-null only while scheduled, cleared by the task itself or by the next
	 * dock or undock event.
	 */
	private Timer mOpenLapdockTimer = null;

	private MotUsbMouseObserver mUsbMouseObserver = null;

	private volatile Looper mServiceLooper;
	private volatile ServiceHandler mServiceHandler;

	/**
	 * Native dock type codes map to these constants by ordinal, so reordering them changes which
	 * code means which dock.
	 */
	public enum WebtopDockType {
		UNKNOWN, VGAConnector, HDdock, Lapdock1, Lapdock1p5, Lapdock100, Lapdock500, HDMI;

		/**
		 * Linear search by ordinal: 2 gives HDdock, 6 gives Lapdock500, and any code outside 0..7,
		 * such as -1 or 8, falls back to UNKNOWN.
		 */
		public static WebtopDockType convert(int intType) {
			for (WebtopDockType t : values()) {
				if (t.ordinal() == intType) {
					return t;
				}
			}
			return WebtopDockType.UNKNOWN;
		}

		/**
		 * Bit mask read by the binder's is*Capable tests: 0x03 sets the battery bit 0x01 and the
		 * trackpad bit 0x02 but not the trackpointer bit 0x04, and every other type reports none.
		 */
		public static int convertCapability(WebtopDockType type) {
			switch (type) {
			case Lapdock100:
			case Lapdock500:
				return 0x03;
			default:
				return 0x00;
			}
		}

		/**
		 * Label kept in mConnType and written into the analytics record; some labels differ from
		 * the constant names, e.g. HDdock becomes SmartDock.
		 */
		public static String convertName(WebtopDockType type) {
			String name = "";
			switch (type) {
			case Lapdock100:
				name = "Lapdock100";
				break;
			case Lapdock500:
				name = "Lapdock500";
				break;
			case VGAConnector:
				name = "BasicDock";
				break;
			case HDdock:
				name = "SmartDock";
				break;
			case Lapdock1:
				name = "Lapdock1";
				break;
			case Lapdock1p5:
				name = "Lapdock1.5";
				break;
			case HDMI:
				name = "HDMI";
				break;
			case UNKNOWN:
			default:
				name = "unknown";
				break;
			}
			return name;
		}
	}

	/**
	 * Runs once on the Timer thread 500 ms after a lapdock dock event.
	 */
	public class OpenLapdockTimer extends TimerTask {

		public void run() {
			// Shares the service monitor with onHandleIntent, so an undock cannot change state
			// midway through the open sequence, and the task cannot run before the docking call
			// has set mLapdockState to 1.
			synchronized (DockCommService.this) {
			Log.i(TAG, "OpenLapdockTimer run()");
			// An undock handled first leaves 0 here; exiting avoids opening a link to a dock that
			// is gone.
			if (mLapdockState == 0) {
				mOpenLapdockTimer = null;
				return;
			}

			// Any result other than 1 is treated as no link, and only the dock type is read.
			if (mDockCommJni.openHidcomm() == 1) {
				mLapdockCommOpen = true;
				mUsbMouseObserver.setLapDockState(true);
                                String version = mDockCommJni.get_version();
                                last_lapdock_powertype = mDockCommJni.get_power_type();
                                last_lapdock_batterylevel = mDockCommJni.get_power_level();                           
				int brightness_level = mDockCommJni.get_brightness();
                                Log.i(TAG, "Lapdock version:" + version + " power_type: " + last_lapdock_powertype + 
										" battery_level: " + last_lapdock_batterylevel + " brightness_level: " + brightness_level);			
				// Readiness is announced with the values just read, before the charging and
				// trackpad preferences are applied.
				notifyReady(last_lapdock_powertype, last_lapdock_batterylevel, brightness_level);
				int charging_mode = getPrefChargingProfile();
				int type = mDockCommJni.get_lapdocktype();
				Log.i(TAG, "Lapdock type :" + type);
				mDockType = WebtopDockType.convert(type);
            	mConnType = WebtopDockType.convertName(mDockType);
				// Only power type 0 gets the preferred charge threshold, matching how
				// notifyLapdockChange handles a power type change to 0.
				if(last_lapdock_powertype == 0) {
					setBatterySaverChargeLevel(charging_mode);
				}
				mDockCommJni.set_trackpad(true);
				// Setting value 1 enables tap to click; any other value disables it.
				int tap_to_select_option = getTapSelectOption();
				if(tap_to_select_option == 1) {
					mDockCommJni.set_trackclicktap(true);
				}
				else {
					mDockCommJni.set_trackclicktap(false);			
				}
			} else {
				int type = mDockCommJni.get_lapdocktype();
				Log.i(TAG, "Lapdock 1.5 type:" + type);
				mDockType = WebtopDockType.convert(type);
            	mConnType = WebtopDockType.convertName(mDockType);
			}
			
			// Cleared under the lock so a later dock event sees no pending task.
			mOpenLapdockTimer = null;

			Context context = getApplicationContext();
			// Broadcast whether or not the HID link opened, so listeners learn of the lapdock even
			// when only its type could be read.
			Intent intent = new Intent(
					"android.mot.intent.action.WEBTOP_LAPDOCK_CONNECTED");
			context.sendBroadcast(intent);
			}
		}
	}

	/**
	 * Runs onHandleIntent on the service's HandlerThread, one intent at a time in arrival order.
	 */
	private final class ServiceHandler extends Handler {
		public ServiceHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			Log.i(TAG, "handleMessage()");
			onHandleIntent((Intent) msg.obj);
		}
	}

	/**
	 * Holds the service monitor like the open task; intents without an action or with other
	 * actions are ignored.
	 */
	public synchronized void onHandleIntent(Intent intent) {

		if (intent == null) {
			Log.i(TAG, "onHandleIntent(): intent is NULL");
			return;
		}
		String action = intent.getAction();
		Log.i(TAG, "onHandleIntent() action " + action);		

		if (action != null && action.equals("com.motorola.internal.intent.action.MOT_DOCK_EVENT")) {
			// A missing extra reads as 0 and is handled as an undock.
			int dockState = intent.getIntExtra("com.motorola.internal.intent.extra.DOCK_STATE", 0);
			Log.i(TAG, "MOT DOCK STATE:" + dockState);
			switch (dockState) {
			case 0:
				mLapdockState = 0;
				Log.i(TAG, "Undocked");

				// Cancelling drops a scheduled open that has not started; the mLapdockState check
				// in the task covers one already waiting for the lock.
				if (mOpenLapdockTimer != null) {
					Log.i(TAG, "mOpenLapdockTimer is non-NULL");
					mOpenLapdockTimer.cancel();
					mOpenLapdockTimer = null;
				}
				// Only an opened link is closed and reported, so undocking from a basic dock sends
				// no DOCKCOMM_NOT_AVAILABLE.
				if (mLapdockCommOpen) {
					mDockCommJni.closeHidcomm();
					notifyNotAvailable();
					mLapdockCommOpen = false;
					mUsbMouseObserver.setLapDockState(false);
				}
				mDockType = WebtopDockType.UNKNOWN;
				//Reset battery saver
				setBatterySaverChargeLevel(1);
				break;
			case 1:
				Log.i(TAG, "Docked to a basic dock");
				mDockType = WebtopDockType.VGAConnector;
            	mConnType = WebtopDockType.convertName(mDockType);
				break;
			case 4:
				Log.i(TAG, "Docked to a Superdock");
				mDockType = WebtopDockType.HDdock;
            	mConnType = WebtopDockType.convertName(mDockType);
				break;
			// A lapdock: the open is deferred 500 ms to OpenLapdockTimer, and any task already
			// pending is replaced so only one runs.
			case 5:
				if (mOpenLapdockTimer != null) {
					Log.i(TAG, "mOpenLapdockTimer is non-NULL");
					mOpenLapdockTimer.cancel();
					mOpenLapdockTimer = null;
				}
				// A new Timer each time, since a cancelled Timer cannot schedule further tasks.
				mOpenLapdockTimer = new Timer();
				mOpenLapdockTimer.schedule(new OpenLapdockTimer(), 500);
				mLapdockState = 1;
				break;
			default:
				Log.w(TAG, "invalid dockType");
				mDockType = WebtopDockType.UNKNOWN;
				break;
			}
		}
		else if (action != null && action.equals(ACTION_MOT_WEBTOP_MODE_CHANGED)) {
			// A missing states extra counts as leaving webtop mode.
			boolean webtopState = intent.getBooleanExtra("states",false);
			Log.d(TAG, "MOT WEBTOP MODE STATE:" + webtopState);
			// Entering records the start; leaving with a recorded start logs one analytics event
			// and resets it, so a leave without a prior enter, or a second leave, logs nothing.
			if(webtopState) {
				webtopStartTime = System.currentTimeMillis();
				// No dock event has set a type, so the session is labelled HDMI.
				if(mDockType == WebtopDockType.UNKNOWN ) {
					mDockType = WebtopDockType.HDMI;
					mConnType = WebtopDockType.convertName(mDockType);
				}
				Log.d(TAG, "MOT WEBTOP MODE connType:" + mConnType);
			}
			else if(webtopStartTime != 0){
				log_webtop_analytics(webtopStartTime, System.currentTimeMillis());
				webtopStartTime = 0;
			}
		}
	}

	/**
	 * The JNI object is built and initialized before the mouse observer that receives it, and the
	 * handler thread exists before onStart posts to it.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		Log.i(TAG, "onCreate()");

		mDockCommJni = new DockCommJni();
		 // Native code gets a weak reference, so DockCommJni.onDockCommMessage can reach this
		 // service without that reference keeping the service alive.
		 mDockCommJni.initialize(new WeakReference<DockCommService>(this));
        
		mReceiver = new DockCommBroadcastReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.motorola.internal.intent.action.MOT_DOCK_EVENT");
		intentFilter.addAction(ACTION_MOT_WEBTOP_MODE_CHANGED);
		registerReceiver(mReceiver, intentFilter);
		mConnType = "unknown";
		webtopStartTime = 0;

		if (LOCAL_LOGD) Log.d(TAG, "Mot usb mouse observer");
		mUsbMouseObserver = new MotUsbMouseObserver(this, mDockCommJni, this);	

		HandlerThread thread = new HandlerThread("DockCommService");
		thread.start();

		mServiceLooper = thread.getLooper();
		mServiceHandler = new ServiceHandler(mServiceLooper);
	}

	/**
	 * Every start request is queued like a received broadcast, so a dock event intent delivered
	 * through startService is handled the same way; handleMessage reads only obj, not the startId
	 * in arg1.
	 */
	public void onStart(Intent intent, int startId) {
		Log.i(TAG, "onStart()");
		Message msg = mServiceHandler.obtainMessage();
		msg.arg1 = startId;
		msg.obj = intent;
		mServiceHandler.sendMessage(msg);
		mUsbMouseObserver.startMouseObserver();
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.i(TAG, "onBind");
		return mBinder;
	}

	@Override
	public void onRebind(Intent intent) {
		Log.i(TAG, "onRebind");
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Log.i(TAG, "onUnbind");
		// return true to allow onRebind
		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i(TAG, "onDestroy()");
		unregisterReceiver(mReceiver);
		mUsbMouseObserver.stopObserving();
		// Quitting the looper ends the HandlerThread and discards intents still queued.
		mServiceLooper.quit();
	}
    
	/**
	 * Type 1 carries a battery level, 2 a power type and 3 a brightness level. Battery and power
	 * type changes both broadcast LD_BATTERY_CHANGED with both values, taking the unchanged one
	 * from the cache; e.g. a level of 40 while the cached power type is 0 sends battery_level 40
	 * and power_type 0.
	 */
	public void notifyLapdockChange(int type, int value) {
		if(LOCAL_LOGD) Log.i(TAG, "notifyLapdockChange Type:" + type + " Value:" + value);
		
		Intent notify_intent = null;
		//Battery level change
		if(type == 1) {
			notify_intent = new Intent("com.motorola.internal.intent.action.LD_BATTERY_CHANGED");
			notify_intent.putExtra("battery_level", value);
			notify_intent.putExtra("power_type", last_lapdock_powertype);
			last_lapdock_batterylevel = value;
			Log.i(TAG, "Lapdock power type change: " + value);
		}
		//Power type change
		else if(type == 2) {
			//Apply the preferred charging profile
			if(value == 0) {
				// Reapplies the user's profile, e.g. the default option 2 gives a 60 percent
				// threshold; values other than 0 and 1 leave the threshold as it is.
				int batterysaver_option = getPrefChargingProfile();
				setBatterySaverChargeLevel(batterysaver_option);
			}
			//Charge up to 100%
			else if(value == 1) {
				setBatterySaverChargeLevel(1);
			}
			notify_intent = new Intent("com.motorola.internal.intent.action.LD_BATTERY_CHANGED");
			notify_intent.putExtra("power_type", value);
			notify_intent.putExtra("battery_level", last_lapdock_batterylevel);
			last_lapdock_powertype = value;
			Log.i(TAG, "Lapdock battery level change: " + value);
		}
		//Brightness change
		else if(type == 3) {
			notify_intent = new Intent("com.motorola.internal.intent.action.LD_BRIGHTNESS_CHANGED");
			notify_intent.putExtra("brightness_level", value);	
			Log.i(TAG, "Lapdock brightness level change: " + value);
		}
		sendBroadcast(notify_intent);			
	}
    
    
	/**
	 * Posts to the HandlerThread so the receiver returns at once and all dock handling runs on one
	 * thread in order.
	 */
	public void sendDockCommMessage(Intent intent) {
		Message msg = mServiceHandler.obtainMessage();
		msg.obj = intent;
		mServiceHandler.sendMessage(msg);
	}

	/**
	 * Binder interface for clients; its methods run on the calling or binder thread, not the
	 * HandlerThread, and read the shared fields without taking the service monitor.
	 */
	private final IDockCommService.Stub mBinder = new IDockCommService.Stub() {

		// Returns 0 for UNKNOWN and otherwise the mask from convertCapability, so 3 for Lapdock100
		// or Lapdock500 and 0 for every other dock.
		public int getCapability() {			
			int dockcap = 0;
			String dockname;
			if (mDockType == WebtopDockType.UNKNOWN) {
				dockcap = 0x00;
			} else {
				dockcap = WebtopDockType.convertCapability(mDockType);
				dockname = WebtopDockType.convertName(mDockType);
				Log.i(TAG, "Dock capability " + dockcap + " Dock Name " + dockname);
			}
			return dockcap;
		}

		public boolean isBatteryCapable(int capability) {
			return (capability & 0x01) == 0x01;
		}

		public boolean isTrackpadCapable(int capability) {
			return (capability & 0x02) == 0x02;
		}

		public boolean isTrackpointerCapable(int capability) {
			return (capability & 0x04) == 0x04;
		}

		// 1 when the HID link is open, 2 otherwise; 0 is never returned.
		public int getDockCommState() {
			int state = 0;
			if(mLapdockCommOpen) {
				Log.i(TAG, "lapdock ready ");
				state = 1;
			}
			else {
				Log.i(TAG, "lapdock not available ");
				state = 2;
			}
			return state;
		}

		// Returns null when the link is closed.
		public String getDockVersion() {
			String lapdockver = null;
			if(mLapdockCommOpen) {
				lapdockver = mDockCommJni.get_version();
			}
			Log.i(TAG, "lapdock version " + lapdockver );
			return lapdockver;
		}

		// Reads the device while the link is open and refreshes the cache; otherwise returns the
		// last cached level.
		public int getBatteryLevel() {
			if(mLapdockCommOpen) {
				int batterylevel = mDockCommJni.get_power_level();
				Log.i(TAG, "lapdock battery level " + batterylevel );
				last_lapdock_batterylevel = batterylevel;			
			}
			return last_lapdock_batterylevel;
		}

		public int getPowerType() {
			if(mLapdockCommOpen) {
				int powertype = mDockCommJni.get_power_type();
				Log.i(TAG, "lapdock power type " + powertype);
				last_lapdock_powertype = powertype;
			}
			return last_lapdock_powertype;
		}

		// A closed link and a real reading of 0 both return 0.
		public int getBrightnessLevel() {
			int brightness = 0;
			if(mLapdockCommOpen) {
				brightness = mDockCommJni.get_brightness();
				Log.i(TAG, "lapdock brightness " + brightness);
			}
			return brightness;
		}

		// Returns 0 without contacting the dock when the link is closed; otherwise the native
		// result.
		public int setBrightnessLevel(int level) {
			Log.i(TAG, "set lapdock brightness to " + level);
			if(mLapdockCommOpen) {
				return mDockCommJni.set_brightness(level);
			}
			return 0;
		}

		// Unlike the getters, the track setters call native code without checking
		// mLapdockCommOpen.
		public int setTrackPad(boolean enable) {
			Log.i(TAG, "set lapdock trackpad");
			return mDockCommJni.set_trackpad(enable);

		}

		public int setTrackpadClickTap(boolean enable) {
			Log.i(TAG, "set lapdock trackpad click tap");
			return mDockCommJni.set_trackclicktap(enable);
		}

		public int setTrackPointer(boolean enable) {
			Log.d(TAG, "set lapdock trackpointer");
			return mDockCommJni.set_trackpointer(enable);
		}
		
		// Applies the option only while the link is open and the last power type is not 1, the
		// case that notifyLapdockChange pins to 100 percent.
		public void setBatterySaver(int option) {
			if(last_lapdock_powertype != 1 && mLapdockCommOpen){
				setBatterySaverChargeLevel(option);
			}
		}
		public boolean isMouseConnected() {
			//Find if any external mouse is connected
       			return mUsbMouseObserver.isExternalMouseConnected();		
		}
	};
	
	class DockCommBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (LOCAL_LOGD)
				Log.d(TAG, "Received Intent");

			sendDockCommMessage(intent);
		}
	}
	
	/**
	 * Builds one record such as [ID=DockEvent;ver=3.0;time=T;dcktype=SmartDock;stime=S;etime=E;],
	 * where T is the current time, and logs it through Checkin under MOT_DEVICE_STATS; dcktype is
	 * mConnType as it stands when the session ends.
	 */
	private void log_webtop_analytics(long stime, long etime) {
		StringBuilder sbuilder = new StringBuilder();
		sbuilder.append("[");sbuilder.append("ID");sbuilder.append("=");sbuilder.append("DockEvent");sbuilder.append(";");
		sbuilder.append("ver");sbuilder.append("=");sbuilder.append("3.0");sbuilder.append(";");
		sbuilder.append("time");sbuilder.append("=");sbuilder.append(System.currentTimeMillis());sbuilder.append(";");
		sbuilder.append("dcktype");sbuilder.append("=");sbuilder.append(mConnType);sbuilder.append(";");
		sbuilder.append("stime");sbuilder.append("=");sbuilder.append(stime);sbuilder.append(";");
		sbuilder.append("etime");sbuilder.append("=");sbuilder.append(etime);sbuilder.append(";");
		sbuilder.append("]");
		String log = sbuilder.toString();
		Log.i(TAG, "log: " + log);
		
		Context ctx = getApplicationContext();
		ContentResolver cr = ctx.getContentResolver();
		Checkin.logEvent(cr, "MOT_DEVICE_STATS", log);
	}

	//This method is used for setting battery charging threshold
	private void setBatterySaverChargeLevel(int option) {
		// Option 2 gives 60 and 3 gives 30; 1 and any other option, e.g. 0 or 5, keep 100. The
		// native return code is only logged.
		int batterysaver_chargelevel = 100;
		switch(option) {
			//Never stop charging option
			case 1: batterysaver_chargelevel = 100;break;
			//60%
			case 2: batterysaver_chargelevel = 60;break;
			//30%
			case 3: batterysaver_chargelevel = 30;break;
			default: break;
		}
		int rc = BatteryManagerNative.setBatteryThresholdNative(batterysaver_chargelevel);
		Log.i(TAG, "Setting the Battery threshold to : " + batterysaver_chargelevel + " rc = " + rc);				
	}
	
	//Read the phone charging profile from settings
	private int getPrefChargingProfile() {
		// Stays 2 when the setting is absent, so a missing setting yields a 60 percent threshold.
		int option = 2;//Default option is 60% charging profile
		Context context = getApplicationContext();
		ContentResolver cr = context.getContentResolver();
		try {
			option = MotorolaSettings.getInt(cr, "lapdock_charging_mode");
		} catch (MotorolaSettings.SettingNotFoundException ex) {
			Log.i(TAG, "Using default battery saver option");
		}
		Log.i(TAG, "phone charge option: " + option);		
		return option;
	}

	//Read the tap select option from settings
	private int getTapSelectOption() {
		int tap_option = 1;//Default option is tap to click
		Context context = getApplicationContext();
		ContentResolver cr = context.getContentResolver();
		// The default 1 applies when the setting is absent.
		tap_option = MotorolaSettings.getInt(cr, "tap_to_select",1);
		Log.i(TAG, "tap select option: " + tap_option);		
		return tap_option;
	}
	
	//Notify ready
	private void notifyReady(int batterytype, int batterylevel, int brightness_level) {	
		// Sent once for each successful link open, from the open task.
		Log.i(TAG, "notifyReady power_type:" + batterytype + " battery_level:" + batterylevel + " brightness level" + brightness_level);	
		Intent notify_intent = new Intent("com.motorola.internal.intent.action.DOCKCOMM_READY");
		notify_intent.putExtra("power_type", batterytype);
		notify_intent.putExtra("battery_level", batterylevel);
		notify_intent.putExtra("brightness_level", brightness_level);	
		sendBroadcast(notify_intent);
	}
	
	//Notify not available
	private void notifyNotAvailable() {	
		// Sent on undock only if the link had been opened.
		Log.i(TAG, "notifyNotAvailable ");	
		Intent notify_intent = new Intent("com.motorola.internal.intent.action.DOCKCOMM_NOT_AVAILABLE");
		sendBroadcast(notify_intent);
	}


}
