/*
 * Acts as the Unity host activity, tying native plugins to its lifecycle and routing results back
 * to Unity. onStart creates the IAB and GCM plugins, and onDestroy tears them down.
 * onActivityResult offers each result to MultipeerManager, then IABPlugin, then the Bushimo
 * handler, and falls back to the superclass only when none claims it. The public static Call*
 * methods launch BushimoActivity for a result, using the action number as the request code and
 * attaching player data stored earlier by CallSetCustomerInfo. The returned result code becomes a
 * UnitySendMessage to the "GameData" object. Permission callbacks go to RuntimePermission before
 * the superclass sees them.
 */
package com.syvivex.shinchanplugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.syvivex.bluetooth.MultipeerManager;
import com.syvivex.permission.RuntimePermission;
import com.syvivex.shinchanplugin.gcm.GCMPlugin;
import com.syvivex.shinchanplugin.iab.IABPlugin;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

public class ShinChanPluginActivity extends UnityPlayerActivity {
    static final String TAG = "ShinChanPluginActivity";
    // GCM server project Sender ID
    static final String senderId = "YOUR_GCM_SENDER_ID";

    /**
     * Unity object and method names that receive Bushimo outcomes.
     */
    private static final String PLUGIN_CLASS = "GameData";
    private static final String METHOD_SET_BUSHIMO_ID = "SetBushimoId";
    private static final String METHOD_UPDATE_BUSHIMO_ID = "UpdateBushimoId";
    private static final String METHOD_RESET_LOGIN = "ResetLogin";

	// --- tracelee ---
    private static final String  Tab    = "--- ";
    /**
     * While false, all trace helpers do nothing.
     */
    private static final boolean isDebug     = false;
    private static       String  indent = Tab;
    // ----------------

    private static String customerPlayerId  = null;
    /**
     * Static, so shared by every launch. They stay null until CallSetCustomerInfo sets them, and
     * every StartBushimoActivity copies their current values into the intent.
     */
    private static String customerAppliVersion  = null;
    private static String customerPlayerName  = null;

    @Override
    public void onCreate (Bundle savedInstanceState) {
        // --- tracelee ---
        final String func = "onCreate()";
        traceBeginMethod(func);
        // ----------------

        super.onCreate(savedInstanceState);

        // --- tracelee ---
        traceEndMethod(func);
        // ----------------
    }

    /**
     * onStart can run several times in one lifetime, after each onStop. createInstance is
     * therefore called on every start, while destroyInstance runs only in onDestroy.
     */
    @Override
    protected void onStart() {
        // --- tracelee ---
        final String func = "onStart()";
        traceBeginMethod(func);
        // ----------------

        super.onStart();
        IABPlugin.createInstance(this);
        GCMPlugin.createInstance(this, senderId);

        // --- tracelee ---
        traceEndMethod(func);
        // ----------------
    }

    @Override
    protected void onStop() {
        // --- tracelee ---
        final String func = "onStop()";
        traceBeginMethod(func);
        // ----------------

        super.onStop();

        // --- tracelee ---
        traceEndMethod(func);
        // ----------------
    }

    /**
     * The superclass is torn down first, then both plugins.
     */
    @Override
    protected void onDestroy() {
        // --- tracelee ---
        final String func = "onDestroy()";
        traceBeginMethod(func);
        // ----------------

        super.onDestroy();
        IABPlugin.destroyInstance();
        GCMPlugin.destroyInstance();

        // --- tracelee ---
        traceEndMethod(func);
        // ----------------
    }

    /**
     * Order matters: the first handler that returns true consumes the result. A request code that
     * MultipeerManager or IABPlugin claims never reaches handleBushimoResult, even if it is 1 or
     * 2.
     */
    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        // --- tracelee ---
        final String func = "onActivityResult(" + requestCode + ", " + resultCode + ", data)";
        traceBeginMethod(func);
        // ----------------

