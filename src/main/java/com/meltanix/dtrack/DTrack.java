/*
 * Shows a tiled map with the current position, a heading arrow, a compass rose, a scale bar,
 * colored markers and a recorded GPS track, and next to it an optional list of nearby items sorted
 * by distance and an optional log pane fed by broadcasts. Tiles either come from the native layer
 * (NDK.tile rendering into one shared pixel buffer) or are downloaded from a web tile source and
 * cached in one SQLite database per source. A background TileLoaderThread works out which tiles
 * cover the view, MapTile.load fills each one, and MapView.onDraw paints them. Position fixes go
 * through updatePosition, and in the follow modes this recenters the map and calls refresh, which
 * restarts the loader, reloads markers and the list, and invalidates. onResume initializes the
 * native layer, opens the tile database and sets tile size and shift before the loader starts;
 * onPause stops the loader before it closes the database and calls NDK.destroy.
 */
package com.meltanix.dtrack;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import app.ui.DialogActionListener;
import app.ui.TrackDialogListener;
import app.ui.TrackLoader;
import app.ui.UiRunnable;

import geo.AndroidUtils;
import geo.CompassListener;
import geo.DataPaths;
import geo.GeoMath;
import geo.LocationTracker;
import geo.PermissionUtil;

import com.meltanix.shared.License;
import com.meltanix.shared.dlgAbout;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is also the callback target for list clicks, touches on the log pane, the compass
 * listener and the location tracker. The heading in sensorListener.lastHeading is read by both the
 * map and the list adapter.
 */
