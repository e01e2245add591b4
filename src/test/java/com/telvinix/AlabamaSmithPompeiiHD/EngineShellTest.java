/*
 * Drives the launcher activity under Robolectric and checks what reaches the engine: touches,
 * keys, lifecycle, queries, links, dialogs, music and video. Each test starts from
 * GameHost.launch, which binds a market binder and gives the game view an 800 by 480 surface, then
 * waits for the first frame; after each test the game thread is ended. Results are read from log
 * lines under the tag game. Calls whose effects are expected on the main thread are followed by
 * idling its looper.
 */
package com.telvinix.AlabamaSmithPompeiiHD;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.telvinix.sf.GameThread;
import com.telvinix.sf.GameView;
import com.telvinix.sf.MediaManager;
import com.telvinix.sf.SingleTouchEventHandler;
import com.telvinix.sf.StretchedVideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

// The engine shell as the launcher activity joins it, seen through the stand-in engine's log.
@RunWith(RobolectricTestRunner.class)
public class EngineShellTest
{
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void launch()
	{
		controller = GameHost.launch();
		activity = controller.get();
		// Waiting for the first frame means every test begins with the engine thread already
		// drawing.
		GameHost.waitFor("game", "first frame");
	}

	@After
	public void end()
	{
		// Ending the game thread after each test lets the next launch create a fresh one.
		GameHost.end();
	}

