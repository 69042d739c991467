// Stand-in for Google Mobile Ads' AdListener, which no registry here serves: the members the app calls.
package com.google.android.gms.ads;

public abstract class AdListener {
	public void onAdClosed() {
	}
}
