/*
 * Reads device, SIM and Wi-Fi identifiers, plus the default locale and time zone, as strings. The
 * constructor fetches a content resolver, the telephony service and the Wi-Fi service from the
 * activity once. The identifier getters then query those stored handles, while the locale and time
 * zone getters read JVM defaults.
 */
package com.syvivex.androidsiminfo;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.Locale;
import java.util.TimeZone;

public class AndroidSimInfo {
	private ContentResolver contentResolver;
	private TelephonyManager telephonyManager;
	private WifiManager wifiManager;

	/**
	 * Builds a new instance on every call; nothing is cached or shared.
	 */
	public static AndroidSimInfo GetInstance(Activity mainActivity) {
		return new AndroidSimInfo(mainActivity);
	}

	AndroidSimInfo (Activity mainActivity) {
		contentResolver = mainActivity.getContentResolver();
		telephonyManager = (TelephonyManager) mainActivity.getSystemService(Context.TELEPHONY_SERVICE);
		// The Wi-Fi service is taken from the application context, while the telephony service
		// comes from the activity itself.
		wifiManager = (WifiManager) mainActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE); 
	}
	
	public String GetAndroidId(){
		return Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID);
	}
	

	public String GetMacAddress() {
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		return wifiInfo.getMacAddress();
	}

	public String GetICCID() {
		return telephonyManager.getSimSerialNumber();
	}

	public String GetIMEI() {
		return telephonyManager.getDeviceId();
	}

	public String GetIMSI() {
		return telephonyManager.getSubscriberId();
	}

	public String GetLocale() {
		// Locale.toString joins language and country with an underscore, for example "en_US".
		return Locale.getDefault().toString();
	}

	public String GetTimeZone() {
		TimeZone timeZone = TimeZone.getDefault();
		// Returns a zone ID string such as "Europe/Paris" rather than an offset.
		return timeZone.getID();
	}
}
