package com.tallerex.bushimo.sdk.android.api;

/**
 * Receives the parsed result of one request on the UI thread, or null when the request failed.
 */
public interface BsmoOnRequestResultListener<T> {
	void onBsmoOnRequestResult(T result);
}
