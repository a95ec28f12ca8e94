/*
 * Sends debug messages to Android's log under the caller's tag.
 */
package com.tallerex.bushimo.sdk.android.impl.util;

import android.util.Log;

public class BsmoLogUtil {
	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}
}
