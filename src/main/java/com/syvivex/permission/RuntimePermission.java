/*
 * Bridges Android runtime permissions to Unity. A single shared instance checks whether a
 * permission is held and, if not, asks the system for it, optionally after an explanatory dialog.
 * Outcomes go to Unity by UnitySendMessage to the object "PermissionController__". A permission
 * already held is reported at once through PermissionGranted. Otherwise the request goes out with
 * code 905001, and the answer arrives later through the static RequestPermissionResult, which the
 * hosting activity must call from its onRequestPermissionsResult. The Activity used for every call
 * is taken from UnityPlayer once and kept in static state.
 */
package com.syvivex.permission;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;

import org.json.JSONObject;

// Android 6.0以上向けに追加された、ダイナミック許可
public class  RuntimePermission
{
	/**
	 * Names of the Unity object and its methods that receive every message this class sends; they
	 * must match the Unity side for the messages to arrive.
	 */
	static private final String BIND_OBJECT = "PermissionController__"; 
	static private final String METHOD_GRANTED = "PermissionGranted"; 
	static private final String METHOD_RESULT   = "PermissionResult"; 

	// --- tracelee ---
	private static final String  TAG   = "RunTimePermission";
	private static final String  Tab   = "--- ";
	/**
	 * While this is false every trace helper does nothing, so trace calls cost only the building
	 * of their argument strings.
	 */
	private static final boolean isDebug     = false;
	private static       String  indent = Tab;
	// ----------------

	private static RuntimePermission innerInstance = new RuntimePermission();
	private static Activity	 currentActivity = null;
	/**
	 * Tagged on every requestPermissions call; RequestPermissionResult reports any other code as
	 * denied.
	 */
	private static int 	 requestCode__   = 905001;

	public static RuntimePermission getInstance() {
		return innerInstance;
	}

	private RuntimePermission(){}

	/**
	 * Caches UnityPlayer.currentActivity on the first call only; later calls return that same
	 * Activity even if Unity's current activity has changed since.
	 */
	public static Activity activity() {
		traceBeginMethod("activity");
		if(currentActivity  == null) {
			currentActivity  = UnityPlayer.currentActivity;
			traceLog("activity initialized");
			traceLog("activity = " + currentActivity);
        }
		traceEndMethod("activity");
        return currentActivity;
	}		

