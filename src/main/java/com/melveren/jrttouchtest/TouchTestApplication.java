/*
 * Stores the application context in a static field for code that has no context of its own, then
 * starts Bugly crash reporting.
 */
package com.melveren.jrttouchtest;

import android.app.Application;
import android.content.Context;

import com.tencent.bugly.crashreport.CrashReport;

public class TouchTestApplication extends Application {
	public static Context appContext = null;

	@Override
	public final void onCreate() {
		super.onCreate();
		appContext = getApplicationContext();
		CrashReport.initCrashReport(getApplicationContext());
	}
}
