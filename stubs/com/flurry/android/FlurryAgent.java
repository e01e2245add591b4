// Stand-in for the Flurry analytics SDK's FlurryAgent: logs sessions, sends nothing.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent
{
	private static final String TAG = "FlurryAgent";

	public static void setReportLocation(boolean reportLocation)
	{
		Log.i(TAG, "report location " + reportLocation);
	}

	public static void onStartSession(Context context, String apiKey)
	{
		if (apiKey == null || apiKey.length() == 0)
			throw new IllegalArgumentException("Api key not specified");
		Log.i(TAG, "session started with key " + apiKey);
	}

	public static void onEndSession(Context context)
	{
		Log.i(TAG, "session ended");
	}
}
