/*
 * Keeps the Application that Android creates in a static field; getInstance gives null until
 * onCreate has run.
 */
package com.welririx.fantasyTown.sdk;

import android.app.Application;

public class YourApplication extends Application {
	private static YourApplication instance = null;

	public static YourApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}
}
