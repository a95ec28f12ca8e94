/*
 * Runs as a short-lived full-screen activity that performs one Bushimo SDK action, chosen by the
 * integer extra METHOD, and returns the outcome to its launcher as a result code before finishing.
 * onCreate readies the shared Bushimo instance, applies the optional OPTION extra, and sets
 * contact info from the PLAYER_ID, APPLI_VERSION and PLAYER_NAME extras. It then dispatches: 1
 * returns the current user ID, 2 logs in, 3 opens the dashboard, 4 opens the contact screen, and
 * anything else returns empty. Result 200 carries the ID under "key.BushimoId", 500 asks the
 * caller to reset login, and RESULT_CANCELED carries nothing. SDK callbacks and onActivityResult
 * may finish the activity later, so the method field carries state from onCreate into them.
 */
package com.syvivex.shinchanplugin;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.tallerex.bushimo.sdk.android.api.BsmoContactAppObject;
import com.tallerex.bushimo.sdk.android.api.Bushimo;
import com.tallerex.bushimo.sdk.android.impl.util.BsmoHelpers;
import com.tallerex.bushimo.sdk.android.ui.BsmoBaseActivity;
import com.tallerex.bushimo.sdk.android.ui.BsmoDashboard;

/**
 * Most bushimo* methods below override hooks of BsmoBaseActivity and call super before acting.
 */
public class BushimoActivity extends BsmoBaseActivity
{
    // --- tracelee ---
    static final String  TAG    = "BushimoActivity";

    private static final String  Tab    = "--- ";
    /**
     * While false, all trace helpers do nothing.
     */
    private static final boolean isDebug     = false;
    private static       String  indent = Tab;
    // ----------------

    private int method = 0;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        String func = "onCreate()";
        // --- tracelee ---
        traceBeginMethod(func);
        // ----------------
        super.onCreate(savedInstanceState);
        // --- fullscreen ---
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // requestWindowFeature only takes effect before content is attached, so no setContentView
        // may move above it.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        BsmoHelpers.setCurrentActivity(this);
        // --------------------

        Intent intent = getIntent();
        // METHOD defaults to 0 when absent, which the switch sends to returnEmpty. The value stays
        // in the field because onActivityResult checks it later.
        this.method = intent.getIntExtra("METHOD", 0);
        // OPTION may be null; it reaches the SDK only when present.
        String option = intent.getStringExtra("OPTION");

        // --- tracelee ---
        traceLog("method = " + this.method + ", option = " + option);
        // ----------------

        // バシーモSDKのインスタンス取得（起動）
        autoAuthorizationBushimo();

        // OPTION値によるSDK設定
        if (option != null)
            Bushimo.getSharedInstance().setAppUseOption(option);

        // Contact情報の作成
        BsmoContactAppObject contactAppObject = new BsmoContactAppObject();
        // Each contact field is null when the launcher put no value. ShinChanPluginActivity puts
        // null until its CallSetCustomerInfo has run.
        contactAppObject.gameUid = intent.getStringExtra("PLAYER_ID");
        contactAppObject.gameVersion = intent.getStringExtra("APPLI_VERSION");
        contactAppObject.nickname = intent.getStringExtra("PLAYER_NAME");

        // Contact情報の設定
        Bushimo.getSharedInstance().setContactAppParam(contactAppObject);

