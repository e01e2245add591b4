/*
 * Translates Android multi-touch MotionEvents into CAndroidApplication begin, end and move calls
 * keyed by pointer id. onTouchEvent reports whether an event's masked action is one of the five
 * types handleEvent has a case for; handleEvent finds the affected pointer for each type and
 * forwards its coordinates.
 */
package com.telvinix.sf;

import app.signcompat.PackageHookHelper;

import android.os.Build;
import android.view.MotionEvent;

public class MultiTouchEventHandler implements TouchHandler
{
  /**
   * When assertions are off, the checks below are skipped and unexpected input is handled without
   * throwing.
   */
  private static final boolean assertionsDisabled = !MultiTouchEventHandler.class.desiredAssertionStatus();

  @Override
  public void handleEvent(MotionEvent event)
  {
    final int action = event.getAction();
    // The low byte holds the type; for a second finger going down, action 0x0105 masks to 5,
    // ACTION_POINTER_DOWN, and its high byte gives index 1.
    int atype = action & MotionEvent.ACTION_MASK;
    switch (atype)
    {
      case MotionEvent.ACTION_DOWN:
      {
        CAndroidApplication.onTouchBegin(event.getPointerId(0), event.getX(0), event.getY(0));
        break;
      }
      case MotionEvent.ACTION_POINTER_UP:
      case MotionEvent.ACTION_POINTER_DOWN:
      {
        int pointerId;
        int pointerIndex;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO)
        {
          // before API 8 the upper bits of the action hold the pointer id
          pointerId = action >> MotionEvent.ACTION_POINTER_ID_SHIFT;
          // Coordinates are read by index, so the id is mapped back to one.
          pointerIndex = event.findPointerIndex(pointerId);
          // With assertions on, an id absent from the event is recorded through PackageHookHelper
          // and thrown.
          if (!assertionsDisabled && pointerIndex == -1)
          {
            AssertionError error = new AssertionError();
            PackageHookHelper.recordThrowable(error);
            throw error;
          }
        }
        else
        {
          // From API 8 the action carries the pointer index, and the id is read from that index.
          pointerIndex = event.getActionIndex();
          pointerId = event.getPointerId(pointerIndex);
        }
        float x = event.getX(pointerIndex);
        float y = event.getY(pointerIndex);
        if(atype == MotionEvent.ACTION_POINTER_DOWN)
          CAndroidApplication.onTouchBegin(pointerId, x, y);
        else
          CAndroidApplication.onTouchEnd(pointerId, x, y);
        break;
      }
      case MotionEvent.ACTION_UP:
      {
        CAndroidApplication.onTouchEnd(event.getPointerId(0), event.getX(0), event.getY(0));
        break;
      }
      // Any unlisted type lands in the move case: with assertions on it is recorded and thrown,
      // otherwise every pointer is sent as a move.
      default:
      case MotionEvent.ACTION_MOVE:
      {
        if (!assertionsDisabled && atype != MotionEvent.ACTION_MOVE)
        {
          AssertionError error = new AssertionError();
          PackageHookHelper.recordThrowable(error);
          throw error;
        }
        for (int i = 0; i < event.getPointerCount(); i++)
        {
          CAndroidApplication.onTouchMove(event.getPointerId(i), event.getX(i), event.getY(i));
        }
        break;
      }
    }
  }

  /**
   * True exactly for the five types handleEvent has a case for, so ACTION_CANCEL returns false.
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
      case MotionEvent.ACTION_POINTER_DOWN:
      case MotionEvent.ACTION_POINTER_UP:
      case MotionEvent.ACTION_MOVE:
        return true;
      default:
        return false;
    }
  }
}
