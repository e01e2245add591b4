package com.telvinix.AlabamaSmithPompeiiHD;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

import com.android.vending.billing.MarketBillingService;
import com.telvinix.sf.GameView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSurfaceView;

// Plays the host's part: the market's binder, the launcher activity, the window system's surface.
final class GameHost
{
	static ActivityController<MainActivity> launch()
	{
		return launch(new MarketBillingService(RuntimeEnvironment.getApplication()));
	}

	static ActivityController<MainActivity> launch(IBinder market)
	{
		// Matched by action and package; tests pass a null market to launch with no binder.
		Intent bind = new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending");
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", "MarketBillingService"), market);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		// No surface is created on its own; showSurface plays the window system's part.
		showSurface(controller.get());
		return controller;
	}

	static void showSurface(MainActivity activity)
	{
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(gameView(activity)).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks())
		{
			callback.surfaceCreated(holder);
			// 800 by 480 is the size the engine tests expect.
			callback.surfaceChanged(holder, PixelFormat.RGBA_8888, 800, 480);
		}
	}

	// ends the game thread, which holds the EGL semaphore, before the next test
	static void end()
	{
		if (MainActivity.gameThread != null)
			MainActivity.gameThread.requestExitAndWait();
		// Cleared even when there is no thread, so no test sees an earlier test's thread.
		MainActivity.gameThread = null;
	}

	static GameView gameView(MainActivity activity)
	{
		return (GameView)mainView(activity);
	}

	// what the shell's frame shows: the game view or a video
	static View mainView(MainActivity activity)
	{
		// The content root's first child is the shell's frame, whose first child is the game view
		// or the video.
		ViewGroup frame = (ViewGroup)((ViewGroup)activity.findViewById(android.R.id.content)).getChildAt(0);
		return frame.getChildAt(0);
	}

	// waits, with the main looper running, until a log line of the tag holds the text
	static void waitFor(String tag, String text)
	{
		// Waits up to 10 s, idling the main looper each pass so posted work runs while the game
		// thread logs.
		long end = System.currentTimeMillis() + 10000;
		while (!logged(tag, text) && System.currentTimeMillis() < end)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.yield();
		}
		assertTrue(tag + ": " + text, logged(tag, text));
	}

	static boolean logged(String tag, String text)
	{
		// This is a substring match, so "50 60" also matches inside a longer line.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
			if (item.msg.contains(text))
				return true;
		return false;
	}
}