public class DTrack extends Activity implements
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
        View.OnTouchListener,
        CompassListener.CompassHost, LocationTracker.LocationTarget
{
    /**
     * Works in world-pixel coordinates at the current zoom. center is the world pixel shown in the
     * middle of the view, and each zoom level doubles every coordinate. Pan and pinch gestures
     * arrive through GestureHelper.
     */
    public class MapView extends View implements GestureHelper.GestureCallback
    {
        // the tile loader thread changes this list while onDraw walks it on the UI thread
        public CopyOnWriteArrayList<MapTile> tiles = new CopyOnWriteArrayList<>();

        /**
         * center stays null until setCenter runs, and onResume uses that to decide whether to
         * restore the saved position. locPoint is reused on every frame for the position arrow.
         */
        public Point center, locPoint;
        /**
         * zoom is kept in 5..21 by zoomBy and setCenter. The half sizes come from the display in
         * the constructor and from the real view size once layout has run.
         */
        public int zoom, halfWidth, halfHeight;
        public GestureHelper gestures;
        /**
         * Set by updatePosition. When speed is above 5, onDraw turns the map and the arrow by
         * bearing instead of the compass heading.
         */
        public float bearing, speed;
        /**
         * Last accepted position. The heading arrow uses it, and so does recentering when the
         * compass tap switches on a follow mode.
         */
        public double lat, lon;
        /**
         * Track points are kept in zoom-21 world pixels, and onDraw scales them down to the
         * current zoom.
         */
        public TrackLoader gpsTrack = new TrackLoader();
        /**
         * Pinch scale, applied around the view center in onDraw. A value of 1 draws without
         * scaling.
         */
        public float scale = 1.0f;
        public ArrayList<MeterMarker> meters = new ArrayList<>();
        public CompassOverlay compass = new CompassOverlay();
        /**
         * When set, the scale bar base length doubles and the zoom level is appended to its label.
         */
        public boolean showZoomBar = false;
        /**
         * The single running loader. It is replaced only through the synchronized
         * restartTileLoader.
         */
        public TileLoaderThread tileLoader = null;

        /**
         * Each run is one pass. It marks every tile that covers the view and adds the missing
         * ones, starts loading the marked tiles that are not loaded yet, drops the unmarked ones,
         * and finally asks for a redraw if it loaded anything.
         */
        public class TileLoaderThread extends Thread
        {
            @Override
            public void run()
            {
                // Set once any tile was loaded in this pass, so a redraw is posted only when
                // something new can appear.
                boolean load = false;

                try
                {
                    int hSize, vSize;
                    // In heading mode the canvas is rotated, so a square of 1.4 times the larger
                    // half size is covered to fill the corners. For example, half sizes 540 and
                    // 960 give 1344 in both directions.
                    if (mapMode == 2)
                        hSize = vSize = (int) (Math.max(halfWidth, halfHeight) * 1.4);
                    else
                    {
                        hSize = halfWidth;
                        vSize = halfHeight;
                    }

                    // The screen half size is divided by tileScale to get world pixels, and
                    // shifting by tileZoomShift turns a world pixel into a tile index. Example:
                    // center.x 100000, hSize 540, tileScale 3 and shift 9 give (100000-180)>>9 =
                    // 194 to (100000+180)>>9 = 195.
                    int startX = (center.x - hSize / tileScale) >> tileZoomShift;
                    int endX = (center.x + hSize / tileScale) >> tileZoomShift;
                    int startY = (center.y - vSize / tileScale) >> tileZoomShift;
                    int endY = (center.y + vSize / tileScale) >> tileZoomShift;

                    for (int x = startX; x <= endX; ++x)
                        for (int y = startY; y <= endY; ++y)
                        {
                            MapTile src = null;

                            // Linear search by tile index; the list holds only the tiles around
                            // the view, so it stays short.
                            for (int i = 0; i < tiles.size(); ++i)
                                if (tiles.get(i).tileX == x &&
                                        tiles.get(i).tileY == y)
                                {
                                    src = tiles.get(i);
                                    break;
                                }

                            // The list is a CopyOnWriteArrayList, so adding here while onDraw
                            // iterates on the UI thread never throws; onDraw sees a snapshot.
                            if (null == src)
                                tiles.add(src = new MapTile(x, y, zoom));

                            // In this pass loaded means "still needed". The second loop reads the
                            // mark and clears it.
                            src.loaded = true;
                        }

                    // Walks backwards so that remove(i) only shifts entries that have already been
                    // visited.
                    for (int i = tiles.size() - 1; i >= 0; --i)
                    {
                        // Checked once per tile. This lets restartTileLoader's join return after
                        // the tile that is loading at the moment, without waiting for the whole
                        // pass.
                        if (isInterrupted())
                            throw new InterruptedException("interrupted");

                        MapTile src = tiles.get(i);
                        if (src.loaded)
                        {
                            // Clearing the mark means the next pass must mark the tile again, or
                            // it is removed.
                            src.loaded = false;

                            // load sets loading once it has bytes or starts native rendering, so
                            // those tiles are skipped from then on. A tile whose load failed early
                            // keeps loading false and is tried again on the next pass.
                            if (!src.loading)
                            {
                                src.load();
                                load = true;
                            }
                        }
                        else
                            tiles.remove(i);
                    }
                }
                catch (InterruptedException ignored)
                {
                }

                // The thread is not the UI thread, so it has to use postInvalidate and not
                // invalidate.
                if (load)
                    postInvalidate();
            }
        }


        /**
         * Uses the display size as the half sizes until onLayout supplies the real ones. center is
         * still null here, so setCenter must run before the first draw.
         */
        public MapView(Context context)
        {
            super(context);

            Display d = getWindowManager().getDefaultDisplay();
            halfWidth = d.getWidth() / 2;
            halfHeight = d.getHeight() / 2;

            gestures = new GestureHelper(DTrack.this, this);
        }

        /**
         * First shrinks the step so that zoom stays in 5..21; zoom 20 with zoomBy 3 becomes a step
         * of 1. With onlyDelta, a step clamped to 0 does nothing; otherwise the map refreshes
         * anyway.
         */
        public void zoomBy(int zoomBy, boolean onlyDelta)
        {
            while (zoom + zoomBy > 21)
                --zoomBy;

            while (zoom + zoomBy < 5)
                ++zoomBy;

            if (0 == zoomBy && onlyDelta)
                return;

            // World pixels double with each zoom level, so shifting center keeps the same place in
            // the middle. Example: center.x 1000 at zoom 10 becomes 2000 at zoom 11.
            if (zoomBy > 0)
            {
                center.x <<= zoomBy;
                center.y <<= zoomBy;
            }

            // Zooming out shifts right arithmetically; for example 2000 at zoom 11 becomes 1000 at
            // zoom 10.
            if (zoomBy < 0)
            {
                center.x >>= -zoomBy;
                center.y >>= -zoomBy;
            }

            zoom += zoomBy;

            refresh();
        }

        /**
         * A touch inside the compass box switches the map mode; any other touch goes to the
         * gesture detectors.
         */
        @Override
        public boolean onTouchEvent(MotionEvent e)
        {
            boolean onCompass = compass.left <= e.getX() && e.getX() <= compass.left + compass.size
                    && compass.top <= e.getY() && e.getY() <= compass.top + compass.size;

            // Every event outside the compass goes to both the fling/scroll detector and the scale
            // detector. A refresh that a gesture asked for waits until the finger lifts, so tiles
            // are not reloaded while dragging.
            if (!onCompass)
            {
                gestures.gestureDetector.onTouchEvent(e);
                gestures.scaleDetector.onTouchEvent(e);
                if (gestures.pendingRefresh && e.getAction() == MotionEvent.ACTION_UP)
                {
                    gestures.pendingRefresh = false;
                    refresh();
                }
                return true;
            }

            // Only ACTION_UP switches the mode, so one tap moves exactly one step through the
            // cycle.
            if (e.getAction() != MotionEvent.ACTION_UP)
                return true;

            // cycle map mode: free, follow position, follow position and heading
            if (++mapMode > 2)
                mapMode = 0;
            // Modes 1 and 2 move center to the last reported position right away instead of
            // waiting for the next fix.
            if (mapMode != 0)
            {
                center = GeoMath.latLonToPixel(
                        lat, lon, zoom, null);
                refresh();
            }

            // Also redraws in free mode, where the ring color changes to gray.
            invalidate();

            return true;
        }

        /**
         * Replaces the display-based half sizes with the real view size. The compass box is placed
         * 8 px from the left, below a scaled offset of 58.
         */
        @Override
        public void onLayout(boolean changed, int left, int top, int right, int bottom)
        {
            super.onLayout(changed, left, top, right, bottom);

            halfWidth = getWidth() / 2;
            halfHeight = getHeight() / 2;

            compass.left = 8;
            compass.top = 8 + MapPaints.scale(50 + 8);
            compass.size = MapPaints.scale(48);
        }

        /**
         * Draws in two phases. Tiles, markers, track and position arrow are drawn under the pinch
         * scale and heading rotation; after restore, the compass rose, center cross, scale bar,
         * rings and speed are drawn in plain screen space.
         */
        @Override
        public void onDraw(Canvas canvas)
        {
            // Above speed 5 the direction of travel from the fix is used; slower than that the
            // compass heading is used.
            float heading = speed > 5 ?
                    bearing : sensorListener.lastHeading;

            canvas.drawColor(Color.WHITE);
            canvas.save();

            // Scaling is skipped at 1, and also when enlarging at zoom 21; shrinking at zoom 21 is
            // still allowed.
            if (scale != 1 && (zoom != 21 || scale < 1))
                canvas.scale(scale, scale, halfWidth, halfHeight);

            // Turns the map by the negative heading so that the heading points up on the screen.
            // Everything up to restore is rotated.
            if (mapMode == 2)
                canvas.rotate(-heading, halfWidth, halfHeight);

            for (MapTile src : tiles)
            {
                if (src.drawable != null)
                {
                    // Tile origin in world pixels is the index shifted left, minus center, times
                    // tileScale, plus the half size. Example: tileX 195, shift 9 gives 99840; with
                    // center.x 100000, tileScale 3 and halfWidth 540, left = -160*3 + 540 = 60.
                    int left = ((src.tileX << tileZoomShift) - center.x) * tileScale + halfWidth;
                    int top = ((src.tileY << tileZoomShift) - center.y) * tileScale + halfHeight;
                    // The tile is drawn tileScale times its pixel size, for example 512*3 = 1536
                    // screen pixels.
                    int ts = tileSize * tileScale;
                    src.drawable.setBounds(left, top, ts + left, ts + top);
                    src.drawable.draw(canvas);
                }
            }

            for (int i = 0; i < meters.size(); ++i)
            {
                MeterMarker mark = meters.get(i);

                // Paints are created on the first draw and kept in static MapPaints fields, so
                // onDraw allocates nothing on later frames.
                if (MapPaints.markerPaint == null)
                {
                    MapPaints.markerPaint = new Paint();
                    MapPaints.markerPaint.setStrokeWidth(MapPaints.scale(3));
                }

                // The marker color rules depend on which application database is selected:
                // "mze.db" colors by art, "mea.db" by type, and any other selection draws red.
                if ("mze.db".equalsIgnoreCase(Settings.getAppDb(DTrack.this)))
                {
                    if (mark.art == 6)
                        MapPaints.markerPaint.setColor(
                                Color.rgb(255, 68, 68));
                    else if (mark.art > 1)
                        MapPaints.markerPaint.setColor(
                                Color.rgb(255, 187, 51));
                    else
                        MapPaints.markerPaint.setColor(
                                Color.rgb(51, 181, 229));
                }
                else if ("mea.db".equalsIgnoreCase(Settings.getAppDb(DTrack.this)))
                {
                    if (mark.type == 2)
                        MapPaints.markerPaint.setColor(Color.YELLOW);
                    else if (mark.type == 3)
                        MapPaints.markerPaint.setColor(Color.rgb(255, 0, 255));
                    else if (mark.type == 4)
                        MapPaints.markerPaint.setColor(Color.BLUE);
                    else if (mark.type == 5)
                        MapPaints.markerPaint.setColor(Color.rgb(201, 105, 0));
                    else
                        MapPaints.markerPaint.setColor(Color.RED);
                }
                else
                    MapPaints.markerPaint.setColor(Color.RED);

                // Markers are stored in world pixels, and the rounded density equals tileScale, so
                // this places them the same way as the tiles.
                int x1 = (mark.x - center.x) * Math.round(MapPaints.density) + halfWidth;
                int y1 = (mark.y - center.y) * Math.round(MapPaints.density) + halfHeight;


                // Each marker is drawn as an X whose arms reach a scaled 6 from its point.
                int dx = MapPaints.scale(6);
                canvas.drawLine(x1 - dx, y1 - dx, x1 + dx, y1 + dx, MapPaints.markerPaint);
                canvas.drawLine(x1 + dx, y1 - dx, x1 - dx, y1 + dx, MapPaints.markerPaint);
            }

            // GPS track, points are scaled from zoom 21 to the current zoom
            if (!gpsTrack.points.isEmpty())
            {
                // This paint is kept on the track object, so it is built only once for each loaded
                // track.
                if (gpsTrack.paint == null)
                {
                    gpsTrack.paint = new Paint();
                    gpsTrack.paint.setAntiAlias(true);
                    gpsTrack.paint.setColor(Color.RED);
                    gpsTrack.paint.setStyle(Paint.Style.STROKE);
                    gpsTrack.paint.setStrokeWidth(MapPaints.scale(4));
                }

                // Converts zoom-21 coordinates to the current zoom. At zoom 18 the factor is 2^-3
                // = 0.125, so a point at x 800000 lands at world x 100000.
                float factor = (float) Math.pow(2.0, -(21 - zoom));
                float fromX = (gpsTrack.points.get(0).x * factor - center.x) * tileScale + halfWidth;
                float fromY = (gpsTrack.points.get(0).y * factor - center.y) * tileScale + halfHeight;

                // Drawing starts from point 0, so a track with a single point draws nothing.
                for (int i = 1; i < gpsTrack.points.size(); ++i)
                {
                    float toX = (gpsTrack.points.get(i).x * factor - center.x) * tileScale + halfWidth;
                    float toY = (gpsTrack.points.get(i).y * factor - center.y) * tileScale + halfHeight;
                    // Points that fall on the same screen position as the last drawn point are
                    // skipped, and fromX/fromY only move forward after a line is drawn.
                    if (fromX != toX || fromY != toY)
                    {
                        canvas.drawLine(fromX, fromY, toX, toY, gpsTrack.paint);
                        fromX = toX;
                        fromY = toY;
                    }
                }
            }

            // compute heading Arrow
            locPoint = GeoMath.latLonToPixel(
                    lat, lon, zoom, locPoint);

            // The arrow is rebuilt each frame in local coordinates, with its tip at (0, -1.5*size)
            // and the back corners at (±size, size); it is then turned by the heading and moved to
            // the position.
            int size = MapPaints.scale(16);
            if (MapPaints.headingPath == null)
                MapPaints.headingPath = new Path();
            // transform below changes the path in place, so without rewind the old shape would add
            // up and be transformed again on each frame.
            MapPaints.headingPath.rewind();

            MapPaints.headingPath.moveTo(0, 0);
            MapPaints.headingPath.lineTo(-size, size);
            MapPaints.headingPath.lineTo(0, -(size * 1.5f));
            MapPaints.headingPath.lineTo(size, size);
            MapPaints.headingPath.close();

            if (MapPaints.headingMatrix == null)
                MapPaints.headingMatrix = new Matrix();

            // The arrow is rotated about its local origin and only then moved to the screen
            // position. Reversing these two steps would swing it around the canvas origin instead.
            MapPaints.headingMatrix.reset();
            MapPaints.headingMatrix.preRotate(heading);
            MapPaints.headingMatrix.postTranslate((locPoint.x - center.x) * Math.round(MapPaints.density) + halfWidth,
                    (locPoint.y - center.y) * Math.round(MapPaints.density) + halfHeight);

            MapPaints.headingPath.transform(MapPaints.headingMatrix);

            if (MapPaints.headingStroke == null)
            {
                MapPaints.headingStroke = new Paint();
                MapPaints.headingStroke.setAntiAlias(true);
                MapPaints.headingStroke.setColor(Color.RED);
                MapPaints.headingStroke.setStyle(Paint.Style.STROKE);
                MapPaints.headingStroke.setStrokeWidth(3);
            }

            if (MapPaints.headingFill == null)
            {
                MapPaints.headingFill = new Paint();
                MapPaints.headingFill.setColor(Color.WHITE);
                MapPaints.headingFill.setStyle(Paint.Style.FILL);
                MapPaints.headingFill.setAlpha(176);
            }

            // draw on canvas
            canvas.drawPath(MapPaints.headingPath, MapPaints.headingFill);
            canvas.drawPath(MapPaints.headingPath, MapPaints.headingStroke);

            // Ends the pinch scale and heading rotation; everything after this line is drawn in
            // unrotated screen coordinates.
            canvas.restore();

            // compass rose
            float rotation = -heading;
            // The ring stroke is a ninth of the radius. It is fixed on the first draw because
            // compass.size is set in onLayout before any draw.
            int ringRadius = compass.size / 2;
            if (compass.ringPaint == null)
            {
                compass.ringPaint = new Paint();
                compass.ringPaint.setStrokeWidth(ringRadius / 9.0f);
                compass.ringPaint.setStyle(Paint.Style.STROKE);
                compass.ringPaint.setAntiAlias(true);
            }
            // A gray ring shows free mode; a black ring shows one of the follow modes.
            compass.ringPaint.setColor(mapMode == 0 ? Color.GRAY : Color.BLACK);

            int ringX = compass.left + ringRadius;
            int ringY = compass.top + ringRadius;
            // Four ticks run from the ring inward to 75% of the radius at north, east, south and
            // west.
            int tick = (int) (0.75 * ringRadius);
            canvas.drawCircle(ringX, ringY, ringRadius, compass.ringPaint);
            canvas.drawLine(ringX - ringRadius, ringY, ringX - tick, ringY, compass.ringPaint);
            canvas.drawLine(ringX + ringRadius, ringY, ringX + tick, ringY, compass.ringPaint);
            canvas.drawLine(ringX, ringY - ringRadius, ringX, ringY - tick, compass.ringPaint);
            canvas.drawLine(ringX, ringRadius + ringY, ringX, ringY + tick, compass.ringPaint);

            // Example: radius 72 gives an arrow length of 48 and a half width of (int)(48/2.5) =
            // 19.
            int arrowLen = (int) (ringRadius / 1.5);
            int arrowHalf = (int) (arrowLen / 2.5);

            if (compass.northPath == null)
                compass.northPath = new Path();
            compass.northPath.rewind();
            compass.northPath.moveTo(ringX, ringY - arrowLen);
            compass.northPath.lineTo(ringX + arrowHalf, ringY);
            compass.northPath.lineTo(ringX - arrowHalf, ringY);
            compass.northPath.close();

            if (compass.southPath == null)
                compass.southPath = new Path();
            compass.southPath.rewind();
            compass.southPath.moveTo(ringX, arrowLen + ringY);
            compass.southPath.lineTo(ringX + arrowHalf, ringY);
            compass.southPath.lineTo(ringX - arrowHalf, ringY);
            compass.southPath.close();

            // The rose turns only in heading mode, where the map itself is rotated, so the north
            // arrow keeps pointing to north on the map.
            if (mapMode == 2)
            {
                if (compass.rotateMatrix == null)
                    compass.rotateMatrix = new Matrix();
                compass.rotateMatrix.reset();
                compass.rotateMatrix.setRotate(rotation, ringX, ringY);
                compass.northPath.transform(compass.rotateMatrix);
                compass.southPath.transform(compass.rotateMatrix);
            }

            if (compass.arrowPaint == null)
            {
                compass.arrowPaint = new Paint();
                compass.arrowPaint.setAntiAlias(true);
            }
            // A red north arrow marks heading mode; a dark gray one marks the other modes.
            compass.arrowPaint.setColor(mapMode == 2 ? Color.RED : Color.DKGRAY);
            canvas.drawPath(compass.northPath, compass.arrowPaint);
            compass.arrowPaint.setColor(Color.GRAY);
            canvas.drawPath(compass.southPath, compass.arrowPaint);

            // center cross
            if (MapPaints.crossPaint == null)
            {
                MapPaints.crossPaint = new Paint();
                MapPaints.crossPaint.setStrokeWidth(2);
            }

            // Marks the view center. halfWidth/halfHeight hold the same values once layout has
            // run.
            int midX = getWidth() / 2;
            int midY = getHeight() / 2;
            int cross = MapPaints.scale(16);
            canvas.drawLine(midX - cross, midY, midX + cross, midY, MapPaints.crossPaint);
            canvas.drawLine(midX, midY - cross, midX, midY + cross, MapPaints.crossPaint);

            // Baseline of the scale bar, 5 px above the bottom edge.
            int fromY = halfHeight * 2 - 5;

            // The background paint is created in the same block, so the null check on labelPaint
            // guards both paints.
            if (MapPaints.labelPaint == null)
            {
                MapPaints.labelPaint = new Paint();
                MapPaints.labelPaint.setAntiAlias(true);
                MapPaints.labelPaint.setStrokeWidth(2);
                MapPaints.labelPaint.setTextSize(MapPaints.scale(16));
                MapPaints.labelPaint.setTextAlign(Paint.Align.CENTER);
                MapPaints.labelPaint.setColor(Color.WHITE);

                MapPaints.labelBgPaint = new Paint();
                MapPaints.labelBgPaint.setStyle(Paint.Style.FILL);
                MapPaints.labelBgPaint.setColor(Color.argb(100, 0, 0, 0));
            }

            // Recomputed only when the zoom or the zoom-bar flag changes. The bar keeps the
            // distance measured at the center at that moment until one of them changes again.
            if (MapPaints.cachedZoom != zoom || MapPaints.cachedShowZ != showZoomBar)
            {
                MapPaints.cachedZoom = zoom;
                MapPaints.cachedShowZ = showZoomBar;

                // The base bar is a scaled 50 and is doubled when the zoom bar is shown. It is
                // measured as that many world pixels to the east of center.
                int scaleSize = MapPaints.scaleBarPx = MapPaints.scale(50);
                if (showZoomBar)
                    MapPaints.scaleBarPx = scaleSize * 2;

                GeoMath.LatLng p1 = GeoMath.pixelToLatLon(center.x, center.y, zoom, null);
                GeoMath.LatLng p2 = GeoMath.pixelToLatLon(center.x + MapPaints.scaleBarPx, center.y, zoom, null);
                double distM = GeoMath.distanceMeters(p1.latitude, p1.longitude, p2.latitude, p2.longitude);

                // round the distance to a power of ten and fit the bar to it
                int m = 1;
                // Finds the smallest power of ten m with distM ≤ 10*m, then rounds to a multiple
                // of it and shortens the bar to match. Example: distM 347 with bar 150 gives m
                // 100, roundedM 300, bar (int)(150*300/347) = 129.
                while (distM > m * 10)
                    m *= 10;
                double roundedM = Math.round(distM / m) * m;
                MapPaints.scaleBarPx = (int) (MapPaints.scaleBarPx * roundedM / distM);

                // The bar spans scaleBarPx screen pixels, which cover only scaleBarPx/tileScale
                // world pixels, so the distance is divided by the rounded density. For example,
                // 300 m at density 3 is shown as 100 m.
                double shownM = roundedM / Math.round(MapPaints.density);

                // Kilometers are cut to whole numbers, so 1500 m is shown as "1km".
                MapPaints.scaleText = shownM >= 1000
                        ? (int) (shownM / 1000) + "km"
                        : (int) shownM + "m";

                if (showZoomBar)
                    MapPaints.scaleText += " z=" + zoom;
            }

            // PAD is a fixed 5 px; TXTD, the height of the end ticks and the gap to the text, is
            // scaled.
            final int PAD = 5, TXTD = MapPaints.scale(4);
            if (MapPaints.scaleRect == null)
                MapPaints.scaleRect = new Rect();

            // The translucent background starts just off the left edge and ends three PADs past
            // the end of the bar.
            MapPaints.scaleRect.left = -PAD;
            MapPaints.scaleRect.right = MapPaints.scaleBarPx + PAD + 2 * PAD;
            MapPaints.scaleRect.top = fromY - MapPaints.scale(16) - 2 * PAD;
            MapPaints.scaleRect.bottom = fromY + 2 * PAD;
            canvas.drawRect(MapPaints.scaleRect, MapPaints.labelBgPaint);

            // draw scale
            canvas.drawLine(PAD, fromY, PAD, fromY - TXTD, MapPaints.labelPaint);
            canvas.drawLine(PAD, fromY, MapPaints.scaleBarPx + PAD, fromY, MapPaints.labelPaint);
            canvas.drawLine(MapPaints.scaleBarPx + PAD, fromY, MapPaints.scaleBarPx + PAD, fromY - TXTD, MapPaints.labelPaint);
            canvas.drawText(MapPaints.scaleText, MapPaints.scaleBarPx / 2f + PAD, fromY - TXTD, MapPaints.labelPaint);

            // show navi circle
            if (mapMode != 0)
            {
                // The ring paint uses the default color with half alpha and is created on the
                // first draw in a follow mode.
                if (MapPaints.circlePaint == null)
                {
                    MapPaints.circlePaint = new Paint();
                    MapPaints.circlePaint.setAlpha(128);
                    MapPaints.circlePaint.setAntiAlias(true);
                    MapPaints.circlePaint.setStyle(Paint.Style.STROKE);
                }

                // Three rings at 100%, 66% and 33% of the smaller half size, centered on the view.
                int cx = getWidth() / 2;
                int cy = getHeight() / 2;
                int radius = Math.min(cx, cy);
                canvas.drawCircle(cx, cy, radius, MapPaints.circlePaint);
                canvas.drawCircle(cx, cy, 0.66f * radius, MapPaints.circlePaint);
                canvas.drawCircle(cx, cy, radius * 0.33f, MapPaints.circlePaint);
            }

            // current speed
            if (mapMode != 0 && speed > 5)
            {
                // The speed text sits a scaled 30 above the bottom, over the scale bar, and is
                // shown cut to an integer.
                int fromY2 = halfHeight * 2 - MapPaints.scale(30);

                if (MapPaints.zoomTextPaint == null)
                {
                    MapPaints.zoomTextPaint = new Paint();
                    MapPaints.zoomTextPaint.setAntiAlias(true);
                    MapPaints.zoomTextPaint.setAlpha(160);
                    MapPaints.zoomTextPaint.setTextSize(MapPaints.scale(60));
                }

                canvas.drawText("" + (int) speed, PAD, fromY2, MapPaints.zoomTextPaint);
            }
        }

        /**
         * The result replaces meters completely. With no application database selected, the list
         * stays empty.
         */
        public void reloadMeters()
        {
            meters.clear();

            if (AndroidUtils.isBlank(Settings.getAppDb(DTrack.this)))
                return;

            // World y grows downward, so the bottom-left corner uses +halfHeight and the top-right
            // uses -halfHeight. The box ignores pinch scale and rotation.
            GeoMath.LatLng bottomLeft = GeoMath.pixelToLatLon(center.x - halfWidth, center.y + halfHeight, zoom, null);
            GeoMath.LatLng topRight = GeoMath.pixelToLatLon(center.x + halfWidth, center.y - halfHeight, zoom, null);

            try
            {
                // Each JSON entry needs lat, lon, id, title, type and aart; a missing key throws
                // and ends the loop.
                JSONArray ar = new JSONArray(NDK.meters(bottomLeft.latitude, bottomLeft.longitude, topRight.latitude, topRight.longitude));
                Point res = null;

                for (int i = 0; i < ar.length(); ++i)
                {
                    JSONObject obj = ar.getJSONObject(i);
                    // The Point is reused for the conversion; MeterMarker copies x and y, so
                    // reusing it does not change markers already added.
                    res = GeoMath.latLonToPixel(
                            obj.getDouble("lat"), obj.getDouble("lon"), zoom, res);
                    meters.add(new MeterMarker(obj.getInt("id"),
                            obj.getString("title"),
                            obj.getInt("type"), obj.getInt("aart"),
                            res.x, res.y));
                }
            }
            catch (Exception e)
            {
                // Markers parsed before the error stay in the list; the error is shown to the
                // user.
                AndroidUtils.showError(DTrack.this, e);
            }
        }

        /**
         * Synchronized so that two callers cannot each start a loader. The old thread is
         * interrupted and joined before a new one starts, so only one loader uses tiles and
         * tileBuffer at a time. scanOnly just stops the loader.
         */
        synchronized public void restartTileLoader(boolean scanOnly)
        {
            if (tileLoader != null && tileLoader.isAlive())
            {
                if (!tileLoader.isInterrupted())
                    tileLoader.interrupt();

                try
                {
                    // Blocks the caller, often the UI thread, until the tile in progress has
                    // finished, because interruption is checked only between tiles.
                    tileLoader.join();
                } catch (InterruptedException ignored)
                {
                }
            }

            if (scanOnly) tileLoader = null;
            else (tileLoader = new TileLoaderThread()).start();
        }

        /**
         * The tiles follow the new center first, then markers and list are reloaded, then the view
         * is redrawn.
         */
        public void refresh()
        {
            restartTileLoader(false);
            reloadMeters();
            reloadList(false);
            invalidate();
        }

        /**
         * Does a blocking network fetch, so it has to run off the UI thread. The zoom from the
         * response is lowered by one before setCenter clamps it.
         */
        public void loadMapPosition() throws IOException, JSONException
        {
            String json = AndroidUtils.fetchText(
                    "https://maps.tileserver.example/map?act=getMapPos&c=" + sessionId);

            // the map is moved on the UI thread, the caller fetches off it
            JSONObject obj = new JSONObject(json);
            final double lat = obj.getDouble("lat"), lon = obj.getDouble("lon");
            final int z = obj.getInt("zoom") - 1;
            post(() ->
            {
                setCenter(lat, lon, z);
                invalidate();
            });
        }

        /**
         * Keeps the current zoom; setCenter also triggers a full refresh.
         */
        public void centerOn(double lat, double lon)
        {
            setCenter(lat, lon, zoom);
        }

        /**
         * Example: a first run with no saved zoom passes 0, which is clamped to 5.
         */
        public void setCenter(double lat, double lon, int z)
        {
            zoom = GeoMath.clamp(z, 5, 21);
            center = GeoMath.latLonToPixel(lat, lon, zoom, null);
            refresh();
        }
    }

    /**
     * Drawing objects for the compass rose, built on the first draw and reused on every later
     * frame.
     */
    public static class CompassOverlay extends OverlayBox
    {
        public Paint ringPaint;
        public Paint arrowPaint;
        public Path northPath;
        public Path southPath;
        public Matrix rotateMatrix;
    }

    /**
     * A square screen box: onLayout sets it, onTouchEvent hit-tests it and onDraw places the rose
     * in it.
     */
    public abstract static class OverlayBox
    {
        public int left;
        public int top;
        public int size;
    }

    /**
     * x and y are world pixels at the zoom in force when reloadMeters ran.
     */
    public static class MeterMarker extends Point
    {
        public int type;
        public int art;

        public MeterMarker(int id, String title, int type, int art, int x, int y)
        {
            this.type = type;
            this.art = art;
            this.x = x;
            this.y = y;
        }
    }

    /**
     * Sorts by ascending distance; Double.compare keeps NaN and -0.0 in a consistent order.
     */
    public static class DistanceComparator implements Comparator<TrackItem>
    {
        @Override
        public int compare(TrackItem ti1, TrackItem ti2)
        {
            return Double.compare(ti1.distance, ti2.distance);
        }
    }


    /**
     * Backed by the items array; a null array shows an empty list.
     */
    public class TrackListAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            return items != null ? items.length : 0;
        }

        @Override
        public Object getItem(int position)
        {
            // position comes from the list view and is assumed to be inside items.
            return items[position];
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        /**
         * Reuses the row view that the list passes in and inflates a new one only when it passes
         * null.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View v = convertView;
            if (v == null)
                v = getLayoutInflater().inflate(
                        R.layout.list_item, null, true);

            ImageView img = v.findViewById(R.id.img);
            TextView tv1 = v.findViewById(R.id.text1);
            TextView tv2 = v.findViewById(R.id.text2);
            TextView textDist = v.findViewById(R.id.textDist);
            TextView textCount = v.findViewById(R.id.textCount);

            TrackItem item = items[position];

            // redraw the direction arrow when the heading changed
            if (item.icon == null || sensorListener.lastHeading != item.cachedHeading)
            {
                // Drawing objects shared by all rows, created on the first render and then kept.
                if (TrackItem.fillPaint == null)
                {
                    TrackItem.fillPaint = new Paint();
                    TrackItem.fillPaint.setColor(Color.YELLOW);
                    TrackItem.fillPaint.setStyle(Paint.Style.FILL);
                }

                if (TrackItem.strokePaint == null)
                {
                    TrackItem.strokePaint = new Paint();
                    TrackItem.strokePaint.setAntiAlias(true);
                    TrackItem.strokePaint.setColor(Color.RED);
                    TrackItem.strokePaint.setStyle(Paint.Style.STROKE);
                    TrackItem.strokePaint.setStrokeWidth(3);
                }

                if (TrackItem.arrowPath == null)
                    TrackItem.arrowPath = new Path();

                if (TrackItem.arrowMatrix == null)
                    TrackItem.arrowMatrix = new Matrix();

                // Each item owns a bitmap twice iconSize on each side and a canvas over it; both
                // are made once and redrawn in place.
                if (item.icon == null)
                    item.icon = Bitmap.createBitmap(
                            2 * TrackItem.iconSize,
                            2 * TrackItem.iconSize, Bitmap.Config.ARGB_8888);

                if (item.iconCanvas == null)
                    item.iconCanvas = new Canvas(item.icon);

                TrackItem.arrowPath.rewind();
                // Dart shape around the origin: tip at (0, -iconSize), base corners at
                // (±iconSize/2, 0.9*iconSize) and a notch at iconSize/3.
                TrackItem.arrowPath.moveTo(
                        -TrackItem.iconSize / 2f, TrackItem.iconSize * 0.9f);
                TrackItem.arrowPath.lineTo(0, -TrackItem.iconSize);
                TrackItem.arrowPath.lineTo(
                        TrackItem.iconSize / 2f, TrackItem.iconSize * 0.9f);
                TrackItem.arrowPath.lineTo(0, TrackItem.iconSize / 3f);
                TrackItem.arrowPath.close();

                TrackItem.arrowMatrix.reset();
                // Turns the arrow toward the item relative to where the device points. For
                // example, bearing 90 with heading 30 turns it by 60 degrees, then it is moved to
                // the middle of the bitmap.
                TrackItem.arrowMatrix.preRotate(item.bearing - sensorListener.lastHeading);
                TrackItem.arrowMatrix.postTranslate(
                        TrackItem.iconSize, TrackItem.iconSize);

                TrackItem.arrowPath.transform(TrackItem.arrowMatrix);

                // The bitmap is reused, so the old arrow is cleared before the new one is drawn.
                item.icon.eraseColor(Color.TRANSPARENT);
                item.iconCanvas.drawPath(TrackItem.arrowPath, TrackItem.fillPaint);
                item.iconCanvas.drawPath(TrackItem.arrowPath, TrackItem.strokePaint);

                item.cachedHeading = sensorListener.lastHeading;
            }
            img.setImageBitmap(item.icon);

            // top-left: name || second line: note
            String name = item.name;

            // Only non-POI items with an empty name get the placeholder text; POIs have poiType ≥
            // 0.
            if (name.isEmpty() && item.poiType < 0)
                name = getResources().getString(R.string.empty);
            tv1.setText(name);

            // POIs show a type text from the native layer; other items show their note as HTML.
            if (item.poiType >= 0)
                tv2.setText(NDK.poiType2Text(item.poiType));
            else
                tv2.setText(Html.fromHtml(item.note), TextView.BufferType.SPANNABLE);
            tv2.setTypeface(Typeface.DEFAULT, Typeface.BOLD);

            // Under 1000 m whole meters ("347m"), under 10 km two decimals ("2.35km"), otherwise
            // whole km ("12km"). The default locale sets the decimal separator.
            textDist.setText(item.distance < 1000 ? String.format("%.0fm", item.distance) : item.distance < 10000 ? String.format("%.2fkm", item.distance / 1000) : String.format("%.0fkm", item.distance / 1000));

            // A count of 1 or less hides the badge.
            if (item.count > 1)
            {
                textCount.setText("(" + item.count + ")");
                textCount.setVisibility(View.VISIBLE);
            }
            else
                textCount.setVisibility(View.GONE);
            return v;
        }
    }


    /**
     * One list row. distance and bearing are recomputed as the map moves; the static drawing
     * objects serve every row, and iconSize is set in onCreate.
     */
    public static class TrackItem
    {
        public int rowId;
        public double distance;
        public int bearing, cachedHeading;
        public Bitmap icon;
        public Canvas iconCanvas;
        public String id, name, note;
        public double lat, lon;
        public int count;
        public int poiType;

        public static Paint fillPaint;
        public static Paint strokePaint;
        public static Path arrowPath;
        public static Matrix arrowMatrix;
        public static int iconSize;

        /**
         * reloadList fills the remaining fields after construction.
         */
        public TrackItem(int rowid, String id, String name, int count, boolean newEntry, boolean notiz)
        {
            rowId = rowid;
            this.id = id;
            this.name = name;
            this.count = count;
        }
    }


    /**
     * Static, so they are shared by all instances of the activity; onPause and onResume unregister
     * and register them.
     */
    public static CompassListener sensorListener;
    public static LocationTracker locationListener;

    /**
     * Set to null while reloadList reloads, then replaced with a new array of the fetched length.
     */
    public TrackItem[] items;
    public Menu menu = null;

    public MapView mapView;
    public ListView trackList;

    /**
     * Open only for web tile sources, from onResume until onPause; it stays null for the native
     * source.
     */
    public SQLiteDatabase tilesDb = null;
    /**
     * "dTrack" selects native rendering; the empty string means no database is open.
     */
    public String tilesName = "";
    /**
     * 9 and 512 for the own sources, 8 and 256 for web sources; onResume sets them, 2^9 being 512.
     */
    public int tileZoomShift = 9, tileSize = 512;
    /**
     * Sized from the initial tileSize: one 512x512 ARGB_8888 tile. Only one loader runs at a time,
     * so a single buffer serves every native tile.
     */
    public final byte[] tileBuffer = new byte[tileSize * tileSize * 4];
    public TextView logView;
    public ScrollView logScroll;
    public String logText = "";
    /**
     * Starting above 100 makes the first message clear the buffer, so the log does not begin with
     * a line break. After that the text is emptied about every hundred messages.
     */
    public int logCount = 101;
    public final LogReceiver logReceiver = new LogReceiver();
    /**
     * Registered in onCreate; onReceive checks the action again.
     */
    public final IntentFilter updateFilter = new IntentFilter("com.meltanix.dgradio.update");
    /**
     * Refreshed in each onResume; controls the add-POI menu item.
     */
    public boolean hasDnote;

    public static String mapsDir;
    public static String tilesDir;
    public static String tracksDir;
    /**
     * mapMode: 0 free, 1 follows the position, 2 follows position and heading. tileScale is screen
     * pixels per world pixel. sessionId is read from Settings on each resume and sent to the web
     * tile server.
     */
    public static int mapMode = 0, sessionId = 0, tileScale = 1;

    /**
     * listLat/listLon is the center of the last full list load; distLat/distLon is where distances
     * were last recomputed.
     */
    public float listLat, listLon, distLat, distLon;
    public static boolean settingsChanged = false;
    /**
     * Last accepted fix, used by updatePosition to ignore tiny moves.
     */
    public static double lastLat, lastLon;
    /**
     * Marker count in view at the last accepted update; a change forces an update even when the
     * device has not moved.
     */
    public static int meterCount = 0;

    static {
        // Must run before any NDK call.
        System.loadLibrary("dTrack");
    }

    /**
     * Sets up storage paths and the native layer, builds the views and the map, applies the saved
     * settings, and starts the permission and license flow.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onCreate(Bundle savedInstanceState)
    {
        Log.d("dg", "onCreate");

        // Window features have to be requested before super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dtrack);

        String dir = DataPaths.getPackageDataDir(this, "com.meltanix.dtrack");
        mapsDir = dir != null ? dir + "maps/" : null;
        tracksDir = getApplicationInfo().dataDir + "/tracks/";

        dir = DataPaths.getPackageDataDir(this, "com.meltanix.dtrack");
        tilesDir = dir != null ? dir + "tiles/" : null;

        // use the sync folder on non-removable storage if it holds maps
        String sd = null;
        try
        {
            // Takes the first mounted, non-removable external files directory of the other
            // package, if that package is installed.
            for (File dir2 : createPackageContext("com.meltanix.dmessage2",
                                                 Context.CONTEXT_IGNORE_SECURITY).getExternalFilesDirs(null))
                if (null != dir2 && !Environment.isExternalStorageRemovable(dir2))
                    if (Environment.MEDIA_MOUNTED.equals(
                            Environment.getStorageState(dir2)))
                    {
                        sd = dir2.getAbsolutePath() + "/";
                        break;
                    }

        }
        catch (PackageManager.NameNotFoundException ignored)
        {
        }

        String syncDir = sd != null ? sd + "sync/" : null;

        // The sync directory is used only if it already has a maps folder; then both maps and
        // tracks move there.
        if (!AndroidUtils.isBlank(syncDir))
        {
            if (new File(syncDir + "maps/").exists())
            {
                mapsDir = syncDir + "maps/";
                tracksDir = syncDir + "tracks/";
            }
        }

        String appDir = DataPaths.getPackageDataDir(this, "com.meltanix.dupdate2");
        // Must come before NDK.init in onResume. Each of the three directories may be null.
        NDK.setup(appDir != null ? appDir + "dbf/" : null,
                DataPaths.getPackageDataDir(this, "com.meltanix.dnote"), mapsDir);

        // Landscape when the display is wider than tall; both the action bar spacer and the layout
        // direction depend on it.
        boolean landscape = getWindowManager().getDefaultDisplay().getWidth() >
                getWindowManager().getDefaultDisplay().getHeight();

        if (getActionBar() != null)
        {
            // Hides the home icon and title and gives the overlaid bar a translucent black
            // background.
            getActionBar().setDisplayOptions(0, ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);
            getActionBar().setBackgroundDrawable(new ColorDrawable(0x30000000));
            if (landscape)
                findViewById(R.id.offs).setVisibility(View.VISIBLE);
        }

        settingsChanged = false;

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Must be set before tileScale is rounded from it below.
        MapPaints.density = dm.density;

        sensorListener = new CompassListener(this, this);

        logView = findViewById(R.id.edLog);
        logScroll = findViewById(R.id.edScroll);
        logScroll.setOnTouchListener(this);
        trackList = findViewById(R.id.list);
        trackList.setOnItemClickListener(this);
        trackList.setOnItemLongClickListener(this);

        TrackListAdapter la = new TrackListAdapter();
        trackList.setAdapter(la);

        if (landscape)
        {
            LinearLayout vg = findViewById(R.id.linear1);
            vg.setOrientation(LinearLayout.HORIZONTAL);
            vg = findViewById(R.id.linear2);
            vg.setOrientation(LinearLayout.VERTICAL);
        }

        // Created after setContentView; its constructor reads the display size.
        mapView = new MapView(this);
        // Example: density 2.75 rounds to 3, so each world pixel covers 3 screen pixels.
        tileScale = Math.round(MapPaints.density);

        FrameLayout fll = findViewById(R.id.map);
        fll.addView(mapView);

        mapView.gpsTrack.loadTrack(this);
        registerReceiver(logReceiver, updateFilter);

        // Runs the settings-result path once, so the pane visibility and zoom bar follow the saved
        // preferences and settingsChanged is set for the first onResume. The menu does not exist
        // yet, so the zoom menu update does nothing.
        onActivityResult(0, RESULT_OK, null);
        // Row arrow icons are twice this size on each side.
        TrackItem.iconSize = MapPaints.scale(16);

        if (getIntent().hasExtra("lat") && getIntent().hasExtra("lon"))
        {
            // When the caller asks for the note application and another one is selected, the
            // preference is switched and the user is told about it.
            if (getIntent().getBooleanExtra("dNote", false) && !Settings.isDnote(this))
            {
                PreferenceManager.getDefaultSharedPreferences(this)
                        .edit().putString("app", "dnote.db").apply();
                Toast.makeText(this, "Settings/Application is switched to dNote", Toast.LENGTH_LONG).show();
            }

            // Setting center here means onResume will not restore the saved position. A missing
            // saved zoom of 0 is clamped to 5.
            double lat = getIntent().getDoubleExtra("lat", 0);
            double lon = getIntent().getDoubleExtra("lon", 0);
            mapMode = 1;
            mapView.setCenter(lat, lon, PreferenceManager.getDefaultSharedPreferences(this).getInt("zoom", 0));
            mapMode = 0;
        }

        // When requestMissing returns true, the license is checked now; otherwise
        // onRequestPermissionsResult checks it after the user answers.
        if (PermissionUtil.requestMissing(this, Manifest.permission.ACCESS_FINE_LOCATION))
            checkLicense();
    }

    public void checkLicense()
    {
        // device id: own id file, then the id file of dginstall, then the Android ID
        String devId = DataPaths.getIdFilePath(this), dirName = null;
        // An unreadable own id file counts as having no id.
        if (devId != null)
            try
            {
                devId = AndroidUtils.readStream(new FileInputStream(devId));
            }
            catch (IOException ignored)
            {
                devId = null;
            }

        if (AndroidUtils.isBlank(devId))
        {
            // One manufacturer and model get a fixed path; other devices search the install
            // package's mounted external directories whose path lacks "/emulated/".
            if ((Build.MANUFACTURER + " " + Build.MODEL).equals("CipherLab CipherLab RS30"))
                dirName = "/storage/sdcard1/id";
            else
                try
                {
                    for (File qq : createPackageContext(
                            "com.meltanix.dginstall", Context.CONTEXT_IGNORE_SECURITY).
                            getExternalFilesDirs(null))
                        if (qq != null && Environment.MEDIA_MOUNTED.equals(Environment.getStorageState(qq)) && !qq.getAbsolutePath().contains("/emulated/"))
                        {
                            dirName = qq.getAbsolutePath() + "/id";
                            break;
                        }
                }
                catch (PackageManager.NameNotFoundException ignored)
                {
                }

            if (!AndroidUtils.isBlank(dirName))
                try
                {
                    devId = AndroidUtils.readStream(new FileInputStream(dirName));
                }
                catch (IOException ignored)
                {
                    devId = null;
                }
            else
                devId = null;

            // Falls back to the Android ID only on API 29 and up; below that the id stays empty.
            if (AndroidUtils.isBlank(devId))
                if (Build.VERSION.SDK_INT >= 29)
                    devId = android.provider.Settings.Secure.getString(getContentResolver(),
                            android.provider.Settings.Secure.ANDROID_ID);
                else
                    devId = "";

            // An id found by the fallbacks is written to the own id file, creating its parent
            // directories, so later runs read it first.
            FileWriter fw = null;
            dirName = DataPaths.getIdFilePath(this);

            if (!AndroidUtils.isBlank(devId) && !AndroidUtils.isBlank(dirName))
                try
                {
                    int pos = dirName.lastIndexOf('/');
                    if (pos != -1)
                    {
                        File qq = new File(dirName.substring(0, pos));
                        qq.mkdirs();
                    }
                    (fw = new FileWriter(dirName)).write(devId);
                }
                catch (IOException ignored)
                {
                }
                finally
                {
                    try
                    {
                        if (fw != null)
                            fw.close();
                    }
                    catch (IOException ignored)
                    {
                    }
                }
        }

        // The license file has to exist in the install package's data directory and also pass
        // License.checkLicense with the device id.
        dirName = DataPaths.getPackageDataDir(this, "com.meltanix.dginstall");
        dirName = (dirName != null ? dirName + "dg.lic" : null);

        boolean licOK = (!AndroidUtils.isBlank(dirName) &&
                (new File(dirName).exists()));

        if (licOK)
            licOK = License.checkLicense(devId, dirName);

        if (!licOK)
        {
            Toast.makeText(getBaseContext(), R.string.noLicense, Toast.LENGTH_LONG).show();
            finish();
        }

        // check if we'd like background location access
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // Asked only once: the flag is stored before the dialog is shown. The listener code
        // depends on whether background location is already granted.
        if (sp.getInt("bg.Loc", 0) == 0)
        {
            sp.edit().putInt("bg.Loc", 1).apply();

            TextView tvTitle = new TextView(this);
            tvTitle.setText(R.string.backgroundGPSTitle);
            tvTitle.setTextSize(18);
            tvTitle.setTypeface(null, Typeface.BOLD);

            TextView tvMsg = new TextView(this);
            tvMsg.setText(R.string.backgroundGPSText);
            tvMsg.setTextSize(16);
            tvMsg.setTypeface(null, Typeface.BOLD);

            if (PermissionUtil.hasAll(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION))
                new AlertDialog.Builder(this).setCustomTitle(tvTitle).setView(tvMsg).
                        setNegativeButton(android.R.string.cancel, new DialogActionListener(this, 0)).
                        setPositiveButton(android.R.string.ok, new DialogActionListener(this, 1)).show();
            else
                new AlertDialog.Builder(this).setCustomTitle(tvTitle).setView(tvMsg).
                        setNegativeButton(android.R.string.cancel, new DialogActionListener(this, 2)).
                        setPositiveButton(android.R.string.ok, new DialogActionListener(this, 3)).show();
        }

        // The tracker is created here; onResume requests updates for it.
        startLocationListener();
    }

    /**
     * One tile at one zoom. loaded is the loader's per-pass mark, loading stops reloads once bytes
     * are in hand or native rendering has started, and drawable is read by onDraw on the UI
     * thread.
     */
    public class MapTile
    {
        public int zoom;
        public int tileX, tileY;
        public boolean loaded, loading = false;

        public Drawable drawable;

        public MapTile(int x, int y, int z)
        {
            tileX = x;
            tileY = y;
            zoom = z;
        }

        /**
         * Runs on the loader thread. Without an open database for a web source it returns early
         * and leaves the tile to be tried again on a later pass.
         */
        public void load() throws InterruptedException
        {
            if (loading)
                return;

            try
            {
                // Native path: loading is set first, so the tile is not tried again even if
                // rendering throws. The shared buffer is then copied into a new bitmap of
                // tileSize, which onResume sets to 512 for this source.
                if (tilesName.equals("dTrack"))
                {
                    drawable = null;
                    loading = true;

                    SharedPreferences sp =
                            PreferenceManager.getDefaultSharedPreferences(DTrack.this);
                    // Read for every tile, so a changed preference shows up on tiles loaded
                    // afterwards.
                    boolean drawHouseNr = sp.getBoolean("houseNr", false);
                    NDK.tile(tileX, tileY, zoom, drawHouseNr, tileBuffer);
                    Bitmap bmp = Bitmap.createBitmap(tileSize, tileSize, Bitmap.Config.ARGB_8888);
                    bmp.copyPixelsFromBuffer(ByteBuffer.wrap(tileBuffer));
                    drawable = new BitmapDrawable(getResources(), bmp);

                    return;
                }

                Log.d("dg", "load tile "
                        + tileX + "/" + tileY + "/" + zoom + "-" + sessionId
                        + " " + (tilesDb != null));

                byte[] result = null;
                // Read into a local once, so the null check and the query use the same reference
                // even if the field changes.
                SQLiteDatabase db = tilesDb;
                if (db == null)
                    return;

                // We first check the existence of the image in the database
                try (Cursor cursor = db.rawQuery(
                        "select tile from TILES where x=" + tileX +
                                " and y=" + tileY + " and z=" + zoom, null))
                {
                    // Uses the first matching row as the cached tile.
                    if (cursor.getCount() > 0)
                    {
                        cursor.moveToFirst();
                        result = cursor.getBlob(0);
                    }
                }

                // If the image was not found, we download it.
                if (result == null)
                {
                    // tileUrl throws for an unknown source name; the Throwable catch below logs
                    // that.
                    URLConnection con = new URL(tileUrl(tileX, tileY, zoom, sessionId)).openConnection();
                    // Every download sends this user-agent header.
                    con.addRequestProperty("user-agent", "Mozilla");

                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    byte[] buffer = new byte[10 * 1024];

                    // closing the stream releases the connection
                    try (InputStream is = con.getInputStream())
                    {
                        // Reads until read returns -1 at end of stream; bytes pile up in memory
                        // before they are cached and decoded.
                        for (; ; )
                        {
                            int count = is.read(buffer);
                            if (count > 0)
                                bos.write(buffer, 0, count);
                            else
                                break;
                        }
                    }

                    result = bos.toByteArray();

                    // save the downloaded tile to the database
                    SQLiteDatabase saveDb = tilesDb;
                    // The download is cached only while a database is open. The lookup above runs
                    // first, so a tile is stored again only if it was not found.
                    if (saveDb != null)
                        try (SQLiteStatement stmt = saveDb.compileStatement(
                                "insert into TILES (x,y,z,tile)" +
                                        " values(?,?,?,?)"))
                        {
                            stmt.bindLong(1, tileX);
                            stmt.bindLong(2, tileY);
                            stmt.bindLong(3, zoom);
                            stmt.bindBlob(4, result);
                            stmt.execute();
                        }
                }

                // Once bytes exist, loading stays true, so a tile whose bytes do not decode keeps
                // a null drawable and is not fetched again.
                if (null == result)
                    result = new byte[0];
                else
                    loading = true;

                drawable = Drawable.createFromStream(
                        new ByteArrayInputStream(result), null);
            }
            catch (InterruptedException ie)
            {
                throw new InterruptedException(ie.getMessage());
            }
            catch (Throwable cause)
            {
                Log.d("dg exc", cause.getMessage() != null ? cause.getMessage() : "");
            }
        }
    }

    /**
     * Adds each broadcast log line to an HTML buffer, optionally in a font color, shows it in the
     * log view and posts a UiRunnable on the scroll view.
     */
    public class LogReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if ("com.meltanix.dgradio.update".equals(intent.getAction()) &&
                    intent.hasExtra("log"))
            {
                String txt = intent.getStringExtra("log");
                String color = intent.getStringExtra("color");

                // Every entry is preceded by a line break; when the buffer resets, that break is
                // dropped with the rest.
                logText += "<br/>";
                if (logCount++ > 100)
                {
                    logText = "";
                    logCount = 0;
                }

                if (AndroidUtils.isBlank(color))
                    txt = logText + txt;
                else
                    txt = logText + "<font color='" + color + "'>" + txt + "</font>";
                logText = txt;

                // The whole buffer is parsed again for each message, which the reset keeps small.
                logView.setText(Html.fromHtml(logText), TextView.BufferType.SPANNABLE);
                logScroll.post(new UiRunnable(DTrack.this));
            }
        }
    }

    /**
     * Finishes the activity instead of the default back handling.
     */
    @Override
    public void onBackPressed()
    {
        finish();
    }

    /**
     * The order matters: the loader is stopped and joined before the tile list is cleared and the
     * database closed, and NDK.destroy comes last, after native rendering can no longer run.
     */
    @Override
    public void onPause()
    {
        Log.d("dg", "onPause");

        if (sensorListener.sensor != null)
            sensorListener.sensorManager.unregisterListener(sensorListener);
        if (locationListener != null)
            locationListener.locationManager.removeUpdates(locationListener);
        mapView.restartTileLoader(true);
        mapView.tiles.clear();

        // Stores the center as floats, so the restored position has float precision. It also
        // requires center to be set already.
        GeoMath.LatLng center = GeoMath.pixelToLatLon(mapView.center.x,
                mapView.center.y, mapView.zoom, null);
        PreferenceManager.getDefaultSharedPreferences(DTrack.this).edit()
                .putFloat("lat", center.latitude).putFloat("lon", center.longitude)
                .putInt("zoom", mapView.zoom).apply();

        Log.d("dg", "closeTilesDB");
        if (tilesDb != null)
        {
            Log.d("dg", "close " + tilesName);
            tilesName = "";
            tilesDb.close();
            tilesDb = null;
        }

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        NDK.destroy();
        super.onPause();
    }

    /**
     * Pairs with registerReceiver in onCreate.
     */
    @Override
    public void onDestroy()
    {
        Log.d("dg", "onDestroy");
        unregisterReceiver(logReceiver);
        super.onDestroy();
    }

    /**
     * Initializes the native layer from the preferences, restores or reuses the center, applies
     * pending settings changes, opens the tile database, sets tile geometry, registers sensor and
     * location updates and restarts the loader last.
     */
    @Override
    public void onResume()
    {
        Log.d("dg", "onResume");

        super.onResume();

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        NDK.init(sp.getString("map", ""), sp.getString("app", ""), sp.getString("tiles", ""));

        // Only the first resume without a position from the intent restores the saved center;
        // later resumes just reload markers.
        if (mapView.center == null)
            mapView.setCenter(sp.getFloat("lat", 0), sp.getFloat("lon", 0), sp.getInt("zoom", 0));
        else
            mapView.reloadMeters();

        sessionId = Settings.getSessionId(this);
        Log.d("dg", "onSettingsOK 1");

        if (settingsChanged)
        {
            Log.d("dg", "onSettingsOK 2");

            settingsChanged = false;

            if (Settings.mapChanged)
                Log.d("dg", "bMapChanged");
            // The position is reset when the application changed, or when the map changed while in
            // free mode.
            if (Settings.appChanged || (Settings.mapChanged && mapMode == 0))
            {
                Log.d("dg", "resetPosition");
                String tiles = PreferenceManager.getDefaultSharedPreferences(this).getString("tiles", "");
                String app = PreferenceManager.getDefaultSharedPreferences(this).getString("app", "");

                // without own map and application data the position comes from the tile server
                if (!"dTrack".equals(tiles) && AndroidUtils.isBlank(app))
                    new MapPositionThread(mapView).start();
                else
                    try
                    {
                        // The native layer fits a position to the view size in zoom 5..21. Its
                        // zoom is lowered by one, and any failure leaves the map where it is.
                        JSONObject jso = new JSONObject(NDK.resetPosition(
                                5, 21, mapView.getWidth(), mapView.getHeight()));
                        mapView.setCenter(jso.getDouble("lat"),
                                jso.getDouble("lon"),
                                jso.getInt("zoom") - 1);
                        mapView.invalidate();
                    }
                    catch (Exception ignored)
                    {
                    }
            }

            // A source change stops the loader, drops all tiles and starts again; the final
            // restart in this method follows once the database and geometry are set.
            if (Settings.appChanged || Settings.mapChanged || Settings.tilesChanged)
            {
                Log.d("dg", "reloadTiles");
                mapView.restartTileLoader(true);
                mapView.tiles.clear();
                mapView.restartTileLoader(false);
            }

            if (Settings.metersChanged)
            {
                Log.d("dg", "loadMeters");
                mapView.reloadMeters();
            }

            if (Settings.trackChanged)
            {
                Log.d("dg", "track.load");
                mapView.gpsTrack.loadTrack(this);
            }

            // A visible list is always reloaded in full after settings changed.
            if (Settings.showList(this))
            {
                Log.d("dg", "loadList");
                reloadList(true);
            }

            Log.d("dg", "onSettingsOK 3");
        }

        Log.d("dg", "openTilesDB");
        String tilesNameNew = PreferenceManager.getDefaultSharedPreferences(this).
                getString("tiles", "");
        // An empty preference selects native rendering.
        if (tilesNameNew.isEmpty())
            tilesNameNew = "dTrack";

        // onPause closes the database, so each resume opens it again for the source selected now.
        if (tilesDb == null && !tilesNameNew.isEmpty())
        {
            tilesName = tilesNameNew;
            if (!tilesName.equals("dTrack"))
                try
                {
                    Log.d("dg", "open " + tilesName);
                    new File(tilesDir).mkdir();
                    // One database file per source name in tilesDir, created if missing.
                    tilesDb = SQLiteDatabase.openDatabase(
                            tilesDir + tilesName + ".db", null,
                            SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.ENABLE_WRITE_AHEAD_LOGGING);

                    // The index on x, y, z serves the per-tile lookup in MapTile.load.
                    tilesDb.execSQL("create table if not exists TILES" +
                            " (x int, y int, z int, tile BLOB)");
                    tilesDb.execSQL("create index if not exists TILE_IDX" +
                            " on TILES (x,y,z)");
                }
                catch (Exception e)
                {
                    Log.d("dg", e.getMessage());
                }
        }

        // own tiles are 512 pixels, web tiles 256
        boolean dgRequest = tilesName.equals("dTrack") ||
                tilesName.equals("dTrackWeb");
        tileZoomShift = dgRequest ? 9 : 8;
        tileSize = dgRequest ? 512 : 256;

        // Matches the unregister in onPause.
        if (sensorListener.sensor != null)
            sensorListener.sensorManager.registerListener(sensorListener, sensorListener.sensor, SensorManager.SENSOR_DELAY_NORMAL);

        LocationTracker tracker = locationListener;
        if (tracker != null)
        {
            // Network and GPS are each asked for updates every second with no minimum distance;
            // the passive provider is used only when neither exists.
            boolean hasNetwork = tracker.locationManager.getAllProviders().indexOf(LocationManager.NETWORK_PROVIDER) >= 0;
            boolean hasGps = tracker.locationManager.getAllProviders().indexOf(LocationManager.GPS_PROVIDER) >= 0;
            boolean requested = false;

            if (hasNetwork)
            {
                tracker.locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000L, 0.0F, tracker);
                requested = true;
            }

            if (hasGps)
            {
                tracker.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0.0F, tracker);
                requested = true;
            }

            if (!requested)
                tracker.locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 1000L, 0.0F, tracker);

            // Seeds the position from the last known fix, trying GPS, then network, then passive,
            // with bearing and speed 0.
            Location location = null;
            if (hasGps)
                location = tracker.locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (hasNetwork && location == null)
                location = tracker.locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (location == null)
                location = tracker.locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);

            if (location != null)
                updatePosition(location.getLatitude(), location.getLongitude(), 0.0F, 0.0F);
        }

        hasDnote = AndroidUtils.isPackageInstalled(this, "com.meltanix.dnote");
        // Runs after the database, shift and size are set, so the first pass uses the current
        // source.
        mapView.restartTileLoader(false);
    }

    /**
     * With "mze.db" or "mea.db" selected, the item opens in that package's activity whose class
     * name is the upper-case package suffix, for example "mze" giving "MZE". Otherwise only the
     * note application handles clicks.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        String pack = "mze.db".equalsIgnoreCase(Settings.getAppDb(DTrack.this)) ?
                "mze" : "mea.db".equalsIgnoreCase(Settings.getAppDb(DTrack.this)) ?
                "mea" : null;

        if (pack == null)
        {
            // dNote: a POI centers the map, a note opens in dNote
            if (Settings.isDnote(DTrack.this))
            {
                // POIs center the map in free mode and scroll the list back to the top; notes open
                // in the note viewer with request code 2.
                if (items[position].poiType >= 0)
                {
                    mapMode = 0;
                    mapView.centerOn(items[position].lat, items[position].lon);
                    trackList.setSelection(0);
                }
                else
                {
                    int rowId = items[position].rowId;
                    try
                    {
                        startActivityForResult(new Intent(Intent.ACTION_MAIN)
                                .setClassName("com.meltanix.dnote", "com.meltanix.dnote.NoteV")
                                .putExtra("rowid", rowId), 2);
                    }
                    catch (Exception e)
                    {
                        Toast.makeText(DTrack.this,
                                e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            }
            // With any other application selected, clicks do nothing.
            return;
        }

        String cls = pack.toUpperCase(Locale.US);

        Intent intent = new Intent(Intent.ACTION_MAIN)
                .setClassName("com.meltanix." + pack, "com.meltanix." + pack + "." + cls)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("mode", "DIST")
                .putExtra("id", items[position].id);
        try
        {
            startActivity(intent);
        }
        catch (Exception e)
        {
            Toast.makeText(DTrack.this, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Centers on the item at zoom 19 in free mode. Items with a 0 latitude or longitude are not
     * consumed.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
    {
        if (items[position].lat != 0 && items[position].lon != 0)
        {
            mapMode = 0;
            mapView.setCenter(items[position].lat, items[position].lon, 19);
            return true;
        }

        return false;
    }


    /**
     * Items that leave the map (settings, about, find, add POI) stop the tile loader first.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.mnuSettings:
                mapView.restartTileLoader(true);
                startActivityForResult(new Intent(this, Settings.class), 0);
                return true;

            case R.id.mnuAbout:
                mapView.restartTileLoader(true);
                String legal = NDK.about();
                Intent intent = new Intent(this, dlgAbout.class);
                intent.putExtra("about", legal);
                startActivity(intent);
                return true;

            case R.id.mnuZoomOut:
                mapView.zoomBy(-1, false);
                return true;

            case R.id.mnuZoomIn:
                mapView.zoomBy(1, false);
                return true;

            case R.id.mnuLog:
                // Toggles track recording. Starting it needs background location, so without it
                // only the explanation dialog with listener code 5 is shown.
                if (GPSService.running)
                    stopService(new Intent(this, GPSService.class));
                else
                {
                    if (!PermissionUtil.hasAll(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION))
                    {
                        TextView tvTitle = new TextView(this);
                        tvTitle.setText(R.string.backgroundGPSTitle);
                        tvTitle.setTextSize(18);
                        tvTitle.setTypeface(null, Typeface.BOLD);

                        TextView tvMsg = new TextView(this);
                        tvMsg.setText(R.string.backgroundGPSText);
                        tvMsg.setTextSize(16);
                        tvMsg.setTypeface(null, Typeface.BOLD);


                        new AlertDialog.Builder(this).setCustomTitle(tvTitle).setView(tvMsg).
                                setNegativeButton(android.R.string.cancel, null).
                                setPositiveButton(android.R.string.ok, new DialogActionListener(this, 5)).show();
                        return true;
                    }
                    else
                    {
                        // Suggested file name: a timestamp with a leading underscore and a
                        // ".trk.gz" suffix.
                        final String trackName = DateFormat.format(
                                "_yyyyMMdd_HHmmss", new Date()) + ".trk.gz";

                        final EditText edForm = new EditText(this);
                        edForm.setText(trackName);

                        TextView tvTitle = new TextView(this);
                        tvTitle.setText(R.string.inputTrackName);
                        tvTitle.setTextSize(16);
                        tvTitle.setTypeface(null, Typeface.BOLD);

                        // the listener dismisses the dialog itself, so an empty name keeps it open
                        final AlertDialog ask = new AlertDialog.Builder(this).setCustomTitle(tvTitle).setView(edForm).
                                setNegativeButton(android.R.string.cancel, null).
                                setPositiveButton(android.R.string.ok, null).show();
                        // getButton returns a button only after show, so the listener has to be
                        // replaced here.
                        ask.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v ->
                                new TrackDialogListener(this, edForm, 1).onClick(ask, AlertDialog.BUTTON_POSITIVE));
                    }
                }

                return true;

            case R.id.mnuPosition:
                GeoMath.LatLng center = GeoMath.pixelToLatLon(mapView.center.x,
                        mapView.center.y, mapView.zoom, null);
                // The English locale forces a decimal point whatever the device locale; seven
                // decimals keep the full precision.
                String input = String.format(Locale.ENGLISH, "%.7f, %.7f",
                        center.latitude, center.longitude);

                EditText edit = new EditText(this);
                edit.setText(input);

                new AlertDialog.Builder(this).setTitle(R.string.Position)
                        .setMessage(R.string.LatLon).setView(edit).
                        setPositiveButton(android.R.string.ok,
                                new TrackDialogListener(this, edit, 0)).
                        setNegativeButton(android.R.string.cancel, null).show();

                return true;

            case R.id.mnuFind:
                mapView.restartTileLoader(true);
                GeoMath.LatLng mapCenter = GeoMath.pixelToLatLon(mapView.center.x, mapView.center.y,
                        mapView.zoom, null);
                // Sends the map center; the result comes back as request code 1.
                startActivityForResult(new Intent(this, dlgFind.class)
                        .putExtra("lat", mapCenter.latitude)
                        .putExtra("lon", mapCenter.longitude), 1);
                return true;

            case R.id.mnuAddPOI:
                mapView.restartTileLoader(true);
                if (hasDnote)
                {
                    // Offered only when the note package is installed; the chosen index goes to
                    // listener code 4.
                    CharSequence[] names = {"Text", "Graph"};

                    new AlertDialog.Builder(this).setTitle("New POI Note")
                            .setItems(names, new DialogActionListener(this, 4))
                            .show();
                }
                return true;

            default:
                break;
        }

        // Unknown items go to the default handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Does nothing unless the list is shown. With the log shown it always reloads in full;
     * otherwise a full reload needs a move of at least 20 by GeoMath.distanceTo since the last
     * load, and smaller moves only update distances.
     */
    public void reloadList(boolean force)
    {
        if (!Settings.showList(this))
            return;
        GeoMath.LatLng center = GeoMath.pixelToLatLon(
                mapView.center.x, mapView.center.y,
                mapView.zoom, null);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        boolean showLog = sp.getBoolean("showLog", false);

        if (!showLog)
        {
            // force puts the last-load point at 0,0, so the distance check below fails and a full
            // reload follows.
            if (force)
                listLat = listLon = 0;

            // small moves only update distances and bearings
            if (GeoMath.distanceTo(center, listLat, listLon) < 20)
            {
                // Moves under 2 since the last recompute change nothing; otherwise distances and
                // bearings are recomputed locally and the list is sorted again without asking the
                // native layer.
                double dist = GeoMath.distanceTo(center, distLat, distLon);
                if (dist < 2)
                    return;

                Log.d("meltanix", "recalc dist " + dist);
                distLat = center.latitude;
                distLon = center.longitude;

                if (items != null)
                {
                    for (TrackItem ti : items)
                    {
                        ti.distance = GeoMath.distanceTo(
                                center, ti.lat, ti.lon);
                        ti.bearing = (int) GeoMath.bearingTo(
                                center, ti.lat, ti.lon);
                    }

                    Arrays.sort(items, new DistanceComparator());
                    trackList.invalidateViews();
                }
                return;
            }
        }

        Log.d("meltanix", "reload list ");

        // A full reload resets both anchor points.
        listLat = distLat = center.latitude;
        listLon = distLon = center.longitude;
        // Stays null if the native call or the JSON parse throws before the new array is assigned.
        items = null;

        try
        {
            float blLat, blLon, trLat, trLon;

            // Above zoom 16 the visible box is passed; otherwise all four bounds are sent as 0.
            if (mapView.zoom > 16)
            {
                GeoMath.LatLng bottomLeft = GeoMath.pixelToLatLon(mapView.center.x - mapView.halfWidth,
                        mapView.center.y + mapView.halfHeight,
                        mapView.zoom, null);
                GeoMath.LatLng topRight = GeoMath.pixelToLatLon(mapView.center.x + mapView.halfWidth,
                        mapView.center.y - mapView.halfHeight,
                        mapView.zoom, null);
                blLat = bottomLeft.latitude;
                blLon = bottomLeft.longitude;
                trLat = topRight.latitude;
                trLon = topRight.longitude;
            }
            else
                blLat = blLon = trLat = trLon = 0;

            // Date sorting is on by default; the flag goes to the native query.
            boolean sortDate = sp.getBoolean("sortListByDuedate", true);
            JSONArray ar = new JSONArray(NDK.dist(sortDate,
                    center.latitude, center.longitude,
                    blLat, blLon,
                    trLat, trLon));

            items = new TrackItem[ar.length()];

            for (int i = 0; i < ar.length(); ++i)
            {
                JSONObject jso = ar.getJSONObject(i);
                String id = jso.getString("id");

                // count defaults to 0, note to "", and poiType to -1, which the adapter treats as
                // not a POI.
                items[i] = new TrackItem(jso.getInt("rowid"), id,
                        jso.getString("name"),
                        jso.optInt("count"),
                        jso.optInt("bNew") > 0,
                        jso.optInt("bNotiz") > 0);
                items[i].note = jso.optString("name2", "");
                items[i].lat = jso.getDouble("lat");
                items[i].lon = jso.getDouble("lon");
                items[i].distance = jso.getDouble("dist");
                items[i].poiType = jso.optInt("poiType", -1);
                // The bearing is computed here from the map center, not taken from the JSON.
                items[i].bearing = (int) GeoMath.bearingTo(
                        center, items[i].lat, items[i].lon);
            }
        }
        catch (Exception e)
        {
            AndroidUtils.showError(DTrack.this, e);
        }

        ((BaseAdapter) trackList.getAdapter()).notifyDataSetChanged();
    }

    /**
     * A fix is accepted when the marker count in view changed, or when it moved at least 1 m. In
     * free mode it only redraws; in the follow modes it recenters and refreshes tiles, markers and
     * list.
     */
    public void updatePosition(double lat, double lon, float bearing, float speed)
    {
        boolean noApp = AndroidUtils.isBlank(Settings.getAppDb(this));
        boolean metersChanged = false;
        int count;

        if (!noApp)
        {
            GeoMath.LatLng bottomLeft = GeoMath.pixelToLatLon(mapView.center.x - mapView.halfWidth,
                    mapView.center.y + mapView.halfHeight, mapView.zoom, null);
            GeoMath.LatLng topRight = GeoMath.pixelToLatLon(mapView.center.x + mapView.halfWidth,
                    mapView.center.y - mapView.halfHeight, mapView.zoom, null);
            count = 0;
            try
            {
                // Counts the markers in the visible box through the native layer; an error is
                // shown and does not force an update.
                count = NDK.metersCount(bottomLeft.latitude, bottomLeft.longitude, topRight.latitude, topRight.longitude);
                if (count != meterCount)
                    metersChanged = true;
            }
            catch (Exception e)
            {
                AndroidUtils.showError(this, e);
            }
        }
        else
            count = 0;

        // ignore moves below one meter unless the visible meters changed
        if (!metersChanged)
        {
            // The exact comparison skips the distance calculation for repeated fixes.
            if (lastLat == lat && lastLon == lon)
                return;
            if (GeoMath.distanceMeters(lastLat, lastLon, lat, lon) < 1.0)
                return;
        }

        lastLat = lat;
        lastLon = lon;
        // Stored only for accepted fixes, so a count change stays pending until an update goes
        // through.
        meterCount = count;

        mapView.bearing = bearing;
        mapView.speed = speed;
        mapView.lat = lat;
        mapView.lon = lon;

        if (mapMode == 0)
            mapView.invalidate();
        else
        {
            // Follow modes put the fix in the middle; refresh then reloads tiles, markers and list
            // for it.
            mapView.center = GeoMath.latLonToPixel(lat, lon, mapView.zoom, null);
            mapView.refresh();
        }
    }

    /**
     * Replaces the static tracker; onResume asks the location manager for updates for whichever
     * tracker is current.
     */
    public void startLocationListener()
    {
        locationListener = new LocationTracker(this, this);
    }

    public void proceed()
    {
        startLocationListener();
    }

    /**
     * Does nothing until onCreateOptionsMenu has stored the menu.
     */
    public void updateZoomMenu()
    {
        boolean showZoom = PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean("showZoom", true);

        if (menu != null)
        {
            menu.findItem(R.id.mnuZoomIn).setVisible(showZoom);
            menu.findItem(R.id.mnuZoomOut).setVisible(showZoom);
        }
    }

    /**
     * Request 0 comes from settings (and from onCreate), 1 from find, 2 from the note viewer.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case 0:
                // Runs whatever the result, so the zoom menu and zoom bar follow the preferences
                // even after a cancel.
                updateZoomMenu();
                mapView.showZoomBar = PreferenceManager.getDefaultSharedPreferences(
                        this).getBoolean("showZ", false);
                mapView.invalidate();

                if (resultCode == RESULT_OK)
                {
                    // Acted on in onResume, which runs after this callback returns.
                    settingsChanged = true;

                    boolean showLog = PreferenceManager.getDefaultSharedPreferences(this).
                            getBoolean("showLog", false);
                    boolean showList = Settings.showList(this);
                    // The side container is shown when either the log or the list is shown.
                    findViewById(R.id.linear2).setVisibility(
                            showLog || showList ? View.VISIBLE : View.GONE);
                    findViewById(R.id.edScroll).setVisibility(showLog ? View.VISIBLE : View.GONE);
                    findViewById(R.id.list).setVisibility(showList ? View.VISIBLE : View.GONE);
                }
                break;

            case 1:
                if (resultCode == RESULT_OK && data != null)
                {
                    double toLat = data.getDoubleExtra("lat", 0);
                    double toLon = data.getDoubleExtra("lon", 0);
                    // A missing zoom of 0 is clamped to 5; free mode stops the next fix from
                    // moving the map away.
                    mapView.setCenter(toLat, toLon, data.getIntExtra("zoom", 0));
                    mapMode = 0;
                }
                break;

            case 2:
                if (resultCode == RESULT_OK)
                {
                    // The viewer may return a position to center on; markers and list are reloaded
                    // either way, since the note may have changed.
                    if (data != null && data.hasExtra("lat") && data.hasExtra("lon"))
                    {
                        double toLat = data.getDoubleExtra("lat", 0);
                        double toLon = data.getDoubleExtra("lon", 0);
                        mapView.centerOn(toLat, toLon);
                        mapMode = 0;
                    }

                    mapView.reloadMeters();
                    reloadList(true);
                }
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }


    /**
     * Keeps the menu so updateZoomMenu can change it later.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu toMenu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu, toMenu);
        menu = toMenu;
        updateZoomMenu();
        return true;
    }


    /**
     * Only request code 1234 is examined, so any other code counts as granted and the license
     * check runs. Denied permissions are listed by their last name part, for example
     * "ACCESS_FINE_LOCATION", and then the activity finishes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        boolean allPermGranted = true;

        if (requestCode == 1234)
        {
            ArrayList<String> notGranted = new ArrayList<>();

            for (int i = 0; i < grantResults.length; ++i)
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
                    notGranted.add(permissions[i]);

            if (notGranted.size() > 0)
            {
                allPermGranted = false;
                String perm = null;

                StringBuilder message = new StringBuilder()
                        .append(getString(R.string.permissionsDenied))
                        .append('\n');

                for (String s : notGranted)
                {
                    String shortName = s;
                    int pos = shortName.lastIndexOf('.');
                    if (pos > 0)
                        shortName = shortName.substring(pos + 1);
                    // Joins the names with a comma and a newline; perm cannot stay null because
                    // notGranted is not empty here.
                    perm = (perm == null ? "" : perm + ",\n") + shortName;
                }

                Toast.makeText(this, message.append(perm).toString(), Toast.LENGTH_LONG).show();
            }
        }

        if (allPermGranted)
            checkLicense();
        else
            finish();
    }


    /**
     * Builds one digit per level from the highest bit down: 1 if the x bit is set, plus 2 if the y
     * bit is set. Example: x 3, y 5, level 3 gives "213". Level 0 gives an empty string.
     */
    public String quadKey(int x, int y, int levelOfDetail)
    {
        StringBuilder quadKey = new StringBuilder();

        for (int i = levelOfDetail; i > 0; --i)
        {
            char digit = '0';
            int mask = 1 << (i - 1);
            if ((x & mask) != 0)
                digit = '1';
            if ((y & mask) != 0)
                digit += 2;
            quadKey.append(digit);
        }

        return quadKey.toString();
    }

    /**
     * Maps the selected source name to a tile URL. Two cases spread requests over two hosts by
     * (x+y)%2. id is used only by "dTrackWeb", and "dTrack" is absent because native tiles never
     * reach here.
     */
    public String tileUrl(int x, int y, int zoom, int id) throws Exception
    {
        switch (tilesName)
        {
            case "bingSat":
                return "https://t.ssl.ak.dynamic.tiles.virtualearth.net/comp/ch/" + quadKey(x, y, zoom) + "?it=A,G,RL&shading=hill&n=z&og=1225&c4w=1";

            case "gmapsSat":
                return "https://khms" + ((x + y) % 2) + ".google.com/kh/v=879?x=" + x + "&y=" + y + "&z=" + zoom;

            case "osm":
                return "https://tile.openstreetmap.org/" +
                        zoom + "/" + x + "/" + y + ".png";

            case "bing":
                return "https://t.ssl.ak.dynamic.tiles.virtualearth.net/comp/ch/" + quadKey(x, y, zoom) + "?it=G,LC,BX,RL&shading=hill&n=z&og=1225&c4w=1&cstl=vb";

            case "gmaps":
                return "https://mts" + ((x + y) % 2) +
                        ".google.com/vt/" +
                        "hl=en&x=" + x + "&y=" + y + "&z=" + zoom;

            case "dTrackWeb":
                return "https://maps.tileserver.example/map?act=tile" +
                        "&x=" + x + "&y=" + y + "&z=" + zoom +
                        "&c=" + id;
        }

        throw new Exception("wrong tileID");
    }

    /**
     * The recording item shows stop or start to match GPSService.running. Add POI is shown only
     * when the note package is installed and selected.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu newMenu)
    {
        newMenu.findItem(R.id.mnuLog).setTitle(GPSService.running ?
                R.string.Log_stop : R.string.Log_start);
        newMenu.findItem(R.id.mnuLog).setIcon(GPSService.running ?
                R.drawable.stop : R.drawable.play);
        newMenu.findItem(R.id.mnuAddPOI).setVisible(hasDnote && Settings.isDnote(this));

        return true;
    }


    /**
     * Where the finger went down on the log pane; onTouch compares the lift position with it.
     */
    public float downX, downY;

    /**
     * A lift within 5 px of the down point on both axes counts as a tap and opens the external log
     * activity. It returns false so the scroll view still scrolls.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        // a tap on the log opens dgRadio
        if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
            downX = event.getX();
            downY = event.getY();
        }
        if (event.getAction() == MotionEvent.ACTION_UP &&
                Math.abs(downX - event.getX()) < 5 &&
                Math.abs(downY - event.getY()) < 5)
        {
            Intent intent = new Intent(Intent.ACTION_MAIN)
                    .setClassName("com.meltanix.dgradio", "com.meltanix.dgradio.DgRadio");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try
            {
                startActivity(intent);
            }
            catch (Exception e)
            {
                Toast.makeText(DTrack.this, e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }

        return false;
    }

    /**
     * The volume keys zoom on key down, and both down and up are consumed so the system volume
     * does not change; other keys go to the default handling.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP)
        {
            if (event.getAction() == KeyEvent.ACTION_DOWN)
                mapView.zoomBy(1, false);
            return true;
        }
        if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN)
        {
            if (event.getAction() == KeyEvent.ACTION_DOWN)
                mapView.zoomBy(-1, false);
            return true;
        }

        return super.dispatchKeyEvent(event);
    }
}
