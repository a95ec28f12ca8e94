/*
 * In-process publish/subscribe hub keyed by strings, reached through one shared instance.
 * Observers register a Runnable or a Handler under a key, together with a target object that
 * identifies them for removal. postNotification looks up the key's receivers and runs each
 * Runnable at once, or sends each Handler a Message that carries the parameter. The delayed and
 * UI-thread variants only schedule a later postNotification through BsmoHelpers.uiHandler.
 * removeObserver drops receivers whose target is the same object reference, either across all keys
 * or under one key.
 */
package com.tallerex.bushimo.sdk.android.api;

import android.os.Handler;
import android.os.Message;

import com.tallerex.bushimo.sdk.android.impl.util.BsmoHelpers;
import com.tallerex.bushimo.sdk.android.impl.util.BsmoLogUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

/**
 * 簡易ノーティフィケーションセンター
 */
public class BsmoNotificationCenter {

	/**
	 * target is only compared by reference during removal. action holds the Runnable or Handler
	 * passed to addObserver.
	 */
	private static class Receiver {
		public Object target;
		public Object action;
	}
    
    /**
     * Created when the class loads, so getSharedInstance never returns null and every caller
     * shares one receiver map.
     */
    static BsmoNotificationCenter mInstance = new BsmoNotificationCenter();
    
    public static BsmoNotificationCenter getSharedInstance() {
    	return mInstance;
    }

    /**
     * Each key maps to its receivers in registration order. Adding the same target and callback
     * twice stores two entries, and both fire.
     */
    HashMap<String, ArrayList<Receiver>> receiverMap = new HashMap<String, ArrayList<Receiver>>(); 
    
    /**
     * 通知を発行する
     * @param key
     */
    public void postNotification(String key) {
    	postNotification(key, null);
    }
    
    /**
     * 通知を発行する
     * @param key
     * @param param
     */
    public void postNotification(String key, Object param) {
    	// An unknown key does nothing. Receivers run one after another, in registration order, on
    	// the calling thread. They are those registered when the post starts, so a receiver may add
    	// or remove observers.
    	ArrayList<Receiver> list = receiverMap.get(key);
    	if (list != null) {
    		BsmoLogUtil.d("BushimoSDK", String.format("key=%s,receiverCount=%d", key, list.size()));
    		for (Receiver item: new ArrayList<Receiver>(list)) {
        		BsmoLogUtil.d("BushimoSDK", String.format("key=%s",key));
    			exec(item, param);
    		}
    	}
    }

    private void exec(Receiver item, Object param) {
		// A Runnable receiver gets no parameter, so the param is seen only by Handler receivers.
		if (item.action instanceof Runnable) {
			((Runnable)item.action).run();	    			
		} else if (item.action instanceof Handler) {
			// Handler receivers get the param in obj and a fixed what of 1, so the what value does
			// not tell keys apart. The Handler processes the message later on its own thread.
			Message msg = new Message();
			msg.obj = param;
			msg.what = 1;
			((Handler)item.action).sendMessage(msg);
		}
    }
    
    /**
     * 時間をおいて通知を発行する
     * @param key
     * @param param
     * @param ms
     */
    public void postNotificationDelay(final String key, final Object param, int ms) {
		// After ms milliseconds the post runs on the thread of BsmoHelpers.uiHandler. Receivers
		// present at that moment are the ones notified, not those present when this was called.
		BsmoHelpers.uiHandler.postDelayed(new Runnable() {
        	public void run() {
        		BsmoNotificationCenter.this.postNotification(key, param);
        	}
    	}, ms);
    }
    
    /**
     * UIスレッドで通知を発行する
     * @param key
     * @param param
     */
    public void postNotificationOnUIThread(final String key, final Object param) {
		BsmoHelpers.uiHandler.post(new Runnable() {
        	public void run() {
        		BsmoNotificationCenter.this.postNotification(key, param);
        	}
    	});
    }
    
    /**
     * 通知のオブザーバーを登録する
     * @param target
     * @param key
     * @param callback
     */
    public void addObserver(Object target, String key, Runnable callback) {
    	// There is no duplicate check. A list is created the first time a key is used and stays in
    	// the map.
    	Receiver r = new Receiver();
    	r.target = target;
    	r.action = callback;
    	ArrayList<Receiver> list = receiverMap.get(key);
    	if (list == null) {
    		list = new ArrayList<Receiver>();
        	receiverMap.put(key, list);    		
    	}
    	list.add(r);
		BsmoLogUtil.d("BushimoSDK", String.format("key=%s,receiverCount=%d", key, list.size()));
    }

    /**
     * 通知のオブザーバーを登録する
     * @param target
     * @param key
     * @param callback
     */
    public void addObserver(Object target, String key, Handler callback) {
    	Receiver r = new Receiver();
    	r.target = target;
    	r.action = callback;
    	ArrayList<Receiver> list = receiverMap.get(key);
    	if (list == null) {
    		list = new ArrayList<Receiver>();
        	receiverMap.put(key, list);    		
    	}
    	list.add(r);
		BsmoLogUtil.d("BushimoSDK", String.format("key=%s,receiverCount=%d", key, list.size()));
    }

    /**
     * 通知のオブザーバーを解除する
     * @param target
     */
    public void removeObserver(Object target) {
        // Removes every receiver with this target under every key. Lists that end up empty stay in
        // the map, and posting to them does nothing.
        Collection<ArrayList<Receiver>> lists = receiverMap.values();
        ArrayList<Receiver> removeList = new ArrayList<BsmoNotificationCenter.Receiver>();
        for(ArrayList<Receiver> list: lists) {
        	for (Receiver item: list) {
        		// Reference comparison: an equal but distinct target object is not removed.
        		if (item.target == target) {
        			removeList.add(item);
        		}
        	}
        	// Matches are collected first and removed afterwards, because removing from a list
        	// while iterating it with for-each throws ConcurrentModificationException.
        	for (Receiver item: removeList) {
        		list.remove(item);
        	}
        	// Cleared so the next key's list starts with an empty removal set.
        	removeList.clear();
        }
    }

    /**
     * 通知のオブザーバーを解除する
     * @param target
     * @param key
     */
    public void removeObserver(Object target, String key) {
    	// An unregistered key is a no-op. Unlike the other overload, only this key's receivers are
    	// affected.
    	ArrayList<Receiver> list = receiverMap.get(key);
    	if (list != null) {
        	ArrayList<Receiver> removeList = new ArrayList<BsmoNotificationCenter.Receiver>();
        	for (Receiver item: list) {
        		if (item.target == target) {
        			removeList.add(item);
        		}
        	}
        	for (Receiver item: removeList) {
        		list.remove(item);
        	}
    	}
    }
}
