/*
 * Stand-in for the maker's settings store (MotorolaSettings), which the phone's framework provides.
 * It hands each call on to android.provider.Settings.System, which the host serves.
 */
package com.motorola.android.provider;

import android.content.ContentResolver;
import android.provider.Settings;
import android.util.AndroidException;

public final class MotorolaSettings {

	public static class SettingNotFoundException extends AndroidException {
		public SettingNotFoundException(String name) {
			super(name);
		}
	}

	public static int getInt(ContentResolver cr, String name) throws SettingNotFoundException {
		try {
			return Settings.System.getInt(cr, name);
		} catch (Settings.SettingNotFoundException e) {
			throw new SettingNotFoundException(name);
		}
	}

	public static int getInt(ContentResolver cr, String name, int def) {
		return Settings.System.getInt(cr, name, def);
	}
}
