/*
 * Tracks mouse input devices found through kernel uevents and a startup scan of /sys/dev/char,
 * keeping their numbers as keys of mUsbMouseDevices. With three or more entries an external mouse
 * counts as connected. That state is posted to a background handler, which shows or cancels a
 * notification and turns the lapdock trackpad off or on through DockCommJni. startMouseObserver
 * must run first, because it creates the handler the other paths post to. setLapDockState reports
 * whether lapdock communication is open, which decides whether the trackpad can be disabled.
 */
package com.motorola.dockcomm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.os.UEventObserver;
import android.util.Log;

import com.motorola.android.provider.MotorolaSettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.ConcurrentHashMap;

public class MotUsbMouseObserver extends UEventObserver
{
	/**
	 * Keys are mouse device numbers and values are always 0; both the uevent thread and
	 * DeviceCheckThread write it.
	 */
	private ConcurrentHashMap<Integer, Integer> mUsbMouseDevices = new ConcurrentHashMap<Integer, Integer>();
	private DockCommJni mDockCommJni = null;
	private DockCommService mDockCommService = null;
	private final Context mContext;
	/**
	 * Polled by UsbMouseConnected before it disables the trackpad.
	 */
	private boolean mLapdockCommOpen = false;
	private boolean mMouseConnected = false;
	/**
	 * Prevents posting the notification twice and lets cancel run only when it is shown.
	 */
	private boolean mMouseNotificationShown = false;
	private MotMouseHandler mHandler;
	private NotificationManager mNotificationManager;

	public MotUsbMouseObserver(Context context, DockCommJni dockCommJni, DockCommService dockService)
	{
		mContext = context;
		mDockCommJni = dockCommJni;
		mDockCommService = dockService;
	}

	/**
	 * Creates the handler thread before starting to observe and before the scan, so both find
	 * mHandler set.
	 */
	public void startMouseObserver()
	{
		Log.v("DockComm", "startMouseObserver");
		HandlerThread thread = new HandlerThread("MotUsbMouseObserver",Process.THREAD_PRIORITY_BACKGROUND);
		thread.start();
		mHandler = new MotMouseHandler(thread.getLooper());
		startObserving("SUBSYSTEM=input");
		new DeviceCheckThread().start();
	}

	public void onUEvent(UEvent event)
	{
		Log.v("DockComm", "enter onUEvent(), get event ====> " + event);
		// Stays -1 for actions other than add and remove, which then change nothing.
		int state = -1;
		try 
		{
			String action = event.get("ACTION");
			String devpath = event.get("DEVPATH");
			String devname = event.get("DEVNAME");

			if (action == null || devpath == null || devname == null)
				return;

	        if (action.equals("add")) 
			{
		        state = 1;
				Log.v("DockComm", "state = add");
			}
	        else if (action.equals("remove"))
			{
		        state = 0;
				Log.v("DockComm", "state = remove");
		    }
	        
	        // Only mouse nodes count, and one under /devices/virtual/ counts only if its path
	        // contains bluetooth.
	        if (devname.indexOf("input/mouse") != -1 && 
	        		(!devpath.startsWith("/devices/virtual/") || devpath.indexOf("bluetooth") != -1))
	        {
	        	// Takes the text after the last 'e', so input/mouse2 gives 2; a non-numeric tail
	        	// throws NumberFormatException, caught below.
	        	int devnum = Integer.parseInt(devname.substring(devname.lastIndexOf("e") + 1));
	        	if (state == 0)
	        	{
	        		mUsbMouseDevices.remove(devnum);
	        		// Disconnect is reported only when the removal leaves exactly two entries;
	        		// going from four to three reports nothing.
	        		if (mUsbMouseDevices.size() == 2)
	        		{
	        			Log.d("DockComm", "a mouse was disconnected " + devnum);
	        			mMouseConnected = false;
	        			mHandler.updateMouseConnectState(mMouseConnected);
	        		}
	        	}
	        	else if (state == 1)
	        	{
	        		mUsbMouseDevices.put(devnum, 0);
					// Every add that leaves three or more entries posts connected again;
					// updateMouseNotification skips a duplicate notification.
					if (mUsbMouseDevices.size() >= 3)
					{
						mMouseConnected = true;
						Log.d("DockComm", "An external mouse is plugged!"); 
						mHandler.updateMouseConnectState(mMouseConnected); 
					}
	        	}
	        }  			
		} 
		catch(NumberFormatException e)
		{
			Log.e("DockComm", "Could not parse switch state from event " + event);
		}
	}

	public void setLapDockState(boolean state) 
	{
		mLapdockCommOpen = state;
	}

	public boolean isExternalMouseConnected() 
	{
		return (mUsbMouseDevices.size() >= 3);
	}

