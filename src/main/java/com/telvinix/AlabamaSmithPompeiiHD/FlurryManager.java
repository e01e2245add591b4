/*
 * Starts and ends FlurryAgent analytics sessions, with location reporting off and the API key read
 * from the application's manifest metadata.
 */
package com.telvinix.AlabamaSmithPompeiiHD;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.flurry.android.FlurryAgent;

public class FlurryManager {
	

	// raw information from manifest. 
	private static String getFlurryKey(Context context) throws PackageManager.NameNotFoundException {
        ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
        		context.getPackageName(), PackageManager.GET_META_DATA);
        // Reads the key from the package's metaData bundle under FLURRY_SDK_API_KEY.
        return ai.metaData.getString("FLURRY_SDK_API_KEY");
	}
	
	public static void onStartSession(Context context) {
		try {
			 // option: turn off location reporting
			FlurryAgent.setReportLocation(false);
			FlurryAgent.onStartSession(context, FlurryManager.getFlurryKey(context));			
		} catch (Exception e) {
			// Any exception from the key lookup or the agent calls is logged here instead of
			// propagating.
			Log.e(context.getPackageName(), "FLURRY_SDK_API_KEY not found in AndroidManifest.xml");
		}
	}
	
	public static void onEndSession(Context context) {
		FlurryAgent.onEndSession(context);
	}
}
