/*
 * Declares native entry points of the library that MainActivity loads; draw, pause, resume and
 * queued key presses run on the game thread, while stop runs on requestExitAndWait's caller.
 */
package com.telvinix.sf;

public class CAndroidApplication
{
	public native static void appDraw();
	public native static void pause();
	public native static void resume();
	public native static void stop();
	public native static void onBackButton();
	public native static void onMenuButton();
	public native static void onSearchButton();
	public native static void onTouchEnd(int id, float x, float y);
	public native static void onTouchMove(int id, float x, float y);
	public native static void onTouchBegin(int id, float x, float y);
}
