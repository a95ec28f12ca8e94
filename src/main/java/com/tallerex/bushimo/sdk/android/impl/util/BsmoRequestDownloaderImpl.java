/*
 * Runs one form POST or one file GET on a new thread, then hands the outcome back on the UI thread
 * through BsmoHelpers.uiHandler. For a POST, parse picks the shape of the result from whichever
 * listener field is non-null, and deliver passes it to the listener it picks and, while
 * isNotificationFlg is set, to the notification center under the caller's url. For a download,
 * callbackAction or callbackErrorAction is invoked reflectively with url and contents when
 * isNotify is set. The caller sets the public fields before starting, and using stays true from
 * the start call until the UI-thread step finishes.
 */
package com.tallerex.bushimo.sdk.android.impl.util;

import com.tallerex.bushimo.sdk.android.api.BsmoNotificationCenter;
import com.tallerex.bushimo.sdk.android.api.BsmoOnRequestResultListener;
import com.tallerex.bushimo.sdk.android.api.BsmoResponseListObject;
import com.tallerex.bushimo.sdk.android.api.BsmoResponseMapAndEntrylistObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One request or file download, run on a background thread. Its result is handed on on the UI
 * thread: to the listener that is set, to the notification center under the caller's url, or to
 * the reflective callback of a file download.
 */
public class BsmoRequestDownloaderImpl {
	/**
	 * Path that download writes to, and the path parse writes the whole POST body to and returns
	 * when callbackListenerFile is set.
	 */
	public String saveFile;
	/**
	 * Gates only the reflective download callbacks; POST results ignore it.
	 */
	public boolean isNotify;
	/**
	 * When set and saveFile already exists, download asks the server for the rest of the file
	 * instead of the whole of it.
	 */
	public boolean continueDownload;
	/**
	 * Receiver for the download callbacks; each Method is invoked with two arguments, the url
	 * String and the contents object, so it must accept exactly those.
	 */
	public Object callbackTarget;
	public Method callbackAction;
	public Method callbackErrorAction;
	/**
	 * parse and deliver each take the first non-null listener, but in different orders (parse:
	 * file, item, boolean, list, map-and-entrylist, then plain JSON; deliver: file, json, item,
	 * boolean, list, map-and-entrylist); with only callbackListenerJson set, parse falls through
	 * and returns the whole JSONObject.
	 */
	public BsmoOnRequestResultListener<HashMap<String, String>> callbackListenerItem;
	public BsmoOnRequestResultListener<BsmoResponseListObject> callbackListenerList;
	public BsmoOnRequestResultListener<Boolean> callbackListenerBoolean;
	public BsmoOnRequestResultListener<JSONObject> callbackListenerJson;
	public BsmoOnRequestResultListener<BsmoResponseMapAndEntrylistObject> callbackListenerMapAndEntrylist;
	public BsmoOnRequestResultListener<String> callbackListenerFile;
	/**
	 * Top-level key read for the item, boolean, list and map-and-entrylist results; for
	 * map-and-entrylist it is also the one key left out of the map.
	 */
	public String responsekey;
	/**
	 * Defaults to true, so every POST result is also posted to the notification center unless a
	 * caller clears it.
	 */
	public boolean isNotificationFlg = true;

	/**
	 * Set on the calling thread and cleared on the UI thread; volatile lets isUsing see the latest
	 * write from any thread.
	 */
	private volatile boolean using;

	public boolean isUsing() {
		return using;
	}

	/**
	 * POSTs params form-encoded to urlApi; the result is posted to the notification center under url.
	 */
	public void postAndDownloadWithUrl(final String urlApi, final String url, final HashMap<String, String> params) {
		using = true;
		new Thread(new Runnable() {
			public void run() {
				// Stays null when request or parse throws, so listeners and the notification
				// center then receive null.
				Object result = null;
				try {
					// Both the network call and parsing, including the file write of the file
					// branch, run off the UI thread.
					result = parse(request(urlApi, params));
				} catch (Exception e) {
					BsmoLogUtil.d("BushimoSDK", "request failed: " + urlApi + " " + e);
				}
				// A final copy, because the inner Runnable can capture only final locals.
				final Object handed = result;
				BsmoHelpers.uiHandler.post(new Runnable() {
					public void run() {
						deliver(url, handed);
					}
				});
			}
		}).start();
	}

	/**
	 * GETs url into saveFile, resuming from the file's length when continueDownload is set.
	 */
	public void startDownloadWithUrl(final String url, final Object contents) {
		using = true;
		new Thread(new Runnable() {
			public void run() {
				boolean ok;
				try {
					download(url);
					ok = true;
				} catch (Exception e) {
					BsmoLogUtil.d("BushimoSDK", "download failed: " + url + " " + e);
					ok = false;
				}
				// Chosen once on the background thread, so the UI-thread step only invokes what
				// was picked here.
				final Method action = ok ? callbackAction : callbackErrorAction;
				BsmoHelpers.uiHandler.post(new Runnable() {
					public void run() {
						try {
							// With isNotify false or no method for this outcome, nothing is
							// invoked, but finally still clears using.
							if (isNotify && action != null) {
								// Lets callbacks that aren't public be invoked; a null
								// callbackTarget works only for a static method.
								action.setAccessible(true);
								action.invoke(callbackTarget, url, contents);
							}
						} catch (Exception e) {
							// Exceptions from the callback arrive wrapped by Method.invoke and are
							// only logged, so they never reach the UI thread's loop.
							BsmoLogUtil.d("BushimoSDK", "download callback failed: " + e);
						} finally {
							using = false;
						}
					}
				});
			}
		}).start();
	}

