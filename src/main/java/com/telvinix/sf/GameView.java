/*
 * Surface view that forwards touch input and surface lifecycle to the shared game thread. Touches
 * the touch handler accepts are copied and queued on the thread, while surface creation, resizing
 * and destruction map straight to the thread's state setters.
 */
package com.telvinix.sf;

import android.content.Context;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class GameView extends SurfaceView implements SurfaceHolder.Callback
{
	private TouchHandler touchHandler;	
	public GameView(Context context, TouchHandler th)
	{
		super(context);
		setId(0);
		touchHandler = th;
		SurfaceHolder holder = getHolder();
		holder.addCallback(this);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (touchHandler != null)
		{
			if (!touchHandler.onTouchEvent(event))
				return false;
			// A copy is queued because the framework may recycle the original event once this
			// method returns.
			if (MainActivity.gameThread!=null)
				MainActivity.gameThread.addEvent(MotionEvent.obtain(event));
		}
		return true;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h)
	{
		MainActivity.gameThread.onWindowResize(w, h);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{	
		MainActivity.gameThread.surfaceCreated();
	}

	public void surfaceDestroyed(SurfaceHolder holder)
	{
		MainActivity.gameThread.surfaceDestroyed();		
	}

}
