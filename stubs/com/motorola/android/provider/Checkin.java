/*
 * Stand-in for the maker's analytics service (Checkin), which the phone's framework provides.
 * It records each event in the log, under the tag "Checkin".
 */
package com.motorola.android.provider;

import android.content.ContentResolver;
import android.util.Log;

public final class Checkin {

	public static void logEvent(ContentResolver cr, String tag, String value) {
		Log.i("Checkin", tag + " " + value);
	}
}
