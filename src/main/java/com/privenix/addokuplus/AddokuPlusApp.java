/*
 * Application subclass that adds nothing beyond the platform's default creation.
 */
package com.privenix.addokuplus;

import android.app.Application;

public class AddokuPlusApp extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
	}
}