	// pointers 0..n-1 at the given x, y pairs
	private static MotionEvent touch(int action, float... xy)
	{
		// Integer division drops an odd trailing value. Each pointer's id equals its position, so
		// the second pair is logged as pointer 1.
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++)
		{
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// Times, meta and button state, device id, edge flags, source and flags are all zero; x
		// and y precision are 1.
		return MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void startDrawsOnTheSurface()
	{
		assertTrue(GameHost.logged("game", "start"));
		// 800 by 480 is the size that GameHost.showSurface passes to surfaceChanged.
		assertArrayEquals(new int[] {800, 480}, MainActivity.gameThread.getScreenSize());
	}

	@Test
	public void multiTouchReachesTheEngineWithPointerIds()
	{
		GameView view = GameHost.gameView(activity);
		// Puts pointer index 1 into the action's index bits, so POINTER_DOWN and POINTER_UP refer
		// to the second pointer, id 1 at 30, 40.
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		assertTrue(view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 20)));
		view.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | second, 10, 20, 30, 40));
		view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 11, 21, 31, 41));
		view.onTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | second, 11, 21, 31, 41));
		// CANCEL is expected to return false and to leave no line holding 50 60.
		assertFalse(view.onTouchEvent(touch(MotionEvent.ACTION_CANCEL, 50, 60)));
		view.onTouchEvent(touch(MotionEvent.ACTION_UP, 12, 22));
		GameHost.waitFor("game", "touch end 0 12 22");
		// Only pointer 1 ends at POINTER_UP, at 31, 41; pointer 0 ends with the final UP at 12,
		// 22, which was awaited above.
		for (String line : new String[] {"begin 0 10 20", "begin 1 30 40", "move 0 11 21", "move 1 31 41", "end 1 31 41"})
			assertTrue(line, GameHost.logged("game", "touch " + line));
		assertFalse(GameHost.logged("game", "50 60"));
	}

	@Test
	public void singleTouchSendsIdZero()
	{
		SingleTouchEventHandler handler = new SingleTouchEventHandler();
		// The handler is used on its own, without a view; CANCEL returns false before any other
		// event.
		assertFalse(handler.onTouchEvent(touch(MotionEvent.ACTION_CANCEL, 1, 2)));
		handler.handleEvent(touch(MotionEvent.ACTION_DOWN, 5, 6));
		handler.handleEvent(touch(MotionEvent.ACTION_MOVE, 7, 8));
		handler.handleEvent(touch(MotionEvent.ACTION_UP, 9, 10));
		// There is no wait here, so these lines are expected to be logged by the time handleEvent
		// returns.
		for (String line : new String[] {"begin 0 5 6", "move 0 7 8", "end 0 9 10"})
			assertTrue(line, GameHost.logged("game", "touch " + line));
	}

	@Test
	public void backMenuAndSearchReachTheEngineOtherKeysTheActivity()
	{
		// Back, menu and search are claimed with true, while the letter A is left to the activity
		// with false.
		for (int key : new int[] {KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_SEARCH})
			assertTrue(activity.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key)));
		assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
		GameHost.waitFor("game", "back");
		GameHost.waitFor("game", "menu");
		GameHost.waitFor("game", "search");
	}

	@Test
	public void pauseReleasesTheVideoAndResumeDrawsAgain()
	{
		MediaManager.createVideo("/sdcard/intro.mp4");
		shadowOf(Looper.getMainLooper()).idle();
		controller.pause();
		assertTrue(GameHost.logged("game", "pause"));
		assertEquals(MediaManager.VIDEO_STATE_STOPPED, MediaManager.videoState);
		// The first frame was already logged at launch, so clearing the log lets the waits below
		// see only lines written after resume.
		ShadowLog.clear();
		controller.resume();
		assertSame(GameHost.gameView(activity), GameHost.mainView(activity));
		GameHost.waitFor("game", "resume");
		GameHost.waitFor("game", "first frame");
	}

	@Test
	public void pauseBeforeTheSurfaceExistsReturns()
	{
		GameHost.end();
		// Builds a new activity without showSurface, so pause and resume both run before any
		// surface exists.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		ShadowLog.clear();
		controller.pause();
		controller.resume();
		GameHost.showSurface(controller.get());
		GameHost.waitFor("game", "first frame");
		// No pause line is expected, since there was no surface when pausing.
		assertFalse(GameHost.logged("game", "pause"));
	}

	@Test
	public void stopGameEndsEngineThreadAndActivity()
	{
		GameThread thread = MainActivity.gameThread;
		// stopGame alone is expected to end the thread and finish the activity.
		thread.stopGame();
		GameHost.waitFor("game", "stopped");
		assertFalse(thread.isAlive());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void engineQueries()
	{
		GameThread thread = MainActivity.gameThread;
		assertEquals(activity.getFilesDir().getAbsolutePath(), thread.getFilesDir());
		assertEquals(activity.getExternalFilesDir(null).getAbsolutePath(), thread.getExternalsFilesDir());
		assertEquals(activity.getPackageResourcePath(), thread.getResourcesPackagePath());
		Locale locale = Locale.getDefault();
		// The language is expected to follow whatever the default Locale is at the time of the
		// call, so FRANCE gives fr.
		Locale.setDefault(Locale.FRANCE);
		assertEquals("fr", thread.getSystemLanguage());
		Locale.setDefault(locale);
	}

	@Test
	public void showLinkOpensTheBrowser()
	{
		MainActivity.gameThread.showLink("http://localhost/news");
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://localhost/news", intent.getDataString());
	}

	@Test
	public void showMessageShowsADialog()
	{
		MainActivity.gameThread.showMessage("Caption", "Text");
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Caption", shadowOf(dialog).getTitle());
		assertEquals("Text", shadowOf(dialog).getMessage());
	}

	@Test
	public void createMusicFromExternalFilesOrNull() throws Exception
	{
		File music = new File(activity.getExternalFilesDir(null), "theme.ogg");
		// An empty file is enough, because the media info registered below gives the shadow player
		// a 1000 ms duration with no preparation delay.
		new FileOutputStream(music).close();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(music.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
		MediaPlayer player = MediaManager.createMusic("theme.ogg");
		assertEquals(ShadowMediaPlayer.State.PREPARED, shadowOf(player).getState());
		// No file of that name exists under the external files directory, so null is expected.
		assertNull(MediaManager.createMusic("missing.ogg"));
	}

	@Test
	public void videoReplacesTheGameViewUntilDestroyedOrEnded()
	{
		MediaManager.createVideo("/sdcard/intro.mp4");
		shadowOf(Looper.getMainLooper()).idle();
		StretchedVideoView video = (StretchedVideoView)GameHost.mainView(activity);
		shadowOf(video).setDuration(5000);
		MediaPlayer player = new MediaPlayer();
		// Firing the prepared listener by hand gives the player to StretchedVideoView, whose
		// static player then receives the 0.5 volume set below.
		shadowOf(video).getOnPreparedListener().onPrepared(player);
		assertTrue(MediaManager.isVideoPlaying());
		assertEquals(5000, MediaManager.getVideoDuration());
		MediaManager.setGlobalVideoVolume(0.5f);
		assertEquals(0.5f, shadowOf(player).getLeftVolume(), 0);
		MediaManager.destroyVideo();
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(GameHost.gameView(activity), GameHost.mainView(activity));

		// The second video ends through its completion listener rather than destroyVideo, and the
		// game view is expected to come back either way.
		MediaManager.createVideo("/sdcard/outro.mp4");
		shadowOf(Looper.getMainLooper()).idle();
		video = (StretchedVideoView)GameHost.mainView(activity);
		shadowOf(video).getOnPreparedListener().onPrepared(player);
		shadowOf(video).getOnCompletionListener().onCompletion(player);
		assertFalse(MediaManager.isVideoPlaying());
		assertSame(GameHost.gameView(activity), GameHost.mainView(activity));
	}
}
