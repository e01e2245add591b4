package com.telvinix.sf;

import android.content.Context;
import android.media.MediaPlayer;
import android.widget.VideoView;

// The cut-scene view: fills the whole view whatever the video's aspect.
public class StretchedVideoView extends VideoView
{
  /**
   * Static fields, so all instances share one volume and the most recently prepared player.
   */
  private static float volume = 1.0f;
  private static MediaPlayer player;

  public StretchedVideoView(Context context)
  {
    super(context);
  }

  // sets the volume of the video playing now and of the ones after it
  public static void setGlobalVolume(float v)
  {
    volume = v;
    if (player != null)
      try
      {
        player.setVolume(v, v);
      }
      catch (IllegalStateException e) // the view released it when its surface went or a new video opened
      {
        // The released player is dropped; the stored volume still applies to the next one
        // prepared.
        player = null;
      }
  }

  @Override
  public void setOnPreparedListener(final MediaPlayer.OnPreparedListener listener)
  {
    super.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
    {
      public void onPrepared(MediaPlayer mp)
      {
        // Kept so that later setGlobalVolume calls reach this player.
        player = mp;
        mp.setVolume(volume, volume);
        if (listener != null)
          listener.onPrepared(mp);
      }
    });
  }

  @Override
  public void stopPlayback()
  {
    // Cleared before super releases the player, so no volume call reaches it.
    player = null;
    super.stopPlayback();
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    // Takes whatever size the parent allows and ignores the video's size, so the picture
    // stretches; an unspecified spec gives 0.
    setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
  }
}