        // メソッド処理
        switch(this.method)
        {
            // Answers at once; the ID is "" when no user is logged in.
            case 1:
                returnResponseBushimoId();
                break;
            // May answer at once or wait for the login flow to call back.
            case 2:
                authorizationBushimo();
                break;
            // Cases 3 and 4 clear method and keep the activity open until the SDK screen closes.
            case 3:
                openDashBoard();
                break;
            case 4:
                openCustomerInfo();
                break;
            // Unknown actions, including the default 0, finish with RESULT_CANCELED.
            default:
                returnEmpty();
                break;
        }
        // --- tracelee ---
        traceEndMethod(func);
        // ----------------
    }

    @Override
    protected void onDestroy() {
        String func = "onDestroy()";
        // --- tracelee ---
        traceBeginMethod(func);
        // ----------------
        super.onDestroy();
        // --- tracelee ---
        traceEndMethod(func);
        // ----------------
    }

    /**
     * When a screen started from here returns: if method is still set (1 or 2) and a user is
     * authorized, the ID is sent back with 200. Otherwise the activity finishes with
     * RESULT_CANCELED. That includes returns from the dashboard or contact screen, where method
     * was cleared to 0.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        String func = "onActivityResult(" + requestCode + ", " + resultCode + ", data)";
        // --- tracelee ---
        traceBeginMethod(func);
        // ----------------
        super.onActivityResult(requestCode, resultCode, data);

        // メソッドが設定済みで、ログインが成功している場合
        if (method != 0 && Bushimo.getSharedInstance().isAuthorized())
            returnResponseBushimoId();
        else
            returnEmpty();

        // --- tracelee ---
        traceEndMethod(func);
        // ----------------
    }

    /**
     * Login success: sends the ID with 200 and finishes.
     */
    @Override
    public void bushimoDidAuthorized() {
        String func = "bushimoDidAuthorized()";
        // --- tracelee ---
        traceBeginMethod(func);
        // ----------------
        super.bushimoDidAuthorized();
        // For launch action 2 this becomes UpdateBushimoId on the Unity side.
        returnResponseBushimoId();
        // --- tracelee ---
        traceEndMethod(func);
        // ----------------
    }

    /**
     * A user switch is reported as 500, which the launcher turns into ResetLogin.
     */
    @Override
    public void bushimoCurrentUserChanged() {
        String func = "bushimoCurrentUserChanged()";
        // --- tracelee ---
        traceBeginMethod(func);
        // ----------------
        super.bushimoCurrentUserChanged();
        returnResponseResetLogin();
        // --- tracelee ---
        traceEndMethod(func);
        // ----------------
    }

    /**
     * Finishes without setting a result here. The launcher gets whatever result was last set, or
     * RESULT_CANCELED if none was set.
     */
    @Override
    public void bushimoDashBoardClosed() {
        String func = "bushimoDashBoardClosed()";
        // --- tracelee ---
        traceBeginMethod(func);
        // ----------------
        super.bushimoDashBoardClosed();
        finish();
        // --- tracelee ---
        traceEndMethod(func);
        // ----------------
    }

    public void bushimoVersionUpRequest() {
        String func = "bushimoVersionUpRequest()";
        // --- tracelee ---
        traceBeginMethod(func);
        // ----------------
        returnResponseResetLogin();
        // --- tracelee ---
        traceEndMethod(func);
        // ----------------
    }

    private void autoAuthorizationBushimo()
    {
        // バシーモのインスタンスを生成（初期化）
        Bushimo.getSharedInstance();
    }

    /**
     * setResult must precede finish for the launcher to receive it. finish does not return early,
     * so the trace line after it still runs.
     */
    private void returnResponseBushimoId()
    {
        String func = "returnResponseBushimoId()";
        // --- tracelee ---
        traceBeginMethod(func);
        // ----------------

        setResult(200, getIntentBushimoId());
        finish();

        // --- tracelee ---
        traceEndMethod(func);
        // ----------------
    }

    /**
     * When no user is authorized, authorization(this) starts the login. The answer then comes
     * through bushimoDidAuthorized or onActivityResult.
     */
    private void authorizationBushimo()
    {
        String func = "authorizationBushimo()";
        // --- tracelee ---
        traceBeginMethod(func);
        // ----------------

        if (Bushimo.getSharedInstance().isAuthorized()) {
            returnResponseBushimoId();
        }
        else
            Bushimo.getSharedInstance().authorization(this);

        // --- tracelee ---
        traceEndMethod(func);
        // ----------------
    }

    /**
     * Clearing method makes a later onActivityResult finish empty instead of returning an ID. The
     * activity otherwise stays until bushimoDashBoardClosed finishes it.
     */
    private void openDashBoard()
    {
        String func = "openDashBoard()";
        // --- tracelee ---
        traceBeginMethod(func);
        // ----------------
        this.method = 0;
        BsmoDashboard.go(this);

        // --- tracelee ---
        traceEndMethod(func);
        // ----------------
    }

    /**
     * Same flow as openDashBoard, but for the SDK contact screen.
     */
    private void openCustomerInfo()
    {
        String func = "openCustomerInfo()";
        // --- tracelee ---
        traceBeginMethod(func);
        // ----------------
        this.method = 0;
        BsmoDashboard.goContactApp(this);

        // --- tracelee ---
        traceEndMethod(func);
        // ----------------
    }

    /**
     * Result 500 with an empty bundle; the launcher looks only at the code.
     */
    private void returnResponseResetLogin()
    {
        String func = "returnResponseResetLogin()";
        // --- tracelee ---
        traceBeginMethod(func);
        // ----------------

        Intent data = new Intent();
        Bundle bundle = new Bundle();
        data.putExtras(bundle);
        setResult(500, data);
        finish();

        // --- tracelee ---
        traceEndMethod(func);
        // ----------------
    }

    /**
     * Used for unknown actions and for activity results with no set method or no authorized user.
     */
    private void returnEmpty()
    {
        String func = "returnEmpty()";
        // --- tracelee ---
        traceBeginMethod(func);
        // ----------------

        Intent data = new Intent();
        Bundle bundle = new Bundle();
        data.putExtras(bundle);
        // The caller's handleBushimoResult ignores RESULT_CANCELED.
        setResult(RESULT_CANCELED, data);
        finish();

        // --- tracelee ---
        traceEndMethod(func);
        // ----------------
    }

    /**
     * Puts the ID under "key.BushimoId", the key that ShinChanPluginActivity.getBushimoId reads.
     */
    private Intent getIntentBushimoId()
    {
        String func = "getIntentBushimoId()";
        // --- tracelee ---
        traceBeginMethod(func);
        // ----------------

        Intent data = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("key.BushimoId", getBushimoId());
        data.putExtras(bundle);

        // --- tracelee ---
        traceEndMethod(func);
        // ----------------
        return data;
    }

    /**
     * getCurrentUser is reached only after isAuthorized returns true.
     */
    private String getBushimoId()
    {
        String func = "getBushimoId()";
        // --- tracelee ---
        traceBeginMethod(func);
        // ----------------

        // 未ログインの場合は空文字
        String id = "";
        if (Bushimo.getSharedInstance().isAuthorized())
            id = Bushimo.getSharedInstance().getCurrentUser().getUserId();

        // --- tracelee ---
        traceEndMethod(func);
        // ----------------
        return id;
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
