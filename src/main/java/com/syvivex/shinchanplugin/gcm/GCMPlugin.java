/*
 * Keeps one Google Cloud Messaging registration helper per Activity. createInstance only stores
 * the Activity and sender id. The first getInstance call runs onCreate once: it checks device and
 * manifest support, then registers with the sender id only when no registration id is stored yet.
 * destroyInstance releases the registrar and drops the singleton, and getRegistrationId reads the
 * stored id on demand.
 */
package com.syvivex.shinchanplugin.gcm;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;

public class GCMPlugin {
	//-------------------------------------------------------------------------
	// 定数
	//-------------------------------------------------------------------------
	public static final String TAG = "GCMBaseIntentService";

	//-------------------------------------------------------------------------
	// 変数
	//-------------------------------------------------------------------------
	private static GCMPlugin instance = null;
	private Activity activity = null;
	/**
	 * Set by getInstance after onCreate, even when onCreate returned early on an unsupported
	 * device, so the checks are not retried for this instance.
	 */
	private boolean initialized = false;

	private final String senderId;

	//-------------------------------------------------------------------------
	// 関数
	//-------------------------------------------------------------------------
	private GCMPlugin(Activity _activity, String _senderId) {
		this.activity = _activity;
		this.senderId = _senderId;
	}

	// インスタンスを取得
	public static GCMPlugin getInstance() {
		GCMPlugin result = null;
		// Returns null until createInstance has run, so callers must create the instance first.
		if (instance == null) {
			result = null;
		} else {
			if ( !instance.initialized ) {
				instance.onCreate();
				instance.initialized = true;
			}
			result = instance;
		}
		return result;
	}

	// インスタンスを作成
	public static void createInstance(Activity _activity, String _senderId) {
		// Calling again with the same Activity keeps the existing instance, and a different sender
		// id passed this way is ignored; a new Activity tears the old instance down first.
		if ((instance == null) || (instance.activity != _activity)) {
			destroyInstance();
			instance = new GCMPlugin(_activity, _senderId);
		}
	}

	// インスタンスを破棄
	public static void destroyInstance() {
		if (instance != null) {
			instance.onDestroy();
			instance = null;
		}
	}

	private void onCreate() {
		Context context = this.activity.getApplicationContext();
        try {
        	GCMRegistrar.checkDevice(context);
        	GCMRegistrar.checkManifest(context);
        } catch (Exception e) {
        	// Registration is skipped here, but getInstance still marks the instance initialized
        	// and returns it.
        	Log.e("Unity", "unsupport gcm", e);
        	return;
        }

        final String regId = GCMRegistrar.getRegistrationId(context);
        
		// 未登録の場合のみ登録する
		if (regId.equals("")) {
            GCMRegistrar.register(context, this.senderId);
		}
        
	}

	private void onDestroy() {
		if (this.activity != null) {
			Context context = this.activity.getApplicationContext();
			GCMRegistrar.onDestroy(context);
			this.activity = null;
		}
	}
	
	/**
	 * Reads the registrar each call instead of caching, so an id stored after onCreate's register
	 * call is still returned.
	 */
	public String getRegistrationId() {
		return GCMRegistrar.getRegistrationId(activity.getApplicationContext());
	}

	
}
