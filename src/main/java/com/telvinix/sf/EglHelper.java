/*
 * Wraps EGL14 calls for the game's rendering, with the display, config, context and surface kept
 * in fields that the methods share. chooseDepth has to come first: it opens the default display
 * and settles on a config. start then creates a context from that config, and
 * createBackBufferSurface binds a window surface to it and makes both current on the calling
 * thread. swap presents each frame, and finish releases the surface before the context.
 */
package com.telvinix.sf;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;

// The game thread's EGL display, context and window surface.
public class EglHelper
{
	/**
	 * Each list is key/value pairs ended by EGL_NONE. Both ask for a 16-bit depth buffer: the
	 * first for 8 bits per colour channel plus alpha, the second for 5-6-5 colour with no alpha.
	 */
	private static final int[] RGBA_8888 = {EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
		EGL14.EGL_ALPHA_SIZE, 8, EGL14.EGL_DEPTH_SIZE, 16, EGL14.EGL_NONE};
	private static final int[] RGB_565 = {EGL14.EGL_RED_SIZE, 5, EGL14.EGL_GREEN_SIZE, 6, EGL14.EGL_BLUE_SIZE, 5,
		EGL14.EGL_DEPTH_SIZE, 16, EGL14.EGL_NONE};
	private static final int[] NO_ATTRIBUTES = {EGL14.EGL_NONE};

	private EGLDisplay display;
	private EGLConfig config;
	private EGLContext context;
	private EGLSurface surface;

	// opens the display and picks the config that start() uses;
	// true when the game runs in 32-bit colour, false for 16-bit
	public boolean chooseDepth(DisplayMetrics metrics)
	{
		display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
		int[] version = new int[2];
		// The two-element array receives the major and minor version at offsets 0 and 1; nothing
		// reads them afterwards.
		EGL14.eglInitialize(display, version, 0, version, 1);
		boolean native32Bit = chooseConfig(RGBA_8888);
		// If the 16-bit list fails too, config keeps its previous value, which is null on the
		// first call, and false is still returned.
		if (!native32Bit)
			chooseConfig(RGB_565);
		Log.d("sf", "EGL config chosen, 32 bit: " + native32Bit);
		return native32Bit;
	}

	private boolean chooseConfig(int[] attributes)
	{
		EGLConfig[] configs = new EGLConfig[1];
		int[] count = new int[1];
		// At most one config is requested. A call that succeeds but matches nothing leaves count
		// at 0 and counts as a failure.
		if (EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, count, 0) && count[0] > 0)
		{
			config = configs[0];
			return true;
		}
		return false;
	}

	public void start()
	{
		context = EGL14.eglCreateContext(display, config, EGL14.EGL_NO_CONTEXT, NO_ATTRIBUTES, 0);
	}

	public void createBackBufferSurface(SurfaceHolder holder)
	{
		// Any old surface is released first, so this can be called again for a new window.
		destroySurface();
		surface = EGL14.eglCreateWindowSurface(display, config, holder, NO_ATTRIBUTES, 0);
		EGL14.eglMakeCurrent(display, surface, surface, context);
	}

	public boolean haveSurface()
	{
		return surface != null;
	}

	public void swap()
	{
		EGL14.eglSwapBuffers(display, surface);
	}

	public void finish()
	{
		destroySurface();
		if (context != null)
		{
			EGL14.eglDestroyContext(display, context);
			context = null;
		}
	}

	private void destroySurface()
	{
		if (surface != null)
		{
			// Unbinding before eglDestroySurface means the surface is no longer current when it
			// goes; this also unbinds the context.
			EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
			EGL14.eglDestroySurface(display, surface);
			surface = null;
		}
	}
}
