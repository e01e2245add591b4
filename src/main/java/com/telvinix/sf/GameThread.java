/*
 * Runs the native game loop on a thread of its own and bridges it to Android's UI-side callbacks.
 * Those callbacks write shared state (pause flag, surface presence, size) under this object's
 * lock, and other threads queue runnables and touch events in two locked lists. handleEvents and
 * render copy that state into the local* fields, turn pause changes into native pause and resume
 * calls, and draw. guardedRun waits until a view, a surface and a positive size exist before
 * starting EGL and entering runGame.
 */
package com.telvinix.sf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.Semaphore;

public class GameThread extends Thread
{

	/**
	 * Static, so only one GameThread instance at a time can be inside guardedRun; run releases it
	 * when guardedRun returns or is interrupted.
	 */
	private static final Semaphore sEglSemaphore = new Semaphore(1);
	/**
	 * Native loop; guardedRun blocks in it and finishes EGL once it returns.
	 */
	public native void runGame();
	
	/**
	 * Runnables posted from other threads, drained first-in first-out by handleEvents.
	 */
	private ArrayList<Runnable> runnableQueue = new ArrayList<Runnable>(2);
	/**
	 * Copies of touch events queued by GameView, handed to the touch handler by handleEvents or
	 * cleared while it waits.
	 */
	private ArrayList<MotionEvent> eventsQueue = new ArrayList<MotionEvent>(10);
	private EglHelper eglHelper; 
	private GameView view;
    private String filesDir;
	/**
	 * These fields are written by UI-side callbacks under this object's lock; the local* fields
	 * hold the game thread's snapshot of them.
	 */
	private boolean paused, hasSurface;
	private boolean sizeChanged;
	private int width, height;
	private boolean localPaused;	
	private boolean localNeedStart;
	private boolean localChanged;
	private int localWidth, localHeight;	
	private TouchHandler touchHandler;		
	
	public GameThread()
	{
		Log.d("sf", "GameThread init...");
		paused = false;
		sizeChanged = true;
		width = height = 0;
		localPaused = false;
		localNeedStart = localChanged = false;
		localWidth = localHeight = 0;
		hasSurface = false;
		eglHelper = new EglHelper();
		setName("GameThread");
		Log.d("sf", "GameThread init done");
	}
	
	/**
	 * Called for each new GameView: the EGL helper picks the depth from the display metrics, and
	 * the holder gets RGBA_8888 for 32 bits or RGB_565 otherwise.
	 */
	void onViewCreated(GameView v, TouchHandler th)
	{
		synchronized(this)
		{
			view = v;
			touchHandler = th;		
			boolean native32Bit = eglHelper.chooseDepth(MainActivity.metrics);
			SurfaceHolder holder = view.getHolder();
	        holder.setType(SurfaceHolder.SURFACE_TYPE_GPU);
	       	if (native32Bit)
	       		holder.setFormat(PixelFormat.RGBA_8888);
	       	else
	       		holder.setFormat(PixelFormat.RGB_565);
        }
		// Cached so the game thread can read the path without going through a Context.
		filesDir = v.getContext().getFilesDir().getAbsolutePath();
	}
	
	void onViewDestroyed()
	{		
		view = null;
	}
	
	public void addEvent(MotionEvent event)
	{
		// Events are kept only while the game thread is not locally paused.
		if (!localPaused)
		{
			synchronized(eventsQueue)
			{
				eventsQueue.add(event);
			}
		}
	}
	
	public String getFilesDir()
	{
		return filesDir;
	}
	
	public String getExternalsFilesDir()
	{
		return MainActivity.self().getExternalFilesDir().getAbsolutePath();
	}
	
	/**
	 * Both values are 0 before the first resize and after surfaceDestroyed.
	 */
	public int[] getScreenSize()
	{
		return new int[] {width, height};
	}

	public String getResourcesPackagePath()
	{
		return MainActivity.self().getPackageResourcePath();
	}
	
