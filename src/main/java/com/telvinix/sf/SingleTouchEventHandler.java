/*
 * Forwards single-finger MotionEvents to CAndroidApplication as touch begin, end and move calls,
 * always with pointer id 0 and the first pointer's coordinates.
 */
package com.telvinix.sf;

import app.signcompat.PackageHookHelper;

import android.view.MotionEvent;

public class SingleTouchEventHandler implements TouchHandler
{
  private static final boolean assertionsDisabled = !SingleTouchEventHandler.class.desiredAssertionStatus();

  @Override
  public void handleEvent(MotionEvent event)
  {
    final int action = event.getAction();
    final int atype = action & MotionEvent.ACTION_MASK;
    switch (atype)
    {
      case MotionEvent.ACTION_DOWN:
      {
        CAndroidApplication.onTouchBegin(0, event.getX(), event.getY());
        break;
      }
      case MotionEvent.ACTION_UP:
      {
        CAndroidApplication.onTouchEnd(0, event.getX(), event.getY());
        break;
      }
      // Other types, such as a second finger's POINTER_DOWN, land here: thrown with assertions on,
      // otherwise sent as a move of pointer 0.
      default:
      case MotionEvent.ACTION_MOVE:
      {
        if (!assertionsDisabled && atype != MotionEvent.ACTION_MOVE)
        {
          AssertionError error = new AssertionError();
          PackageHookHelper.recordThrowable(error);
          throw error;
        }
        CAndroidApplication.onTouchMove(0, event.getX(), event.getY());
        break;
      }
    }
  }

  /**
   * Accepts only DOWN, UP and MOVE, so multi-pointer types return false.
   */
  @Override
  public boolean onTouchEvent(MotionEvent event)
  {
    final int action = event.getAction();
    final int atype = action & MotionEvent.ACTION_MASK;
    switch (atype)
    {
      case MotionEvent.ACTION_DOWN:
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_MOVE:
        return true;
      default:
        return false;
    }
  }
}
