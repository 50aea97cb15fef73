package com.admob.android.ads;

/**
 * Load-result callbacks. The Refreshed variants report the replacement of an ad already shown, and
 * the others report the first load.
 */
public interface AdListener {
	/**
	 * Sent when an ad has been successfully loaded.
	 * @param adView The AdView that loaded a successful ad.  
	 */
	void onReceiveAd(AdView adView);
	/**
	 * Sent when an ad failed to load.
	 * @param adView The AdView that failed to load an ad.  
	 */
	void onFailedToReceiveAd(AdView adView);
	/**
	 * Sent when an ad has been replaced successfully.
	 * @param adView The AdView that loaded a successful ad.  
	 */
	void onReceiveRefreshedAd(AdView adView);
	/**
	 * Sent when an ad failed to be replaced.
	 * @param adView The AdView that failed to load an ad.  
	 */
	void onFailedToReceiveRefreshedAd(AdView adView);
}