	public String getSystemLanguage()
	{
		return Locale.getDefault().getLanguage();
	}
	
    public void showLink(final String link)
    {
    	MainActivity.post(new Runnable() 
		{
			@Override
			public void run() 
			{
				Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
				MainActivity.self().startActivity(myIntent);
			}
		});
    }
	
	/**
	 * Polls every 50 ms until a view, a surface and a positive size all exist; while polling it
	 * copies paused into localPaused, so requestPauseAndWait can return before the game starts.
	 */
	private void guardedRun() throws InterruptedException
	{ 
		while(view==null || !hasSurface || width<=0 || height<=0)
		{
			synchronized(this)
			{
				// Rechecked under the lock so the break sees the four conditions together.
				if (view!=null && hasSurface && width>0 && height>0)
					break;
				localPaused = paused; // no game runs yet: a pause needs no wait
			}
			SystemClock.sleep(50);
		}
		// Reset so the first handleEvents compares afresh: if paused is still true, it calls the
		// native pause.
		localPaused = false;

		eglHelper.start();
		runGame();
		eglHelper.finish();
	}

	/**
	 * One step on the game thread: run queued runnables, turn pause-flag changes into native pause
	 * or resume calls, release EGL on pause, then either snapshot the size and feed touches to the
	 * touch handler, or drop the touches and sleep 100 ms.
	 */
	public void handleEvents()
	{

		boolean wait = false;
		Runnable r = null;
		synchronized(this)
		{
			for(;;)
			{
				synchronized(runnableQueue)
				{
					if (runnableQueue.size()>0)
					{
						// Removed under the queue lock but run outside it, so a runnable may post
						// another, which runs in this same pass.
						r = runnableQueue.remove(0);
					}else{
						r = null;
						break;
					}
				}
				r.run();
			}
		

			if (paused && !localPaused)
			{
				localPaused = true;
				CAndroidApplication.pause();
				Log.d("sf", "game paused");
			}
			else if (!paused && localPaused)
			{
				localPaused = false;
				CAndroidApplication.resume();
				Log.d("sf", "game resumed");
			}
			// EGL is finished once per pause; localNeedStart tells render to restart it and
			// rebuild the back buffer after resuming.
			if (localPaused && !localNeedStart)
			{
				eglHelper.finish();
				localNeedStart = true;
			}
			// Example: after surfaceDestroyed sets width to 0, needToWait is true, so the old
			// snapshot is kept and pending touches are thrown away.
			if (needToWait())
			{				
				wait = true;
			}
			else
			{
				localChanged = sizeChanged;
				localWidth = width;
				localHeight = height;
				// Consumed here, so render rebuilds the back buffer once per resize.
				sizeChanged = false;
			}
		}
		if (!wait)
		{
			for(;;)
			{
				MotionEvent me;
				synchronized(eventsQueue)
				{
					if (eventsQueue.size()>0)
					{
						me = eventsQueue.remove(0);
					}else
						break;
				}
				// Runs outside this object's lock, so UI-side callbacks that take the lock are not
				// held up while touches are handled.
				touchHandler.handleEvent(me);
			}
		}
		else
		{
			synchronized(eventsQueue)
			{					
				eventsQueue.clear();
			}				
			SystemClock.sleep(100);
		}
	}

	private boolean needToWait()
	{
		return localPaused || !hasSurface || width <= 0 || height <= 0;
	}
	
	public void stopGame()
    {
		MainActivity.post(new Runnable() 
		{
			@Override
			public void run() 
			{
				MainActivity.self().stopGame();
			}
		});
    }
	
	public void onPause()
	{
		synchronized(this)
		{
			paused = true;
			Log.d("sf", "GameThread paused");
		}
	}
	
	public void onResume()
	{
		synchronized(this)
		{
			paused = false;
			Log.d("sf", "GameThread resumed");
		}
	}
	
