// Stand-in for a Flurry SDK class: its log, and the events of a session, logging only.
package com.flurry.android;

import android.util.Log;

final class ah
{
	static void d(String tag, String message)
	{
		Log.d(tag, message);
	}

	void a(j event)
	{
		d(q.a, "event " + event.a + " at " + event.b);
	}
}
