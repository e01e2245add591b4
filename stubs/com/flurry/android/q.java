// Stand-in for a Flurry SDK class: the agent's internals as x.java uses them, logging only.
package com.flurry.android;

import android.content.Context;

final class q
{
	static final String a = "FlurryAgent";

	static void a(q agent, Context context, String url)
	{
		ah.d(a, "open market " + url);
	}

	long i()
	{
		return System.currentTimeMillis();
	}

	void e(String message)
	{
		ah.d(a, message);
	}
}