	/**
	 * API 23 (M) is where runtime permissions begin; below it, permissions are granted at install
	 * time.
	 */
	private boolean isRuntimePermissionModel(){
		traceBeginMethod("isRuntimePermissionModel()");
		traceLog(Build.VERSION.SDK_INT + " : " + Build.VERSION_CODES.M);
		traceEndMethod("isRuntimePermissionModel()");
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M);
	}

	@TargetApi(Build.VERSION_CODES.M)
	private boolean isPermission(String permission) 
	{
		traceBeginMethod("isPermission");
		traceEndMethod("isPermission");
		return (activity().checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED); 
	}

	@TargetApi(Build.VERSION_CODES.M)
	private void sendRequesrPermission(String permission)
	{
		traceBeginMethod("sendRequesrPermission");
		// A one-element array, so the result callback carries this permission alone at index 0.
		activity().requestPermissions(new String[] {permission}, requestCode__);
		traceEndMethod("sendRequesrPermission");
	} 

	/**
	 * On API 23 and up this asks the cached Activity; below that it returns true without checking.
	 */
	public boolean isPermissionGranted(String permission) {
		traceBeginMethod("isPermissionGranted()");
		traceLog("permission = " + permission);
		boolean result;
		if(isRuntimePermissionModel()) {
			traceEndMethod("isPermissionGranted()");
			result = isPermission(permission);
		} else {
			traceLog("SDKver under 23");
			traceEndMethod("isPermissionGranted()");
			result = true;
		}
		return result;
    }

	/**
	 * Either reports the grant to Unity at once or starts the system request, whose outcome comes
	 * back only through RequestPermissionResult.
	 */
	public void requestPermission(String permission)
	{
		traceBeginMethod("requestPermission()");
		traceLog("permission = " + permission);
		if(isPermissionGranted(permission)) {
			traceLog("permission granted");
			sendPermissionGranted(permission);
		} else {
			traceLog("permission denied");
			sendRequesrPermission(permission);
		}
		traceEndMethod("requestPermission()");
	}

	/**
	 * The dialog is built inside runOnUiThread because an AlertDialog must be created and shown on
	 * the UI thread. OK and cancel both lead to the system request, so the dialog only explains
	 * and cannot be used to skip the request.
	 */
	public void requestPermission(final String permission, final String title, final String body)
	{
		traceBeginMethod("requestPermission()");
		traceLog("permission = " + permission);
		if(isPermissionGranted(permission)) {
			traceLog("permission granted");
			sendPermissionGranted(permission);
		} else {
			traceLog("permission denied");
			activity().runOnUiThread(new Runnable() {
				public void run() {
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity());
					alertDialog.setTitle(title);
					alertDialog.setMessage(body);
					alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int whichButton) {
								sendRequesrPermission(permission);
							}
						});
					alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							public void onCancel(DialogInterface dialog) {
								sendRequesrPermission(permission);
							}
						});
					alertDialog.show();
				}
			});
		}	
		traceEndMethod("requestPermission()");
	}

	/**
	 * Sends the bare permission name as the message string.
	 */
	private void sendPermissionGranted(String permission)
	{
		UnityPlayer.UnitySendMessage(BIND_OBJECT, METHOD_GRANTED, permission);
	}

	/**
	 * Sends exactly one PermissionResult message per call: a JSON object with string fields
	 * "permission" and "result", where result is PERMISSION_GRANTED ("0") or PERMISSION_DENIED
	 * ("-1"). Only index 0 is read. For example, request code 905001 with
	 * ["android.permission.CAMERA"] and [0] yields permission CAMERA, result "0", and returns
	 * true. A different request code gives the same name with "-1" and still returns true. Empty
	 * arrays give "" with "-1" and return false.
	 */
	public static boolean RequestPermissionResult(int requestCode, String permissions[], int[] grantResults)
	{
		boolean isResult = false;
		HashMap<String, String> resultMap = new HashMap<>();
		// These defaults keep the message well formed when the arrays are empty.
		resultMap.put("permission", "");
		resultMap.put("result",     Integer.toString(PackageManager.PERMISSION_DENIED));

		// 要求が中断された場合、配列は空になりうる
		if(permissions.length > 0 && permissions[0] != null && grantResults.length > 0) {
			traceLog("Permission Result");
			resultMap.put("permission", permissions[0]);
			if(requestCode == requestCode__ && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				traceLog("Permission Granted");
				resultMap.put("result", Integer.toString(PackageManager.PERMISSION_GRANTED));
			}
			isResult = true;
		} else {
			traceLog("Permission Result Error; ");
		}

		UnityPlayer.UnitySendMessage(BIND_OBJECT, METHOD_RESULT, new JSONObject(resultMap).toString());		
		return isResult;
	}


	/**
	 * Opens the system app-details settings screen for this app, addressed by a "package:" URI
	 * built from the cached Activity's package name.
	 */
	public void openSettingDetail() {
		traceBeginMethod("openSettingDetail()");
		traceLog("package = " + activity().getPackageName());
		Intent intent = new Intent();
		intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		intent.setData(Uri.parse("package:" + activity().getPackageName()));
		activity().startActivity(intent);
		traceEndMethod("openSettingDetail()");
	}

	// --- tracelee ---
    private static void traceBeginMethod(String func) {
		// Each begin adds one Tab to the shared indent before logging, so nested calls print one
		// level deeper.
		if (isDebug) {
			indent = indent + Tab;
			Log.d(TAG, indent + "[[ Begin " + TAG + "#" + func + " ]]");
		}
    }

    private static void traceLog(String message) {
		if (isDebug) Log.d(TAG, indent + message);
    }

    /**
     * Logs at the current depth, then removes one Tab. For example, "--- --- " becomes "--- " and
     * then "". A further unmatched end finds no prefix and resets the indent to "--- ".
     */
    private static void traceEndMethod(String func) {
		if (isDebug) {
			Log.d(TAG, indent + "[[  End  " + TAG + "#" + func + " ]]");
			if (indent.startsWith(Tab))
				indent = indent.substring(Tab.length());
			else
				indent = Tab;
		}
    }
	// ----------------
}
