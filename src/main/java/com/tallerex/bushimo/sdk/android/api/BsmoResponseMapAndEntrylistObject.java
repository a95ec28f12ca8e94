package com.tallerex.bushimo.sdk.android.api;

import java.util.HashMap;

/**
 * A response's list at the requested key, and its other top-level keys as strings.
 */
public class BsmoResponseMapAndEntrylistObject {
	public BsmoResponseListObject entrylist;
	public HashMap<String, String> map = new HashMap<String, String>();
}
