package jp.co.imobile.sdkads.android;

/**
 * Stand-in for the i-mobile ad listener, which no registry here serves: the SDK calls
 * onAdShowCompleted once an ad has been shown.
 */
public abstract class ImobileSdkAdListener {

	public void onAdShowCompleted() {
	}
}
