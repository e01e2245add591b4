// Stand-in for a Flurry SDK class: an event of a session.
package com.flurry.android;

final class j
{
	final byte a;
	final long b;

	j(byte type, long time)
	{
		a = type;
		b = time;
	}
}
