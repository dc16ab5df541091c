package jp.co.imobile.sdkads.android;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the i-mobile SDK entry point, which no registry here serves. It loads no ads; it
 * keeps each listener under its spot id, where the SDK would call it once an ad shows.
 */
public class ImobileSdkAd {

	public static final Map<String, ImobileSdkAdListener> listeners = new HashMap<>();

	public static void setImobileSdkAdListener(String spotId, ImobileSdkAdListener listener) {
		listeners.put(spotId, listener);
	}
}
