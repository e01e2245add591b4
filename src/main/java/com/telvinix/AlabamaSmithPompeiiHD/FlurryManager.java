package com.telvinix.AlabamaSmithPompeiiHD;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.flurry.android.FlurryAgent;

public class FlurryManager {
	

	// raw information from manifest. 
	private static String getFluryKey(Context context) throws PackageManager.NameNotFoundException {
        ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
        		context.getPackageName(), PackageManager.GET_META_DATA);
        Bundle bundle   = ai.metaData;
        String fluryKey = bundle.getString("FLURRY_SDK_API_KEY");
        return fluryKey;
	}
	
	public static void onStartSession(Context context) {
		try {
			 // option: turn off location reporting
			FlurryAgent.setReportLocation(false);
			FlurryAgent.onStartSession(context, FlurryManager.getFluryKey(context));			
		} catch (Exception e) {
			Log.e(context.getPackageName(), "FLURRY_SDK_API_KEY not found in AndroidManifest.xml");
		}
	}
	
	public static void onEndSession(Context context) {
		FlurryAgent.onEndSession(context);
	}
}
