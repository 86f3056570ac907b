/*
 * Presents a list of lapdock test actions and runs the one the user taps. Each row's position
 * becomes a TestCase by ordinal, so testDescription and the enum constants must stay in the same
 * order. Get and set actions call the remote IDockCommService. That service is usable only after
 * the binding started in onCreate has delivered its binder. Broadcast actions send the battery,
 * brightness and webtop intents, and the inner receiver registered in onStart logs the battery and
 * brightness ones.
 */
package com.motorola.dockcomm;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

public class DockCommTest extends ListActivity
{
	/**
	 * Action of the webtop mode broadcasts; its boolean "states" extra is true for start and false
	 * for end.
	 */
	private static String ACTION_MOT_WEBTOP_MODE_CHANGED = "android.mot.intent.action.WEBTOP_MODE_CHANGED";
	/**
	 * Static, so it is shared by every instance of the activity; only DockCommServiceConnection
	 * sets and clears it, and while it is null every list tap is ignored.
	 */
	private static IDockCommService mDockCommService = null;
	/**
	 * Starts at 60 and moves in steps of 10; the battery up and down rows both change this one
	 * counter.
	 */
	int batteryLevel = 60;
	/**
	 * Brightness level sent by the brightness up and down rows, starting at 80 and stepping by 10.
	 */
	int brightnessLevel = 80;
	/**
	 * Entry i is handled by TestCase constant i, so adding or reordering a row needs the same
	 * change in the enum.
	 */
	String[] testDescription = {"Get Lapdock Version",
					
								 "Get Lapdock Capability",
								 "Get Power Type",
								 "Get Battery Level",
								 "Get Brightness",
								 "Set Brightness",
								 "Set Trackpad On",
								 "Set Trackpad Off",
								 "Set Trackpad tap click On",
								 "Set Trackpad tap click Off",
								 "Send Battery Change Intent (+)",
								 "Send Battery Change Intent (-)",
								 "Send Power Plugged-in Intent",
								 "Send Power Plugged-out Intent",
								 "Send Brightness Change Intent (+)",
								 "Send Brightness Change Intent (-)",
								 "Send WEBtop start Intent ",
								 "Send WEBtop end  Intent "
								 };
						
  /**
   * Created lazily in onStart and used for both filters; onDestroy unregisters it and clears the
   * field.
   */
  private IntentBroadcastReceiver mReceiver =null;
  /**
   * Kept so onDestroy can pass the same connection object to unbindService.
   */
  private ServiceConnection mConnection = null;

