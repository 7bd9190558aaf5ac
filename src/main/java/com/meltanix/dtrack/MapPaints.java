package com.meltanix.dtrack;

import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;

/**
 * Paints, paths and values that MapView.onDraw makes once and then reuses.
 */
public class MapPaints
{
    public static float density = 1;
    public static Paint markerPaint, headingStroke, headingFill, crossPaint,
            labelPaint, labelBgPaint, circlePaint, zoomTextPaint;
    public static Path headingPath;
    public static Matrix headingMatrix;
    public static Rect scaleRect;
    public static int cachedZoom = -1, scaleBarPx;
    public static boolean cachedShowZ;
    public static String scaleText;

    /**
     * Density-independent pixels to screen pixels.
     */
    public static int scale(int dp)
    {
        return Math.round(dp * density);
    }
}