	@SuppressWarnings({"rawtypes", "unchecked"})
	private void deliver(String url, Object result) {
		try {
			BsmoOnRequestResultListener listener = callbackListenerFile != null ? callbackListenerFile
					: callbackListenerJson != null ? callbackListenerJson
					: callbackListenerItem != null ? callbackListenerItem
					: callbackListenerBoolean != null ? callbackListenerBoolean
					: callbackListenerList != null ? callbackListenerList
					: callbackListenerMapAndEntrylist;
			if (listener != null) {
				// Raw call: the result is whatever parse built for the same listener, or null
				// after a failure.
				listener.onBsmoOnRequestResult(result);
			}
			if (isNotificationFlg) {
				// Posted even when the result is null, so observers also learn of failures.
				BsmoNotificationCenter.getSharedInstance().postNotification(url, result);
			}
		} finally {
			using = false;
		}
	}

	/** Turns the body into the result type of the listener that is set; throws when it can't. */
	private Object parse(byte[] body) throws Exception {
		// The file branch skips JSON entirely and overwrites saveFile with the whole body.
		if (callbackListenerFile != null) {
			OutputStream out = new FileOutputStream(saveFile);
			try {
				out.write(body);
			} finally {
				out.close();
			}
			return saveFile;
		}
		// The body is decoded as UTF-8; text that isn't a JSON object throws here, and the caller
		// turns that into a null result.
		JSONObject json = new JSONObject(new String(body, "UTF-8"));
		if (callbackListenerItem != null) {
			// getJSONObject and the other getters throw when responsekey is missing or holds
			// another type, which also ends as null.
			return toMap(json.getJSONObject(responsekey), null);
		} else if (callbackListenerBoolean != null) {
			return json.getBoolean(responsekey);
		} else if (callbackListenerList != null) {
			return toList(json.getJSONArray(responsekey));
		} else if (callbackListenerMapAndEntrylist != null) {
			BsmoResponseMapAndEntrylistObject result = new BsmoResponseMapAndEntrylistObject();
			// For {"entries":[{"a":"x"}],"total":"3"} with responsekey "entries", entrylist holds
			// one map {a=x} and map holds {total=3}.
			result.entrylist = toList(json.getJSONArray(responsekey));
			result.map = toMap(json, responsekey);
			return result;
		}
		return json;
	}

	private static BsmoResponseListObject toList(JSONArray array) throws Exception {
		BsmoResponseListObject result = new BsmoResponseListObject();
		for (int i = 0; i < array.length(); i++) {
			// Every element must be a JSON object, or the whole parse fails.
			result.list.add(toMap(array.getJSONObject(i), null));
		}
		// Re-serialized from the parsed array, so spacing and key order may differ from the bytes
		// received.
		result.jsonString = array.toString();
		return result;
	}

	private static HashMap<String, String> toMap(JSONObject json, String skipKey) throws Exception {
		HashMap<String, String> map = new HashMap<String, String>();
		for (Iterator<String> keys = json.keys(); keys.hasNext();) {
			String key = keys.next();
			// With skipKey null, equals is false for every key, so all keys are kept.
			if (!key.equals(skipKey)) {
				map.put(key, json.getString(key));
			}
		}
		return map;
	}

	private static byte[] request(String urlApi, HashMap<String, String> params) throws Exception {
		StringBuilder form = new StringBuilder();
		// Null params send an empty form body.
		if (params != null) {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				if (form.length() > 0) {
					form.append('&');
				}
				// URLEncoder turns {"a b":"c&d"} into a+b=c%26d; pairs follow HashMap order, which
				// isn't fixed.
				form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
			}
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(urlApi).openConnection();
		try {
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(form.toString().getBytes("UTF-8"));
			out.close();
			// Any 4xx or 5xx status ends the request here with the code in the message, before the
			// body is read.
			if (conn.getResponseCode() >= 400) {
				throw new Exception("HTTP " + conn.getResponseCode());
			}
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			copy(conn.getInputStream(), body);
			return body.toByteArray();
		} finally {
			// Runs on both success and failure, so the connection is released either way.
			conn.disconnect();
		}
	}

	private void download(String url) throws Exception {
		File file = new File(saveFile);
		// With continueDownload set and a 1000-byte file already there, offset is 1000 and the
		// request carries Range: bytes=1000-.
		long offset = continueDownload && file.exists() ? file.length() : 0;
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			if (offset > 0) {
				conn.setRequestProperty("Range", "bytes=" + offset + "-");
			}
			int status = conn.getResponseCode();
			if (status >= 400) {
				throw new Exception("HTTP " + status);
			}
			// Appends only when a range was asked for and the server answered 206; a 200 carries
			// the whole file, so the file is truncated and rewritten.
			OutputStream out = new FileOutputStream(file, offset > 0 && status == HttpURLConnection.HTTP_PARTIAL);
			try {
				copy(conn.getInputStream(), out);
			} finally {
				out.close();
			}
		} finally {
			conn.disconnect();
		}
	}

	private static void copy(InputStream in, OutputStream out) throws Exception {
		try {
			byte[] buffer = new byte[8192];
			// read returns -1 at end of stream, which ends the loop; each pass copies up to 8192
			// bytes.
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
		} finally {
			// Only the input is closed here; the callers own and close the output stream.
			in.close();
		}
	}
}
