/*
 * Plays music and fullscreen video for the app through static state. createMusic builds a prepared
 * MediaPlayer from a packed asset or, failing that, from the external files directory. Video
 * follows a small state machine in videoState: createVideo sets PREPARING and posts work that
 * installs a StretchedVideoView as the main view, the prepared listener moves it to PLAYING, and
 * completion, destroyVideo or onPause return it to STOPPED and drop the view. videoView, paused
 * and videoState are shared by callers, posted runnables and listeners, and are guarded by one
 * lock object.
 */
package com.telvinix.sf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.IOException;

public class MediaManager
{
  /**
   * Reused across createVideo calls while set; nulled on release, so the next video builds a fresh
   * view.
   */
  private static StretchedVideoView videoView;
  /**
   * Set by onPause and cleared by onCreate and onResume; while true, createVideo and the prepared
   * listener do nothing and waitForVideo stops waiting.
   */
  private static boolean paused;
  private static Integer lock = new Integer(0);
  
  public static final int VIDEO_STATE_STOPPED = 1;
  public static final int VIDEO_STATE_PREPARING = 2;
  public static final int VIDEO_STATE_PLAYING = 3;
  
  /**
   * Read without the lock as a quick early-out in several places, then checked again under the
   * lock before anything changes.
   */
  public static int videoState = VIDEO_STATE_STOPPED;

  public static void setGlobalVideoVolume(float volume)
  {
    StretchedVideoView.setGlobalVolume(volume);
  }

  /**
   * Returns a prepared player, or null after logging when opening or preparing fails; the caller
   * owns the returned player.
   */
  public static MediaPlayer createMusic(String fileName)
  {
    MediaPlayer mp = new MediaPlayer();
    try
    {
      AssetFileDescriptor descriptor = null;
      try
      {
        // A missing asset is swallowed here, leaving descriptor null so the external files
        // directory is tried.
        descriptor = MainActivity.self().getAssets().openFd(fileName);
      }
      catch (IOException e)
      {
      }
      if (descriptor != null)
      {
        mp.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
        descriptor.close();
      }
      else
      {
        // not packed in the assets: fall back to the external files directory
        final File extDir = MainActivity.self().getExternalFilesDir();
        if (extDir != null)
        {
          File musicFile = new File(extDir, fileName);
          mp.setDataSource(musicFile.getAbsolutePath());
        }
      }
      mp.prepare();
      return mp;
    }
    catch (Exception e)
    {
      Log.e("sf", e.getMessage());
      if (mp != null)
      {
        // Any failure, including one from prepare, releases the half-built player before null is
        // returned.
        mp.reset();
        mp.release();
      }
    }
    return null;
  }

  /**
   * Returns at once; the view work runs in a posted runnable, and since the state is already
   * PREPARING, waitForVideo callers block until the prepared listener or a release changes it.
   */
  public static void createVideo(final String videoFile)
  {
    if (paused) // already destroyed
      return;
    synchronized (lock)
    {
      // Checked again under the lock because onPause may have set paused between the first check
      // and taking the lock.
      if (paused) // already destroyed
        return;
      videoState = VIDEO_STATE_PREPARING;
      MainActivity.post(new Runnable()
      {
        public void run()
        {
          // Before this runs, onPause or a release may have set STOPPED, and the view must then
          // not be put back.
          if (paused || videoState == VIDEO_STATE_STOPPED)
            return; // already destroyed
          synchronized (lock)
          {
            if (paused || videoState == VIDEO_STATE_STOPPED)
              return; // already destroyed
            if (videoView != null)
            {
              videoView.stopPlayback();
            }
            if (videoView == null)
            {
              videoView = new StretchedVideoView(MainActivity.self());
            }
            MainActivity.setGameMainView(videoView);
            videoView.setOnPreparedListener(new VideoViewOnPrepared());
            videoView.setOnCompletionListener(new VideoViewOnCompletion());
            videoView.setVideoPath(videoFile);
            videoView.start();
          }
        }
      });
    }

  }

  /**
   * The release is posted through MainActivity, the same path createVideo uses, rather than run on
   * the caller's thread.
   */
  public static void destroyVideo()
  {
    if (videoState == VIDEO_STATE_STOPPED)
    {
      return;
    }
    MainActivity.post(new Runnable()
    {
      public void run()
      {
        releaseVideoPlayer();
      }
    });
  }

  /**
   * Returns 0 when no view exists, for example after the video finished and was released.
   */
  public static int getVideoDuration()
  {
    waitForVideo();
    synchronized (lock)
    {
      return videoView != null ? videoView.getDuration() : 0;
    }
  }

  public static int getVideoTime()
  {
    waitForVideo();
    synchronized (lock)
    {
      return videoView != null ? videoView.getCurrentPosition() : 0;
    }
  }

  /**
   * After waiting, PREPARING can remain only if paused, so this is true only once the prepared
   * listener ran and no release followed.
   */
  public static boolean isVideoPlaying()
  {
    waitForVideo();
    synchronized (lock)
    {
      return videoState == VIDEO_STATE_PLAYING;
    }
  }

  // blocks until the video has left the preparing state or the app is paused
  private static void waitForVideo()
  {
    for (;;)
    {
      // The lock is held only for each check and dropped during the 5 ms sleep, so the listener
      // and releases can change the state.
      synchronized (lock)
      {
        if (videoState != VIDEO_STATE_PREPARING || paused)
          return;
      }
      SystemClock.sleep(5);
    }
  }

  private static void releaseVideoPlayer()
  {
    if (videoState == VIDEO_STATE_STOPPED)
      return;
    synchronized (lock)
    {
      if (videoState == VIDEO_STATE_STOPPED)
        return;
      MainActivity.setGameMainView(null);
      if (videoView != null)
      {
        videoView.stopPlayback();
        videoView = null;
      }
      videoState = VIDEO_STATE_STOPPED;
    }
  }
  
  public static void onCreate()
  {
    synchronized(lock)
    {
      paused = false;
      releaseVideoPlayer();
    }
  }

  public static void onPause()
  {
    synchronized(lock)
    {
      paused = true;
      // Setting paused also lets any thread spinning in waitForVideo return.
      releaseVideoPlayer();
    }
  }
  
  public static void onResume()
  {
    synchronized(lock)
    {
      // Only clears the flag; a video released on pause is not restarted.
      paused = false;
    }
  }

  private static final class VideoViewOnCompletion implements MediaPlayer.OnCompletionListener
  {
    public void onCompletion(MediaPlayer mp)
    {
      releaseVideoPlayer();
    }
  }

  private static final class VideoViewOnPrepared implements MediaPlayer.OnPreparedListener
  {
    public void onPrepared(MediaPlayer mp)
    {
      if (paused || videoState != VIDEO_STATE_PREPARING)
        return;
      synchronized (lock)
      {
        // Only a PREPARING video advances; a video released or paused meanwhile keeps its state.
        if (paused || videoState != VIDEO_STATE_PREPARING)
          return;
        videoState = VIDEO_STATE_PLAYING;
      }
    }
  }

}