        if (MultipeerManager.handleActivityResult(requestCode, resultCode, data)) {
            // --- tracelee ---
            traceLog("onActivityResult handled by MultipeerManager.");
            traceEndMethod(func);
            // ----------------
            return;
        }
        if (IABPlugin.handleActivityResult(requestCode, resultCode, data)) {
            // --- tracelee ---
            traceLog("onActivityResult handled by IABPlugin.");
            traceEndMethod(func);
            // ----------------
            return;
        }
        if (handleBushimoResult(requestCode, resultCode, data)) {
            // --- tracelee ---
            traceEndMethod(func);
            // ----------------
            return;
        }

        // Reached by results no handler claimed, including BushimoActivity's RESULT_CANCELED.
        super.onActivityResult(requestCode, resultCode, data);
        // --- tracelee ---
        traceEndMethod(func);
        // ----------------
    }

    /**
     * Maps BushimoActivity result codes to Unity messages. 200 with request code 1 sends
     * SetBushimoId and with 2 sends UpdateBushimoId, each carrying the ID. 500 sends ResetLogin
     * with "". Any 200 or 500 counts as handled, so 200 with request code 3 or 4 sends nothing but
     * still returns true; other codes return false. For example, CallBushimoSDKLogin launches with
     * code 2, and after login Unity receives UpdateBushimoId with the user ID.
     */
    private boolean handleBushimoResult(int requestCode, int resultCode, Intent data) {
        // --- tracelee ---
        final String func = "handleBushimoResult(" + requestCode + ", " + resultCode + ", data)";
        traceBeginMethod(func);
        // ----------------

        // 正常処理
        if (resultCode == 200)
        {
            if(requestCode == 1)
                UnityPlayer.UnitySendMessage(PLUGIN_CLASS, METHOD_SET_BUSHIMO_ID, getBushimoId(data));
            else if(requestCode == 2)
                UnityPlayer.UnitySendMessage(PLUGIN_CLASS, METHOD_UPDATE_BUSHIMO_ID, getBushimoId(data));
        }
        // reset login処理
        else if (resultCode == 500)
            UnityPlayer.UnitySendMessage(PLUGIN_CLASS, METHOD_RESET_LOGIN,"");
        // その他の場合
        else {
            // --- tracelee ---
            traceEndMethod(func);
            // ----------------
            return false;
        }

        // --- tracelee ---
        traceEndMethod(func);
        // ----------------
        return true;
    }

    /**
     * Returns the "key.BushimoId" extra, which is "" when no user was authorized; the initial ""
     * is always overwritten.
     */
    private String getBushimoId(Intent data)
    {
        // --- tracelee ---
        final String func = "getBushimoId(data)";
        traceBeginMethod(func);
        // ----------------
        String bushimoId = "";
        bushimoId = data.getExtras().getString("key.BushimoId");

        // --- tracelee ---
        traceLog("BushimoId = " + bushimoId);
        traceEndMethod(func);
        // ----------------
        return bushimoId;
    }

    /**
     * Passes a null OPTION, which BushimoActivity skips.
     */
    private static void StartBushimoActivity(Activity activity, int method) {
        // --- tracelee ---
        final String func = "StartBushimoActivity(activity, " + method + ")";
        traceBeginMethod(func);
        // ----------------
        StartBushimoActivity(activity, method, null);

        // --- tracelee ---
        traceEndMethod(func);
        // ----------------
    }

    /**
     * The request code equals the action number, so handleBushimoResult can tell which action came
     * back. It must stay non-negative, or startActivityForResult delivers no result.
     */
    private static void StartBushimoActivity(Activity activity, int method, String option)
    {
        // --- tracelee ---
        final String func = "StartBushimoActivity(activity, " + method + ", " + option + ")";
        traceBeginMethod(func);
        // ----------------

        // 引き渡しパラメータの設定
        Intent bushimoIntent = new Intent();
        bushimoIntent.putExtra("METHOD", method);       // バシーモアクティビティの処理指定
        bushimoIntent.putExtra("OPTION", option);       // OPTION値

        // 組込アプリ情報の設定
        bushimoIntent.putExtra("PLAYER_ID" , customerPlayerId);         // ユーザー情報のゲーム上のユーザーID
        bushimoIntent.putExtra("APPLI_VERSION" , customerAppliVersion); // ユーザー情報のゲーム上のアプリのバージョン
        bushimoIntent.putExtra("PLAYER_NAME" , customerPlayerName);     // ユーザー情報のゲーム上のユーザーネーム

        // --- tracelee ---
        traceLog("customerPlayerId     = " + customerPlayerId);
        traceLog("customerAppliVersion = " + customerAppliVersion);
        traceLog("customerPlayerName   = " + customerPlayerName);
        // ----------------

        bushimoIntent.setClassName(activity, "com.syvivex.shinchanplugin.BushimoActivity");

        // モーダルとして起動
        activity.startActivityForResult(bushimoIntent, method);

        // --- tracelee ---
        traceEndMethod(func);
        // ----------------
    }

    /**
     * Action 1 asks for the current ID without logging in; Unity then receives SetBushimoId,
     * possibly with "".
     */
    public static void CallRequestBushimoId(Activity activity)
    {
        // --- tracelee ---
        final String func = "CallRequestBushimoId()";
        traceBeginMethod(func);
        // ----------------

        StartBushimoActivity(activity, 1);

        // --- tracelee ---
        traceEndMethod(func);
        // ----------------
    }

    /**
     * Action 2: the option goes to the SDK. Success sends UpdateBushimoId, and a user change sends
     * ResetLogin.
     */
    public static void CallBushimoSDKLogin(Activity activity, String option)
    {
        // --- tracelee ---
        final String func = "CallBushimoSDKLogin(activity, " + option + ")";
        traceBeginMethod(func);
        // ----------------

        StartBushimoActivity(activity, 2, option);

        // --- tracelee ---
        traceEndMethod(func);
        // ----------------
    }

    /**
     * Action 3: a user change there sends ResetLogin, and a 200 under code 3 sends nothing.
     */
    public static void CallBushimoDashboard(Activity activity)
    {
        // --- tracelee ---
        final String func = "CallBushimoDashboard()";
        traceBeginMethod(func);
        // ----------------

        StartBushimoActivity(activity, 3);

        // --- tracelee ---
        traceEndMethod(func);
        // ----------------
    }

    /**
     * Action 4 behaves like action 3 but opens the contact screen.
     */
    public static void CallBushimoCustomerInfo(Activity activity)
    {
        // --- tracelee ---
        final String func = "CallBushimoCustomerInfo()";
        traceBeginMethod(func);
        // ----------------

        StartBushimoActivity(activity, 4);

        // --- tracelee ---
        traceEndMethod(func);
        // ----------------
    }

    // 組込アプリ側の情報を保持
    public static void CallSetCustomerInfo(Activity activity, String playerId , String appliVersion , String playerName)
    {
        // --- tracelee ---
        final String func = "CallSetCustomerInfo(activity, " + playerId + ", " + appliVersion + ", " + playerName + ")";
        // Values last until overwritten. They are read only when a launch builds its intent, so
        // they must be set before the Call* methods to reach the SDK.
        traceBeginMethod(func);
        // ----------------

        customerPlayerId      = playerId;
        customerAppliVersion  = appliVersion;
        customerPlayerName    = playerName;

        // --- tracelee ---
        traceEndMethod(func);
        // ----------------
    }

    	/**
    	 * RuntimePermission is handed every permission callback whatever its request code. It
    	 * sends one PermissionResult message for each, and reports codes other than its own as
    	 * denied.
    	 */
    	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // --- tracelee ---
		final String func = "onRequestPermissionsResult()";
		traceBeginMethod(func);
        // ----------------

		RuntimePermission.RequestPermissionResult(requestCode, permissions, grantResults);
    	super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // --- tracelee ---
		traceEndMethod(func);
        // ----------------
	}

    // --- tracelee ---
    private static void traceBeginMethod(String func) {
		// Adds one Tab per begin so nested calls print deeper.
		if (isDebug) {
			indent = indent + Tab;
			Log.d(TAG, indent + "[[ Begin " + TAG + "#" + func + " ]]");
		}
    }

    private static void traceLog(String message) {
		if (isDebug) Log.d(TAG, indent + message);
    }

    private static void traceEndMethod(String func) {
		// Removes one Tab after logging; an unmatched end that finds no prefix resets the indent
		// to "--- ".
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
