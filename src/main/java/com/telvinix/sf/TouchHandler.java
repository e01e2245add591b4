/*
 * Interface for touch handlers that test a MotionEvent and forward it to the application.
 */
package com.telvinix.sf;

import android.view.MotionEvent;

public interface TouchHandler
{
	void handleEvent(MotionEvent event);

	boolean onTouchEvent(MotionEvent e);
}
