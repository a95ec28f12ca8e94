package com.tallerex.bushimo.sdk.android.impl.util;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Shared state of the SDK: the UI thread's handler and the activity the SDK's screens start from.
 */
public class BsmoHelpers {
	public static Handler uiHandler = new Handler(Looper.getMainLooper());

	private static Activity currentActivity;

	public static void setCurrentActivity(Activity activity) {
		currentActivity = activity;
	}
}
