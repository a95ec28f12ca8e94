/*
 * Bridges Google Play in-app billing through IabHelper to a Unity scene, reporting results with
 * UnitySendMessage to one bound object. One instance per Activity is held statically; init builds
 * the helper and starts asynchronous setup, which sets initialized. requestProductList and
 * resumeGrant post inventory queries to the UI thread, guarded by isResuming so only one runs at a
 * time; execution starts the purchase flow. Each purchase's raw JSON is appended to a receipt
 * queue in default SharedPreferences before Unity is told, purchases are refused while any receipt
 * is queued, and onSucceedGrant or onFailedGrant consume the oldest one, which is dequeued only
 * when consumption succeeds.
 */
package com.syvivex.shinchanplugin.iab;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.util.Log;

import com.syvivex.shinchanplugin.iab.util.IabHelper;
import com.syvivex.shinchanplugin.iab.util.IabResult;
import com.syvivex.shinchanplugin.iab.util.Inventory;
import com.syvivex.shinchanplugin.iab.util.Purchase;
import com.syvivex.shinchanplugin.iab.util.SkuDetails;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IABPlugin {
	//-------------------------------------------------------------------------
	// 定数
	//-------------------------------------------------------------------------
	private static final boolean isDebug = false;

	private static final String TAG = "IABPlugin";
	/**
	 * Indent unit for the trace helpers; since isDebug is false the indent is never changed.
	 */
	private static final String Tab = "--- ";

	// Bind object name
	private static final String BIND_OBJECT = "PurchaseController__";
	// Messages
	private static final String METHOD_ON_SUCCEED = "SucceedPurchase";
	private static final String METHOD_ON_FAILED = "FailedPurchase";
	private static final String SEND_PRODUCT_LIST = "ReceiveProductList";

	/**
	 * Preferences key holding a JSON array of raw purchase JSON strings, oldest first; the key is
	 * deleted once the array empties.
	 */
	private static final String RECEIPT_KEY = "RawReceiptData"; // レシート情報
	
	// Error types (string resource names)
	private static final String ERROR_TYPE_8001 = "error_type_8001";
	/**
	 * These ERROR_TYPE values are string resource names; getErrorCode resolves them, and the
	 * resolved text is what Unity receives.
	 */
	private static final String ERROR_TYPE_8002 = "error_type_8002";
	private static final String ERROR_TYPE_8003 = "error_type_8003";
	private static final String ERROR_TYPE_8004 = "error_type_8004";
	private static final String ERROR_TYPE_9001 = "error_type_9001";
	private static final String ERROR_TYPE_9002 = "error_type_9002";
	private static final String ERROR_TYPE_9003 = "error_type_9003";
	/**
	 * Passed to launchPurchaseFlow; IabHelper matches it when the Activity result arrives through
	 * handleActivityResult.
	 */
	private static final int RC_REQUEST  = 10001; // Purchase flow request code

	//-------------------------------------------------------------------------
	// 変数
	//-------------------------------------------------------------------------
	private static IABPlugin instance = null;
	/**
	 * Static, so the trace depth is shared by every instance.
	 */
	private static String indent = Tab;

	private boolean enableLog = false;
	private boolean initialized = false;
	/**
	 * True while an inventory query is outstanding; both query listeners clear it, and while set
	 * it blocks new queries and makes canMakePurchase false.
	 */
	private boolean isResuming = false;
	private Activity activity = null;

	// The helper object
	private ArrayList<String> productIds = null;
	/**
	 * Null before init and after onDestroy, which is why handleActivityResult checks it.
	 */
	public IabHelper mHelper = null;
	
	//-------------------------------------------------------------------------
	// 関数
	//-------------------------------------------------------------------------
	private IABPlugin(Activity _activity) {
		activity = _activity;
	}

	private void onDestroy() {
		final String func = "onDestroy()";
		traceBeginMethod(func);
		
		if (mHelper != null) {
			mHelper.dispose();
			mHelper = null;
		}
		activity = null;
		
		traceEndMethod(func);
	}

	// インスタンスを取得
	public static IABPlugin getInstance() {
		return instance;
	}

	// インスタンスを作成
	public static void createInstance(Activity _activity) {
		final String func = "createInstance()";
		traceBeginMethod(func);
		
		// Same Activity keeps the current instance, including its helper, queue state and
		// initialized flag.
		if ((instance == null) || (instance.activity != _activity)) {
			destroyInstance();
			instance = new IABPlugin(_activity);
		}
		
		traceEndMethod(func);
	}

	// インスタンスを破棄
	public static void destroyInstance() {
		final String func = "destroyInstance()";
		traceBeginMethod(func);
		
		if (instance != null) {
			instance.onDestroy();
			instance = null;
		}
		
		traceEndMethod(func);
	}

	public static boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning false tells the caller the result was not a billing result, so the Activity
		// can handle it itself.
		if (instance == null || instance.mHelper == null) return false;
		return instance.mHelper.handleActivityResult(requestCode, resultCode, data);
	}

	public void init(boolean _enableLog, final String _productIds, final String _licenseKey) {
		final String func = "init()";
		traceBeginMethod(func);
		
		this.enableLog = _enableLog;

		if (activity != null) {
			try {
				// Expects a JSON array string such as ["a","b"]; if parsing throws, productIds
				// keeps its previous value (null on first init) and requestProductList refuses to
				// run.
				productIds = toArrayList(_productIds);
			} catch(Exception e) {
				e.printStackTrace();
			}
			
			traceLog("Setup start.");
			// Reset so calls made before the new setup finishes are rejected, and any earlier
			// in-flight query flag is cleared.
			initialized = false;
			isResuming = false;
			
			// create the helper, passing it our context and the public key to verify signatures with
			mHelper = new IabHelper(activity, _licenseKey);
			mHelper.enableDebugLogging(enableLog);

			// Start setup. This is asynchronous and the specified listener
			// will be called once setup completes.
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				public void onIabSetupFinished(IabResult result) {
					logDebug("Setup finished.");
					if (result.isSuccess()) {
						logDebug("Setup successful.");
						// Only a successful setup enables queries and purchases; after a failure
						// execution reports ERROR_TYPE_9003.
						IABPlugin.this.initialized = true;
					} else {
						logError("Problem setting up in-app billing: " + result);
					}
				}
			});
			traceEndMethod(func);
		}
	}
	
	public boolean requestProductList() {
		boolean result = true;
		final String func = "requestProductList()";
		traceBeginMethod(func);
		// Returns false without querying when ids are missing, setup has not finished, or another
		// query is running; Unity then receives no product list for this call.
		if (productIds != null && initialized && !isResuming) {
			// Set before posting, so a second call arriving before the UI thread runs the query is
			// already rejected.
			isResuming = true;

			// Get Google products data.
			// When this method will end, mGotProductsListener is called.
			activity.runOnUiThread(new Runnable() {
				public void run() {
					// True asks for SKU details of productIds as well as owned purchases, which
					// mGotProductsListener needs for titles and prices.
					mHelper.queryInventoryAsync(true, productIds, mGotProductsListener);
				}
			});
			traceEndMethod(func);
		} else {
			traceEndMethod(func);
			result = false;
		}
		return result;
	}

	public void resumeGrant() {
		final String func = "resumeGrant()";
		traceBeginMethod(func);
		
		// Unlike requestProductList there is no return value, so the caller cannot tell whether a
		// query started.
		if (activity != null && initialized && !isResuming) {
			traceLog("resume start.");
			isResuming = true;

			// Get owned purchases.
			// When this method will end, mGotInventoryListener is called.
			activity.runOnUiThread(new Runnable() {
				public void run() {
					mHelper.queryInventoryAsync(mGotInventoryListener);
				}
			});
			traceEndMethod(func);
		} else {
			traceEndMethod(func);
		}
	}

	public boolean canMakePurchase() {
		boolean result = false;
		final String func = "canMakePurchase()";
		traceBeginMethod(func);
		
		if (activity != null && !isResuming) {
			String receipt = peekReceipt();
			traceEndMethod(func);
			// False whenever a receipt is still queued, i.e. a purchase was reported to Unity but
			// not yet consumed.
			result = (receipt == null); // レシートが無ければ購入可能
		} else {
			traceEndMethod(func);
		}
		
		return result;
	}

	public void execution(final String _productId, final String _payload) {
		final String func = "execution()";
		traceBeginMethod(func);
		
		// Order matters: a queued receipt yields ERROR_TYPE_9002 even before setup finishes, and
		// only with an empty queue does an unfinished setup yield ERROR_TYPE_9003.
		if (!canMakePurchase()) {
			sendMessageFailed(getErrorCode(ERROR_TYPE_9002));
			traceEndMethod(func);
		} else if (!initialized) {
			sendMessageFailed(getErrorCode(ERROR_TYPE_9003));
			traceEndMethod(func);
		} else {
			// launch the purchase UI flow.
			// We will be notified of completion via mPurchaseFinishedListener
			mHelper.launchPurchaseFlow(activity, _productId, RC_REQUEST, mPurchaseFinishedListener, _payload);
			traceEndMethod(func);
		}
	}

	public void onSucceedGrant() {
		final String func = "onSucceedGrant()";
		traceBeginMethod(func);
		
		// Consumes the oldest queued receipt so the product can be bought again and the next
		// queued receipt becomes the head.
		String receipt = peekReceipt();
		if (receipt != null) {
			consumeProduct(receipt);
		}
		
		traceEndMethod(func);
	}

	public void onFailedGrant() {
		final String func = "onFailedGrant()";
		traceBeginMethod(func);
		
		// Same as onSucceedGrant: a failed grant still consumes the receipt, so the purchase is
		// not offered to Unity again.
		String receipt = peekReceipt();
		if (receipt != null) {
			consumeProduct(receipt);
		}
		
		traceEndMethod(func);
	}

	private void consumeProduct(final String receipt) {
		final String func = "consumeProduct()";
		traceBeginMethod(func);
		
		// The receipt is not removed here; mConsumeFinishedListener removes it only on success, so
		// a failed consume leaves it queued and purchases stay blocked.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				try {
					// Rebuilds the purchase from the stored JSON with an empty signature; if the
					// text does not parse, nothing is consumed and the receipt stays queued.
					Purchase purchase = new Purchase("inapp", receipt, "");

					mHelper.consumeAsync(purchase, mConsumeFinishedListener);
				}
				catch (JSONException e) {
					logError("Failed to parse purchase data." + receipt);
					e.printStackTrace();
				}
			}
		});
		
		traceEndMethod(func);
	}

	/**
	 * Returns the head without removing it; null when the key is absent, the array is empty, or
	 * the stored text does not parse.
	 */
	private String peekReceipt() {
		final String func = "peekReceipt()";
		traceBeginMethod(func);
		
		String result = null;
		String text = readText(RECEIPT_KEY);
		if (text != null) {
			try {
				JSONArray json = toJSONArray(text);
				if (json.length() != 0) {
					result = json.getString(0);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		traceEndMethod(func);
		return result;
	}

	private void removeReceipt(String _receipt) {
		final String func = "removeReceipt()";
		traceBeginMethod(func);
		
		String text = readText(RECEIPT_KEY);
		if (text != null) {
			try {
				ArrayList<String> list = toArrayList(text);
				while (list.remove(_receipt));

				if (list.size() != 0) {
					writeText(RECEIPT_KEY, toJSONArray(list).toString());
				} else {
					// Deleting the key makes readText return null, so peekReceipt and
					// canMakePurchase see an empty queue.
					deleteText(RECEIPT_KEY);
				}
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
			
			traceEndMethod(func);
		}
	}

	private void enqueueReceipt(String _receipt) {
		final String func = "enqueueReceipt()";
		traceBeginMethod(func);
		
		String text = readText(RECEIPT_KEY);
		try {
			ArrayList<String> list;
			if (text != null) {
				list = toArrayList(text);
			} else {
				list = new ArrayList<String>();
			}
			// Appends even if the same JSON is already queued; for example if the app restarts
			// before consuming, resumeGrant finds the still-owned purchase and queues a second
			// copy, which removeReceipt later clears together with the first.
			list.add(_receipt);
			// apply updates the in-memory preferences at once, so the next readText already sees
			// the new list.
			writeText(RECEIPT_KEY, toJSONArray(list).toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		traceEndMethod(func);
	}

	/// <summary>
	/// 購入成功通知を Unity 側へ通知します.
	/// </summary>
	/// <param name="_message">追加情報.</param>
	private void sendMessageSucceed(String _message) {
		final String func = "sendMessageSucceed(" + _message + ")";
		traceBeginMethod(func);
		
		UnityPlayer.UnitySendMessage(BIND_OBJECT, METHOD_ON_SUCCEED, _message);
		
		traceEndMethod(func);
	}

	/// <summary>
	/// 購入失敗通知を Unity 側へ通知します.
	/// </summary>
	/// <param name="_message">追加情報.</param>
	private void sendMessageFailed(String _message) {
		final String func = "sendMessageFailed(" + _message + ")";
		traceBeginMethod(func);
		
		UnityPlayer.UnitySendMessage(BIND_OBJECT, METHOD_ON_FAILED, _message);
		
		traceEndMethod(func);
	}

	/// <summary>
	/// 商品情報を Unity 側へ渡すイベントを発行します.
	/// この処理は全ての商品リストを取得し終わってから行います.
	/// </summary>
	private void sendProductList(String _message) {
		// A null message from a failed query or conversion error becomes an empty string, which is
		// how Unity learns no list was built.
		if (_message == null) _message = "";
		final String func = "sendProductList(" + _message + ")";
		traceBeginMethod(func);
		
		UnityPlayer.UnitySendMessage(BIND_OBJECT, SEND_PRODUCT_LIST, _message);
		
		traceEndMethod(func);
	}
	
	/** Verifies the developer payload string attached to a purchase.
	  * No check is performed; every purchase is accepted.
	  *
	  * @param p the purchase object to verify
	  * @return always true
	**/
	boolean verifyDeveloperPayload(Purchase p) {
		final String func = "verifyDeveloperPayload()";
		traceBeginMethod(func);
		
		// Assume that the developer payload is valid
		
		traceEndMethod(func);
		return true;
	}

	// Listener that's called when we finish querying the product details
	IabHelper.QueryInventoryFinishedListener mGotProductsListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			final String func = "onQueryInventoryFinished() #mGotProductsListener";
			traceBeginMethod(func);
			
			// Cleared first so even a failed query unblocks later queries and purchases.
			IABPlugin.this.isResuming = false;

			// Is it a failure?
			traceLog("Query inventory finished. #mGotProductsListener");
			String message = null;
			if (result.isFailure()) {
				logError("Failed to query inventory: " + result + " #mGotProductsListener");
			}
			else {
				traceLog("Query inventory was successful. #mGotProductsListener");

				try {
					JSONObject list = new JSONObject();

					// Ids without SKU details are left out; the result is shaped like
					// {"id":{"name":title,"price":price}}.
					for (String id : productIds) {
						SkuDetails product = inventory.getSkuDetails(id);
						if (product != null) {
							JSONObject json = new JSONObject();
							json.put("name", product.getTitle());
							json.put("price", product.getPrice());
							list.put(id, json);
						}
					}
					
					message = list.toString();
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}

			sendProductList(message);
			
			traceEndMethod(func);
		}
	};
	
	// Listener that's called when we finish querying the items we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			final String func = "onQueryInventoryFinished()";
			traceBeginMethod(func);
			
			IABPlugin.this.isResuming = false;

			// Is it a failure?
			traceLog("Query inventory finished.");
			if (result.isFailure()) {
				logError("Failed to query inventory: " + result);
			}
			else {
				traceLog("Query inventory was successful.");

				// Resume the first owned purchase that passes verification
				for (String id : productIds) {
					Purchase purchase = inventory.getPurchase(id);
					if ((purchase != null) && verifyDeveloperPayload(purchase)) {
						try {
							// Queued before Unity is notified, so canMakePurchase is already false
							// when Unity reacts.
							enqueueReceipt(purchase.getOriginalJson());
							sendMessageSucceed(toJSONObject(purchase).toString());
						}
						catch (Exception e) {
							e.printStackTrace();
							sendMessageFailed(getErrorCode(ERROR_TYPE_9003));
						}

						break;
					}
				}
			}
			
			traceEndMethod(func);
		}
	};

	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			final String func = "onIabPurchaseFinished()";
			traceBeginMethod(func);
			
			traceLog("Purchase finished: " + result + ", purchase: " + purchase);

			if (result.isFailure()) {
				logError("Error purchasing: " + result);
				int response = result.getResponse();
				// The IAB response code picks the error resource; see getErrorCodeFromIabResponse.
				String message = getErrorCodeFromIabResponse(response);
				sendMessageFailed(message);
				traceEndMethod(func);
				return;
			}
			else if (purchase == null) {
				logError("Error purchasing: Purchase is null.");
				sendMessageFailed(getErrorCode(ERROR_TYPE_9003));
				traceEndMethod(func);
				return;
			}

			traceLog("Purchase successful.");

			// Queued before the message is built, so the receipt stays queued even if building it
			// fails and Unity gets FailedPurchase instead.
			enqueueReceipt(purchase.getOriginalJson());
			try {
				sendMessageSucceed(toJSONObject(purchase).toString());
			}
			catch (Exception e) {
				e.printStackTrace();
				sendMessageFailed(getErrorCode(ERROR_TYPE_9003));
			}
			
			traceEndMethod(func);
		}
	};

	// Called when consumption is complete
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			final String func = "onConsumeFinished()";
			traceBeginMethod(func);
			
			traceLog("Consumption finished. Purchase: " + purchase + ", result: " + result);

			if (result.isSuccess()) {
				traceLog("Consumption successful. Provisioning.");
				// The purchase passed back is the one built from the stored string in
				// consumeProduct, so its original JSON matches the queued entry.
				removeReceipt(purchase.getOriginalJson());
			}
			else {
				logError("Error while consuming: " + result);
			}

			// IAB flow completed.
			traceLog("End consumption flow.");
			traceEndMethod(func);
		}
	};

	// Converts Purchase to JSONObject
	private static JSONObject toJSONObject(Purchase from) throws JSONException {
		JSONObject to = new JSONObject();
		// purchaseInfo holds the raw purchase JSON as a string value, not a nested object.
		to.put("purchaseInfo", from.getOriginalJson());
		to.put("signature", from.getSignature());
		return to;
	}

	// Converts String to JSONArray
	private static JSONArray toJSONArray(String from) throws JSONException {
		return new JSONArray(from);
	}

	// Converts ArrayList<String> to JSONArray
	private static JSONArray toJSONArray(ArrayList<String> from) throws JSONException {
		return new JSONArray(from);
	}

	// Converts String to ArrayList<String>
	private static ArrayList<String> toArrayList(String from) throws JSONException {
		return toArrayList(toJSONArray(from));
	}

	// Converts JSONArray to ArrayList<String>
	private static ArrayList<String> toArrayList(JSONArray from) throws JSONException {
		ArrayList<String> to = new ArrayList<String>();
		// Each element is read with getString, so the list holds one string per array element.
		for (int i = 0 ; i < from.length() ; ++ i) {
			to.add(from.getString(i));
		}
		return to;
	}

	// Reads some text from the default preferences
	private String readText(String _name) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
		return sp.getString(_name, null);
	}

	// Writes some text to the default preferences
	private void writeText(String _name, String _text) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
		sp.edit().putString(_name, _text).apply();
	}

	// Deletes some text from the default preferences
	private void deleteText(String _name) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
		sp.edit().remove(_name).apply();
	}
	
	/// <summary>
	/// リソースから文字列を取得
	/// </summary>
	/// <returns></returns>
	/// <param name="_name">_name.</param>
	private String getErrorCode(String _name) {
		final String func = "getErrorCode(" + _name + ")";
		traceBeginMethod(func);
		
		Resources res = this.activity.getResources();
		String packageName = this.activity.getPackageName();
		// If no such resource exists getIdentifier returns 0 and getString throws
		// Resources.NotFoundException.
		int resID = res.getIdentifier(_name, "string", packageName);
		
		traceEndMethod(func);
		return res.getString(resID);
	}
	
	/// <summary>
	/// IABからエラーコードを取得
	/// </summary>
	/// <returns>エラーメッセージ</returns>
	/// <param name="response">IABレスポンス情報</param>
	private String getErrorCodeFromIabResponse(int response) {
		logDebug("getErrorCodeFromIabResponse(" + response + ")");
		String result = "";
		// The helper's own cancel code and code 1 both map to ERROR_TYPE_9001; any code not listed
		// falls back to ERROR_TYPE_9003.
		switch(response) {
		case IabHelper.IABHELPER_USER_CANCELLED: // User cancelled (helper)
		case 1: // User canceled
			result = getErrorCode(ERROR_TYPE_9001);
			break;
		case 3: // Billing unavailable
			result = getErrorCode(ERROR_TYPE_8001);
			break;
		case 4: // Item unavailable
			result = getErrorCode(ERROR_TYPE_8002);
			break;
		case 5: // Developer error
			result = getErrorCode(ERROR_TYPE_8003);
			break;
		case 6: // Error
			result = getErrorCode(ERROR_TYPE_9003);
			break;
		case 7: // Item already owned
			result = getErrorCode(ERROR_TYPE_9002);
			break;
		case IabHelper.BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED: // Item not owned
			result = getErrorCode(ERROR_TYPE_8004);
			break;
		default:
			result = getErrorCode(ERROR_TYPE_9003);
			break;
		}
		return result;
	}

	private static void traceBeginMethod(String _func) {
		if (isDebug) {
			// Begin adds one Tab while end strips four; starting from "--- ", one begin gives 8
			// characters and the end, needing a 16-character prefix, leaves it unchanged.
			indent += Tab;
		}
	}
	/**
	 * Empty body, so every message passed to traceLog is discarded.
	 */
	private static void traceLog(String _message) {
	}
	private static void traceEndMethod(String _func) {
		if (isDebug) {
			final String tab = (Tab + Tab + Tab + Tab);
			if (indent.startsWith(tab)) {
				indent = indent.substring(tab.length());
			}
		}
	}
	private void logDebug(String msg) {
		// Debug output depends on the flag given to init, while logError always writes.
		if (this.enableLog) {
			Log.d(TAG, msg);
		}
	}
	private void logError(String msg) {
		Log.e(TAG, "In-app billing error: " + msg);
	}
}
