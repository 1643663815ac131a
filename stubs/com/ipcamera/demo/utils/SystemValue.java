/*
 * Stand-in for the camera SDK's SystemValue: the camera that the app connects to, read from the
 * same settings as PopupMsg.ReadSettings.
 */
package com.ipcamera.demo.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SystemValue {
	public static String deviceName = null;
	public static String deviceId = null;
	public static String devicePass = null;
	public static int lastStatus;

	public static void ReadPreferns(Context context) {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		deviceName = sharedPrefs.getString("UserName", "admin");
		deviceId = sharedPrefs.getString("DeviceId", "");
		devicePass = sharedPrefs.getString("Devicepass", "000000");
	}
}
