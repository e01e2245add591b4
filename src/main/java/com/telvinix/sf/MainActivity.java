/*
 * Hosts the game: loads the native library, keeps one static game thread, touch handler and
 * display metrics across activity instances, and exposes the current activity through the static
 * self() and post() helpers. onCreate records the activity, picks multi- or single-touch handling
 * by SDK level, and builds a frame layout holding the GameView. Pausing blocks until the game
 * thread has paused, resuming lets it run again and puts the game view back, and destroying stops
 * the thread and ends the process.
 */
package com.telvinix.sf;

import android.app.Activity;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.io.File;

public abstract class MainActivity extends Activity
{
	/**
	 * Filled once from the default display by the first onCreate; GameThread uses it to choose the
	 * pixel depth.
	 */
	public static DisplayMetrics metrics;
	public static GameThread gameThread;
	
	static
    {
    	System.loadLibrary("game");
    }
	
	private static MainActivity self = null;
	
	private static TouchHandler touchHandler;

	private GameView gameView = null;
	private FrameLayout frameLayout;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		self = this;
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		if (MainActivity.metrics == null)
		{
			MainActivity.metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(MainActivity.metrics);			
		}
	    if (touchHandler==null)
	    {
	    	if (MainActivity.isMultitouchSupported())
	    		touchHandler = new MultiTouchEventHandler();
	    	else
	    		touchHandler = new SingleTouchEventHandler();
	    }
	    Init();
	}
	
	protected void Init()
	{
		// The thread outlives a recreated activity: a new instance only builds a fresh layout and
		// GameView and attaches them to the running thread.
		if (gameThread == null)
		{
			gameThread = new GameThread();
			gameThread.start();
		}
		frameLayout = new FrameLayout(this);
		setContentView(frameLayout);
		gameView = new GameView(this, touchHandler);
		frameLayout.addView(gameView);
		gameThread.onViewCreated(gameView, touchHandler);
		MediaManager.onCreate();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (gameThread!=null)
		{
			gameThread.requestExitAndWait();
		}	          
		self = null;
		// Ending the process after the thread stops means no static field carries over into a
		// later launch.
		System.exit(0);
	}
	@Override
	protected void onPause()
	{
		if (gameThread!=null)
		{
			MediaManager.onPause();
			// Blocks the UI thread until the game thread reports that it is paused.
			gameThread.requestPauseAndWait();
		}	
		super.onPause();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		if (gameThread!=null)
		{
			MediaManager.onResume();
			gameThread.onResume();		
			// Passing null puts the GameView back if another view replaced it.
			setGameMainView(null);
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean result = true;
		if (gameThread == null)
		{
			result = true;
		}else if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			// Key presses are queued so the native handlers run on the game thread rather than the
			// UI thread.
			gameThread.post(new Runnable(){
				@Override
				public void run()
				{
 					CAndroidApplication.onBackButton();
				}});
			result = true;
		}else if (keyCode == KeyEvent.KEYCODE_MENU)
		{
			gameThread.post(new Runnable(){
				@Override
				public void run()
				{
 					CAndroidApplication.onMenuButton();
				}});
			result = true;
		}else if (keyCode == KeyEvent.KEYCODE_SEARCH)
		{
			gameThread.post(new Runnable(){
				@Override
				public void run()
				{
 					CAndroidApplication.onSearchButton();
				}});
			result = true;
		}
		else
		{
			result = super.onKeyDown(keyCode, event);
		}
		
	    return result;
	}
	
	public void stopGame()
    {
		gameThread.requestExitAndWait( );
		finish();
    }
	
	public File getExternalFilesDir()
    {
    	File result = null;
    	// Before API level 8 the external files path is built by hand and created if missing.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
    	{
    		result = getExternalFilesDir(null);
    	}else
    	{
    		String packageName = this.getPackageName();
    		File extDir = Environment.getExternalStorageDirectory();
    		result = new File(extDir.getAbsolutePath()+"/Android/data/"+packageName+"/files");
    		if (!result.exists())
    		{
    			result.mkdirs();
    		}
    	}
    	return result;
    }

	public static boolean isMultitouchSupported()
	{
		// Multitouch is assumed on any SDK level above Donut.
		return Build.VERSION.SDK_INT > Build.VERSION_CODES.DONUT;
	}

	/**
	 * Runs the runnable on the UI thread through the current frame layout; does nothing when there
	 * is no activity or layout.
	 */
	public static void post(Runnable runnable)
	{
		if (self!=null && self.frameLayout!=null)
		{
			synchronized(self.frameLayout)
			{
				self.frameLayout.post(runnable);
			}
		}
	}
	public static MainActivity self()
	{
		return self;
	}
	/**
	 * Makes v, or the GameView when v is null, the only child of the frame layout; nothing changes
	 * if it is already the child.
	 */
	public static void setGameMainView(View v)
	{
		if (self!=null && gameThread != null)
		{
			if (v==null){
				v = self.gameView;
			}
			if (v.getParent() != self.frameLayout)
			{
				self.frameLayout.removeAllViews();
				self.frameLayout.addView(v);
			}
		}
	}
}
