/*
 * Starts DockCommService from the application's onCreate, 200 ms later on the main thread through
 * a Handler, using an explicit component.
 */
package com.motorola.dockcomm;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

public class DockComm extends Application {
	final String TAG = "DockComm";

	private Handler mHandler = null;

	private Runnable mTriggerDockCommService = null;

	@Override
	public void onCreate() {
		Log.i(TAG, "onCreate");
		super.onCreate();
		// start the service after a short delay
		mTriggerDockCommService = new Runnable() {
			public void run() {

				Intent startIntent = new Intent();
				startIntent.setClass(DockComm.this, DockCommService.class);
				// setComponent replaces the component set by setClass, so the service is named by
				// its package and class strings; both point at the same service.
				startIntent.setComponent(new ComponentName(
						"com.motorola.dockcomm",
						"com.motorola.dockcomm.DockCommService"));
				startService(startIntent);
			}
		};
		mHandler = new Handler();
		// Start the initialization
		mHandler.postDelayed(mTriggerDockCommService, 200);
	}

}
