// Stand-in for a Flurry SDK class: the in-app market link that x.java opens.
package com.flurry.android;

import android.content.Context;

final class aj
{
	q d;
	Context b;
	ah c;
	String a;
}
