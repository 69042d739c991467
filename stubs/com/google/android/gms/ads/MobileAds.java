// Stand-in for Google Mobile Ads' MobileAds, which no registry here serves: there is no ad service
// to start.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {
	/**
	 * Never calls the listener, unlike the real initialize.
	 */
	public static void initialize(Context context, OnInitializationCompleteListener listener) {
	}
}
