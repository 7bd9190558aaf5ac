/*
 * Turns touches into changes of DTrack.MapView, which is passed in as the callback and cast back
 * in each handler. A drag shifts the map center by the finger distance divided by DTrack.tileScale
 * and sets mapMode to 0, so the map stops following the position. A pinch multiplies the view's
 * scale while it lasts. When it ends, the scale is rounded to whole powers of two and handed to
 * zoomBy as zoom steps.
 */
package com.meltanix.dtrack;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * Turns touches on the map into moves and zooms: a drag moves the map's center (and frees it
 * from following the position), a pinch scales the drawing and ends in whole zoom steps.
 */
public class GestureHelper extends GestureDetector.SimpleOnGestureListener
        implements ScaleGestureDetector.OnScaleGestureListener
{
    public interface GestureCallback
    {

    }

    public final GestureCallback callback;
    public final GestureDetector gestureDetector;
    public final ScaleGestureDetector scaleDetector;
    public boolean pendingRefresh = false;

    public GestureHelper(DTrack activity, GestureCallback callback)
    {
        this.callback = callback;
        gestureDetector = new GestureDetector(activity, this);
        scaleDetector = new ScaleGestureDetector(activity, this);
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
    {
        // Scroll events during a pinch are dropped, so a two-finger gesture only scales.
        if (scaleDetector.isInProgress())
            return false;

        DTrack.MapView map = (DTrack.MapView) callback;
        DTrack.mapMode = 0;
        // Screen pixels become map pixels: with tileScale 2, a 30 px drag moves the center by 15.
        map.center.offset(Math.round(distanceX / DTrack.tileScale),
                Math.round(distanceY / DTrack.tileScale));
        pendingRefresh = true;
        map.invalidate();
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector)
    {
        DTrack.MapView map = (DTrack.MapView) callback;
        map.scale *= detector.getScaleFactor();
        map.invalidate();
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector)
    {
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector)
    {
        DTrack.MapView map = (DTrack.MapView) callback;
        // Rounded base-2 log of the scale: 4 gives 2 steps, 0.5 gives -1, and 1.3 gives 0. The
        // scale is reset to 1 so the new zoom is drawn unscaled.
        int steps = (int) Math.round(Math.log(map.scale) / Math.log(2));
        map.scale = 1.0f;
        map.zoomBy(steps, true);
        map.invalidate();
    }
}