	public void onWindowResize(int w, int h)
	{
		synchronized(this)
		{
			width = w;
			height = h;
			sizeChanged = true;
			Log.d("sf", "GameThread resized");
		}
	}
	
	/**
	 * Restarts EGL after a pause, rebuilds the back buffer after a size change, and draws only
	 * when the snapshot size is positive, the EGL helper has a surface and MediaManager's video
	 * state is stopped.
	 */
	public void render()
    {
    	if (localNeedStart)
    	{
    		eglHelper.start();
    		localNeedStart = false;
    		localChanged = true;
    	}
    	if (localChanged && view!=null)
    	{	    		
    		synchronized(this)
    		{
    			// Checked again because the first test ran without the lock.
    			if (view!=null)
    				eglHelper.createBackBufferSurface(view.getHolder());
    		}
    	}				

    	if (localWidth > 0 && localHeight > 0 && eglHelper.haveSurface())
    	{
			if (MediaManager.videoState == MediaManager.VIDEO_STATE_STOPPED)
			{
				CAndroidApplication.appDraw();
	    		eglHelper.swap();
			}
    	}

    }
	
	/**
	 * Asks the native side to stop, then joins; the stop call runs on the caller's thread while it
	 * holds this lock, and an interrupt during join ends the wait early.
	 */
	public void requestExitAndWait()
	{
		if (isAlive())
		{
			synchronized(this)
			{
				CAndroidApplication.stop();
				Log.d("sf", "GameThread request exit");
			}
			try
			{
				Log.d("sf", "waiting for GameThread to end");
				join();
			}catch(InterruptedException ex)
			{
				Log.d("sf", "interrupting GameThread :(");
			}
			Log.d("sf", "GameThread exited");
		}
	}
	
	/**
	 * Sets paused, then polls every 50 ms until localPaused is set, either by handleEvents or by
	 * guardedRun's wait loop.
	 */
	public void requestPauseAndWait()
	{
		if (isAlive())
		{
			synchronized(this)
			{
				paused = true;
			}
			for(;;)
			{
				synchronized(this)
				{
					if (localPaused)
						break;
				}
				SystemClock.sleep(50);
			}
		}
	}
	
	/**
	 * Interrupts end the thread quietly: during acquire it returns at once, during guardedRun it
	 * falls through to the log line.
	 */
	public void run()
	{
		try
		{
			try
			{
				sEglSemaphore.acquire();
			}catch(InterruptedException ex)
			{
				return;
			}
			try
			{
				guardedRun();
			}catch(InterruptedException ex)
			{
				
			}
		}finally
		{
			sEglSemaphore.release();
		}
		Log.d("sf", "GameThread leaving run...");
	}
	
	/**
	 * The view's context must be a MainActivity; the dialog is built on the UI thread through
	 * view.post.
	 */
	public void showMessage(final String caption, final String message)
	{
		final MainActivity activity = (MainActivity)view.getContext();
		view.post(new Runnable() 
		{
			@Override
			public void run() 
			{
					AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
					alertDialog.setTitle(caption);
					alertDialog.setMessage(message);
					
					alertDialog.show();			
			}
		});
	}

	public void surfaceCreated()
    {
		synchronized(this)
		{
			hasSurface = true;
			Log.d("sf", "GameThread surface created");
		}
    }
    
    /**
     * Zeroing the size keeps guardedRun and needToWait waiting until surfaceChanged reports a new
     * size.
     */
    public void surfaceDestroyed()
    {
    	synchronized(this)
    	{
    		hasSurface = false;            		        		
        	width = 0; height = 0;
        	Log.d("sf", "GameThread surface destroyed");
    	}
    }

	/**
	 * Runs on the game thread at the next handleEvents call, in posting order.
	 */
	public void post(Runnable runnable)
	{
		synchronized(runnableQueue)
		{
			runnableQueue.add(runnable);
		}
	}
	
}
