package com.tallerex.bushimo.sdk.android.api;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A JSON array of objects parsed into maps of strings, with the JSON text it was parsed from.
 */
public class BsmoResponseListObject {
	public ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
	public String jsonString;
}