	private void UsbMouseConnected()
	{
		// Runs on the handler thread; with the default of 0 only the notification changes.
		int disableTrackpad = MotorolaSettings.getInt(mContext.getContentResolver(), "lapdock_disable_trackpad", 0);
		
		updateMouseNotification(); 
		Log.v("DockComm", "mouse connected lapdock ready state=" + mLapdockCommOpen + " disableTrackpad=" + disableTrackpad);
		
		if (disableTrackpad == 1)
		{
			int nb_tries = 0;
			// Waits up to four times 500 ms, about two seconds, for lapdock communication to open,
			// sleeping the handler thread meanwhile.
			while (!mLapdockCommOpen && nb_tries < 4)// wait max 2 sec
			{
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					Log.e("DockComm", "InterruptedException catched");
				}
				nb_tries++;
				Log.v("DockComm", "LapDock Comm not opened.");
			}
			
			if (mLapdockCommOpen)
			{		
				int rc = mDockCommJni.set_trackpad(false);
				Log.d("DockComm", "disable Trackpad result=" + rc);
			} else {
				Log.d("DockComm", "Lapdock Comm not open, trackpad not set");
			}
		}
	}
	
	private void UsbMouseDisconnected() 
	{
		Log.v("DockComm", "mouse disconnected lapdock ready state=" + mLapdockCommOpen);
		updateMouseNotification();
		// trying to re-enable the trackpad
		int rc = mDockCommJni.set_trackpad(true);
		Log.d("DockComm", "Enable Trackpad result=" + rc);
	}
	
	private void updateMouseNotification() 
	{
		// Cancelling depends on notify and cancel using the same id, the title string resource.
		mNotificationManager = (NotificationManager)(mContext.getSystemService(Context.NOTIFICATION_SERVICE));
		if (mNotificationManager == null)
			return;
		if (mMouseConnected) 
		{
			if (!mMouseNotificationShown) 
			{
				Resources r = mContext.getResources();
				CharSequence title = r.getText(R.string.adb_active_notification_title);
				CharSequence message = r.getText(R.string.adb_active_notification_message);

				Notification notification = new Notification();
				notification.icon = R.drawable.ic_pointing_hid;
				notification.when = 0;
				notification.flags = Notification.FLAG_AUTO_CANCEL;
				notification.tickerText = title;
				notification.defaults = 0; // please be quiet
				notification.sound = null;
				notification.vibrate = null;
				
				// Tapping the notification opens the settings language screen as a new task.
				Intent intent = Intent.makeRestartActivityTask(new ComponentName("com.android.settings", "com.android.settings.LanguageSettings"));
				PendingIntent pi = PendingIntent.getActivity(mContext, 0, intent, 0);
				notification.setLatestEventInfo(mContext, title, message, pi);
				mMouseNotificationShown = true;
				mNotificationManager.notify(R.string.adb_active_notification_title, notification);
			}
		} 
		else if (mMouseNotificationShown) 
		{
			mMouseNotificationShown = false;
			mNotificationManager.cancel(R.string.adb_active_notification_title);
		}
	}
	
	private final class MotMouseHandler extends Handler 
	{

		public MotMouseHandler(Looper looper)
		{
			super(looper);
		}

		public void updateMouseConnectState(boolean connectState)
		{
			// Drops a still-pending state message so only the latest connect state is handled.
			removeMessages(0);			
			Message m = Message.obtain(this, 0);			
			m.arg1 = connectState ? 1 : 0;
			sendMessage(m);		
		}

		public void handleMessage(Message msg) 
		{
			switch(msg.what) 
			{
				case 0: 
				{				
					if (msg.arg1 == 1)
						UsbMouseConnected();
					else	
						UsbMouseDisconnected();
					break;
				}
			}
		}
	 }

	class DeviceCheckThread extends Thread
	{
		public void run()
		{			
			// Reads the uevent file of each char device named with major 13 to find mice present
			// before observing began.
			File dir = new File("/sys/dev/char");
			if (dir == null)
				return;
			File[] files = dir.listFiles();
			if (files == null)
				return;

			for (int i = 0; i < files.length; i++)
			{
				File file = files[i];
				String filename = file.getName();
				if (filename == null)
					continue;
				if (filename.indexOf("13:") == 0)
				{
					Log.v("DockComm", " a /dev/hid found: " + filename);
					InputStreamReader isr = null;
			        try 
			        {
			        	File infile = new File("/sys/dev/char/" + filename + "/uevent"); 
			        	if (infile == null || !infile.exists())
			        		continue;
						isr = new InputStreamReader(new FileInputStream("/sys/dev/char/" + filename + "/uevent"));
						char[] inbuf = new char[1024];
						int cnt = isr.read(inbuf, 0, 1024);
						if (cnt > 0)
						{
							String answer = new String(inbuf, 0, cnt).trim();
							if (answer.indexOf("DEVNAME=input/mouse") != -1)
							{
								if ( answer.indexOf("DEVPATH=/devices/virtual/") == -1 || answer.indexOf("bluetooth") != -1)
								{
									// Parses everything after "mouse" to the end of the trimmed
									// text, so a file ending in DEVNAME=input/mouse1 gives 1; any
									// text after the name fails the parse and the entry is
									// skipped.
									int devnum = Integer.parseInt(answer.substring(answer.indexOf("mouse") + 5));
					        		mUsbMouseDevices.put(devnum, 0);
									Log.v("DockComm", "A mouse detected: mouse" + devnum); 
								}
							}
						}
					} catch (IOException e) {
						e.printStackTrace();
					} catch(NumberFormatException e) {
						Log.e("DockComm", "Could not parse mouse number ");
					} finally {
				        if (isr != null) {
				            try {
				            	isr.close();
				            } catch (IOException e) {
				            }
				        }
				    }
				}
			}
			// Posts connected once after the scan if three or more entries are known; fewer posts
			// nothing.
			if (mUsbMouseDevices.size() >= 3)
			{
				mMouseConnected = true;
				Log.d("DockComm", "An external mouse is plugged!"); 
				mHandler.updateMouseConnectState(mMouseConnected); 
			}
		}
	}
}
