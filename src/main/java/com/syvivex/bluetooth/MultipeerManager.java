package com.syvivex.bluetooth;

import android.content.Intent;

/**
 * Bluetooth peer connections. Only the result of its own request is claimed here, so every other
 * activity result goes on to the next handler.
 */
public class MultipeerManager {
	private static final int REQUEST_ENABLE_BLUETOOTH = 20301;

	public static boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return requestCode == REQUEST_ENABLE_BLUETOOTH;
	}
}
