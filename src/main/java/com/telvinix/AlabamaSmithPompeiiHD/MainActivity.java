package com.telvinix.AlabamaSmithPompeiiHD;

// The launcher activity: the engine shell with this game's analytics and billing.
public class MainActivity extends com.telvinix.sf.MainActivity
{
	@Override
	protected void onStart()
	{
		// The shell starts first, then analytics, then billing.
		super.onStart();
		FlurryManager.onStartSession(this);
		InAppBilling.self().onActivityStart();
	}

	@Override
	protected void onStop()
	{
		// This is the reverse of the order in onStart, with super last.
		InAppBilling.self().onActivityStop();
		FlurryManager.onEndSession(this);
		super.onStop();
	}
}