    public void onCreate(Bundle icicle) 
    {
        super.onCreate(icicle);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, testDescription);
        setListAdapter(adapter);
        // The bind uses the application context, so onDestroy unbinds it.
        connectToService(); // Bind our service
    }
 
    // Initialization of the registrationobjects:
    public void onStart() 
    {
        super.onStart();
        if (mReceiver == null) {
            mReceiver = new IntentBroadcastReceiver();
        }

        // Two filters, one per lapdock action, are registered with the same receiver so it gets
        // both battery and brightness changes.
        IntentFilter f = new IntentFilter();
        f.addAction( "com.motorola.internal.intent.action.LD_BATTERY_CHANGED");
        registerReceiver(mReceiver, f);
        
        f = new IntentFilter();
        f.addAction("com.motorola.internal.intent.action.LD_BRIGHTNESS_CHANGED");
        registerReceiver(mReceiver, f);
    }
    
    public void onDestroy() 
    {
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
            mReceiver = null;
        }
        // Uses the application context, the same context connectToService bound with.
        getApplicationContext().unbindService(mConnection);
        super.onDestroy();
    }

    /**
     * Binds to DockCommService by explicit package and class name; BIND_AUTO_CREATE starts the
     * service if it is not running. The binder arrives later in onServiceConnected, so the service
     * is not usable right after this returns.
     */
    private void connectToService()
    {
    	Context application = getApplicationContext();
        Intent i = new Intent();
        i.setClassName("com.motorola.dockcomm", "com.motorola.dockcomm.DockCommService");
        mConnection = new DockCommServiceConnection();
        application.bindService(i, mConnection, Context.BIND_AUTO_CREATE);

    }

	/**
	 * One constant per list row, in the same order as testDescription, plus INVALID for positions
	 * that match no row.
	 */
	public enum TestCase
	{
		// GET APIs
		GET_LAPDOCK_VERSION,
		GET_CAPABILITY,
		GET_POWER_TYPE,
		GET_BATTERY_LEVEL,
		GET_BRIGHTNESS,
		
		// SET APIs						 
		SET_BRIGHTNESS,
		SET_TRACKPAD_ON,
		SET_TRACKPAD_OFF,
		SET_TRACKTAPCLICK_ON,
		SET_TRACKTAPCLICK_OFF,
		
		// Test intents
		SEND_BATTERY_UP_INTENT,
		SEND_BATTERY_DOWN_INTENT,
		SEND_POWER_PLUGIN_INTENT,
		SEND_POWER_PLUGOUT_INTENT,
		SEND_BRIGHTNESS_UP_INTENT,
		SEND_BRIGHTNESS_DOWN_INTENT,
		SEND_WEBTOP_START_INTENT,
		SEND_WEBTOP_END_INTENT,

		INVALID;

		/**
		 * Scans values() for the constant whose ordinal equals the list position; position 0 gives
		 * GET_LAPDOCK_VERSION and position 3 gives GET_BATTERY_LEVEL. A position with no match,
		 * such as -1 or 18, returns INVALID, which reaches the default case.
		 */
		public static TestCase convert(int ordinal)
		{
			for( TestCase value : TestCase.values() )
			{
				if( value.ordinal() == ordinal )
				{
					return value;
				}
			}
			return INVALID;
		}
	}

    @Override
    protected void onListItemClick(ListView listview, View view, int position, long id) 
    {
		TestCase testType = TestCase.convert(position);

		// All actions, even the broadcast ones that never call the service, are skipped while the
		// binding is not connected.
		if (mDockCommService != null) 
		{
			switch (testType)
			{
					case GET_CAPABILITY:
					{
						try
						{

							// The raw capability value is passed back to the service to test each
							// capability, and the number itself is shown in the toast.
							int cap = mDockCommService.getCapability(); 
							if (mDockCommService.isTrackpointerCapable(cap) )
								Log.v("DockCommTest","Lapdock is trackpointer capable");
							if (mDockCommService.isTrackpadCapable(cap))
								Log.v("DockCommTest","Lapdock is trackpad capable");
							if (mDockCommService.isBatteryCapable(cap))
								Log.v("DockCommTest","Lapdock is battery capable");

							Toast.makeText(this, "Lapdock Capability " + cap, Toast.LENGTH_LONG).show(); 
						} catch (android.os.RemoteException e) {
							// A failed remote call is only logged; no toast is shown.
							Log.v("DockCommTest","DockComm Service Exception");
						}
						break;
					}

					case GET_LAPDOCK_VERSION:
					{
						try
						{
							String version = mDockCommService.getDockVersion();
							Toast.makeText(this, "Lapdock version is " + version, Toast.LENGTH_LONG).show(); 
						} catch (android.os.RemoteException e) {
							Log.v("DockCommTest","DockComm Service Exception");
						}
						break;
					}

					case SEND_BATTERY_UP_INTENT:
					{
					   Intent batterylevel = new Intent("com.motorola.internal.intent.action.LD_BATTERY_CHANGED");
					   // Incremented before sending, so from 60 the first tap sends 70; once 100
					   // has been sent the counter resets to 10, so the next up tap sends 20.
					   batteryLevel += 10;
					   batterylevel.putExtra("battery_level", batteryLevel);
					   sendBroadcast(batterylevel);
					   Toast.makeText(this, "Sent battery level " + batteryLevel + " intent" , Toast.LENGTH_LONG).show(); 
					   if( batteryLevel == 100 )
					   {
						   batteryLevel = 10;
					   }
					   break;					   
					}

					case SEND_BATTERY_DOWN_INTENT:
					{
					   Intent batterylevel1 = new Intent("com.motorola.internal.intent.action.LD_BATTERY_CHANGED");
					   // Decremented before sending; once 0 has been sent the counter becomes 100,
					   // so the next down tap sends 90.
					   batteryLevel -= 10;
					   batterylevel1.putExtra("battery_level", batteryLevel);
					   sendBroadcast(batterylevel1);
					   Toast.makeText(this, "Sent battery level " + batteryLevel + " intent" , Toast.LENGTH_LONG).show(); 
					   if( batteryLevel == 0 )
					   {
						   batteryLevel = 100;
					   }
					   break;					   
					}

					case SEND_POWER_PLUGIN_INTENT:
					{
					    // Uses the battery-changed action with only a power_type extra (1 here, 0
					    // for plug-out), so the receiver logs battery_level as its default of 0.
					    Intent powerplugin = new Intent("com.motorola.internal.intent.action.LD_BATTERY_CHANGED");
					    powerplugin.putExtra("power_type", 1);
					    sendBroadcast(powerplugin);
					    Toast.makeText(this, "Sent power pluggedin intent" , Toast.LENGTH_LONG).show(); 
					    break;
					}

					case SEND_POWER_PLUGOUT_INTENT:
					{
					   Intent powerplugin = new Intent("com.motorola.internal.intent.action.LD_BATTERY_CHANGED");
					   powerplugin.putExtra("power_type", 0);
					   sendBroadcast(powerplugin);
					   Toast.makeText(this, "Sent power plugged out intent" , Toast.LENGTH_LONG).show(); 
					   break;					   
					}

					case SEND_BRIGHTNESS_UP_INTENT:
					{
						Intent brightnesslevel = new Intent("com.motorola.internal.intent.action.LD_BRIGHTNESS_CHANGED");
						// From 80 the first up tap sends 90 and the second sends 100, after which
						// the counter becomes 10.
						brightnessLevel += 10;
						brightnesslevel.putExtra("brightness_level", brightnessLevel);
						sendBroadcast(brightnesslevel);
						Toast.makeText(this, "Sent brightness level " + brightnessLevel + " intent" , Toast.LENGTH_LONG).show(); 
						if( brightnessLevel == 100 )
						{
							brightnessLevel = 10;
						}
						break;
					}
					case SEND_BRIGHTNESS_DOWN_INTENT:
					{
						Intent brightnesslevel1 = new Intent("com.motorola.internal.intent.action.LD_BRIGHTNESS_CHANGED");
						// From 80, down taps send 70, 60 and so on; once 10 has been sent the
						// counter becomes 100, so the next down tap sends 90.
						brightnessLevel -= 10;
						brightnesslevel1.putExtra("brightness_level", brightnessLevel);
						sendBroadcast(brightnesslevel1);
						Toast.makeText(this, "Sent brightness level " + brightnessLevel + " intent" , Toast.LENGTH_LONG).show(); 
						if( brightnessLevel == 10 )
						{
							brightnessLevel = 100;
						}
						break;
					}
					case SEND_WEBTOP_START_INTENT:
					{
						Intent WebTop_start_states = new Intent(ACTION_MOT_WEBTOP_MODE_CHANGED);
				   		WebTop_start_states.putExtra("states", true);
						sendBroadcast(WebTop_start_states);
						Toast.makeText(this, "Sent webtop start intent " , Toast.LENGTH_LONG).show(); 
						break;
					}
					case SEND_WEBTOP_END_INTENT:
					{
						Intent WebTop_end_states = new Intent(ACTION_MOT_WEBTOP_MODE_CHANGED);
						WebTop_end_states.putExtra("states", false);
						sendBroadcast(WebTop_end_states);
						Toast.makeText(this, "Sent webtop end intent " , Toast.LENGTH_LONG).show(); 
						break;
					}

					case GET_POWER_TYPE:
					{
						int powertype;
						try
						{
							powertype = mDockCommService.getPowerType();
							Toast.makeText(this, "Lapdock Power Type " + powertype, Toast.LENGTH_LONG).show(); 
						}
						catch (android.os.RemoteException e)
						{
							Log.v("DockCommTest","DockComm Service exception");
						}
						break;
					}

					case GET_BATTERY_LEVEL:
					{
						int battery_level;
						try
						{
							battery_level = mDockCommService.getBatteryLevel();
							Toast.makeText(this, "Lapdock Battery Level " + battery_level, Toast.LENGTH_LONG).show(); 						
						}
						catch (android.os.RemoteException e)
						{
							Log.v("DockCommTest","DockCommService exception");
						}
						break;
					}

					case GET_BRIGHTNESS:
					{
						int brightness_level;
						try
						{
							brightness_level = mDockCommService.getBrightnessLevel();
							Toast.makeText(this, "Lapdock brightness level " + brightness_level, Toast.LENGTH_LONG).show(); 
						}
						catch (android.os.RemoteException e)
						{
							Log.v("DockCommTest","DockCommService exception");
						}
						break;
					}

					case SET_BRIGHTNESS:
					{
						int rc;
						try
						{
							// Always requests level 80 and shows the integer the service returns.
							rc = mDockCommService.setBrightnessLevel(80);
							Toast.makeText(this, "Brightness level set to 80 rc = " + rc, Toast.LENGTH_LONG).show(); 
						}
						catch (android.os.RemoteException e)
						{
							Log.v("DockCommTest","DockCommService exception");
						}
						break;
					}

					case SET_TRACKPAD_ON:
					{
						int rc;
						try
						{
							rc = mDockCommService.setTrackPad(true);
							Toast.makeText(this, "Set Trackpad to On rc= " + rc, Toast.LENGTH_LONG).show(); 
						}
						catch (android.os.RemoteException e)
						{
							Log.v("DockCommTest","DockCommService exception");
						}
						break;
					}

					case SET_TRACKPAD_OFF:
					{
						int rc;
						try
						{
							rc = mDockCommService.setTrackPad(false);
							Toast.makeText(this, "Set Trackpad to Off rc= " + rc, Toast.LENGTH_LONG).show(); 
						}
						catch (android.os.RemoteException e)
						{
							Log.v("DockCommTest","DockCommService exception");
						}
						break;
					}

					case SET_TRACKTAPCLICK_ON:
					{
						int rc;
						try
						{
							// Turns tap-to-click on; the service's return code is shown as rc.
							rc = mDockCommService.setTrackpadClickTap(true);
							Toast.makeText(this, "Set Trackpointer to On rc= " + rc, Toast.LENGTH_LONG).show(); 
						}
						catch (android.os.RemoteException e)
						{
							Log.v("DockCommTest","DockCommService exception");
						}
						break;
					}

					case SET_TRACKTAPCLICK_OFF:
					{
						int rc;
						try
						{
							rc = mDockCommService.setTrackpadClickTap(false);
							Toast.makeText(this, "Set Trackpointer to Off rc= " + rc, Toast.LENGTH_LONG).show(); 
						}
						catch (android.os.RemoteException e)
						{
							Log.v("DockCommTest","DockCommService exception");
						}
						break;
					}

					// INVALID does nothing here.
					default:
						break;
				}
		}
    }

    /**
     * This class implements ServiceConnection
     */
    private class DockCommServiceConnection implements ServiceConnection {
        /**
         * Wraps the raw binder in the IDockCommService proxy and stores it in the static field,
         * which enables the list actions.
         */
        public void onServiceConnected(ComponentName className, android.os.IBinder service) 
		{
            mDockCommService = IDockCommService.Stub.asInterface(service);
        }

        public void onServiceDisconnected(ComponentName className) 
		{
            // Cleared when the connection to the service is lost, so taps are ignored until it
            // reconnects.
            mDockCommService = null;
        }
    }

    /**
     * Logs the lapdock battery and brightness broadcasts, including those this activity sends
     * itself.
     */
    class IntentBroadcastReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
			int battery_level;
			int battery_type;
			int brightness_level;
			
            String action = intent.getAction();
			// Intents with no action match neither branch and are ignored.
			if (action != null && action.equals("com.motorola.internal.intent.action.LD_BATTERY_CHANGED"))
			{
				// Missing extras read as 0, so a power intent logs level 0 and a battery-level
				// intent logs type 0.
				battery_level = intent.getIntExtra("battery_level", 0);
				battery_type = intent.getIntExtra("power_type", 0);
				Log.v("DockCommTest", "Received ACTION_DOCKCOMM_BATTERY_CHANGED intent battery_level = " +
				battery_level + " battery type = " + battery_type);
			}
			else if (action != null && action.equals("com.motorola.internal.intent.action.LD_BRIGHTNESS_CHANGED"))
			{
				brightness_level = intent.getIntExtra("brightness_level", 0);
				Log.v("DockCommTest", "Received ACTION_DOCKCOMM_BRIGHTNESS_CHANGED intent brightness_level = " + brightness_level);
			}
        }  
    }
}
