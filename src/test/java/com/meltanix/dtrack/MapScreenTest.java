/*
 * Robolectric tests of the map screen's input and live updates. Each test starts DTrack on the
 * prepared device at zoom 16 and then acts on it. Touch events are built by hand, location fixes
 * and sensor events are simulated, and broadcasts are sent through the application. The main
 * looper is idled after each of these so that posted work runs before the checks. The tests cover
 * drag, pinch, menu and key zoom, compass mode, fixes by provider, the compass heading, the log
 * area, the position dialog, adding a note POI and the background location question.
 */
package com.meltanix.dtrack;

import static com.meltanix.dtrack.StartApp.settle;
import static com.meltanix.dtrack.StartApp.startDTrack;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.widget.EditText;

import geo.GeoMath;
import geo.LocationTracker;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MapScreenTest
{
    Application app;
    DTrack dt;
    long time;

    @Before
    public void setUp() throws Exception
    {
        StartApp.setUpDevice();
        app = RuntimeEnvironment.getApplication();
        // Every test begins with a started screen at zoom 16 on the position set in the
        // preferences.
        dt = startDTrack(null).get();
    }

    /** A touch event with one pointer per x, y pair. */
    MotionEvent touch(int action, float... xy)
    {
        // Coordinates come in x, y pairs, so four floats make two pointers; an odd last value is
        // ignored.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; ++i)
        {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Each event is 20 ms after the previous one, so the detectors see a steady time order;
        // the down time is always 0.
        return MotionEvent.obtain(0, time += 20, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void dragAndPinchMoveAndZoomTheMapAndSoDoMenuAndVolumeKeys()
    {
        DTrack.MapView map = dt.mapView;
        int x = map.center.x;
        // A drag from x 200 to 150 totals a scroll of 50 px, so the expected center shift of 50
        // assumes a tileScale of 1.
        map.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 200, 180));
        map.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 180, 180));
        map.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 150, 180));
        assertTrue(map.gestures.pendingRefresh);
        map.onTouchEvent(touch(MotionEvent.ACTION_UP, 150, 180));
        assertEquals(x + 50, map.center.x);
        // Lifting the finger applies the pending refresh and clears the flag.
        assertFalse(map.gestures.pendingRefresh);

        map.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 150, 150));
        // The second finger goes down as pointer index 1, which starts the pinch.
        map.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 80, 80, 240, 240));
        // the pinch starts 200 from the middle and ends 4 times as far apart: 2 zoom steps
        for (int d : new int[]{200, 400, 800})
            map.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 160 - d, 160 - d, 160 + d, 160 + d));
        // The span grows from 400 to 1600 diagonally, a factor of 4.
        assertEquals(4, map.scale, 0.01);
        map.onTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 0, 320, 320));
        // Ending the pinch gives log2 of 4, that is 2 steps, so zoom goes from 16 to 18, and the
        // scale is back to 1.
        assertEquals(18, map.zoom);
        assertEquals(1.0f, map.scale, 0);

        shadowOf(dt).clickMenuItem(R.id.mnuZoomIn);
        assertEquals(19, map.zoom);
        // Volume down zooms out one step, and the menu zooms out another, so 19 becomes 17.
        dt.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        shadowOf(dt).clickMenuItem(R.id.mnuZoomOut);
        assertEquals(17, map.zoom);
        map.zoomBy(10, false);
        // Ten steps from 17 stop at 21, the largest zoom here.
        assertEquals(21, map.zoom);
    }

    @Test
    public void compassRoseTapCyclesTheMapMode()
    {
        DTrack.MapView map = dt.mapView;
        // A tap in the middle of the compass rose cycles mapMode through 1, 2 and back to 0.
        float x = map.compass.left + map.compass.size / 2f, y = map.compass.top + map.compass.size / 2f;
        for (int mode : new int[]{1, 2, 0})
        {
            map.onTouchEvent(touch(MotionEvent.ACTION_DOWN, x, y));
            map.onTouchEvent(touch(MotionEvent.ACTION_UP, x, y));
            assertEquals(mode, DTrack.mapMode);
        }
    }

    void fix(String provider, double lat, double lon, long time, float bearing)
    {
        Location l = new Location(provider);
        l.setBearing(bearing);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setTime(time);
        // The clock runs 2 s forward before each fix, so every fix carries a newer elapsed time
        // than the previous one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(l);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void locationFixesMoveThePositionAndAFollowingMap() throws Exception
    {
        DTrack.mapMode = 1;
        fix(LocationManager.GPS_PROVIDER, 47.0712, 15.4401, 100000, 0);
        assertEquals(47.0712, dt.mapView.lat, 1e-9);
        // In mode 1 the map follows: the center becomes the fix's world pixel at zoom 16.
        assertEquals(GeoMath.latLonToPixel(47.0712, 15.4401, 16, null), dt.mapView.center);

        // a network fix within 20 s of the gps fix is dropped, a later one is taken
        fix(LocationManager.NETWORK_PROVIDER, 47.0800, 15.4500, 110000, 0);
        assertEquals(47.0712, dt.mapView.lat, 1e-9);
        // 21 s after the GPS fix, the network fix is accepted.
        fix(LocationManager.NETWORK_PROVIDER, 47.0800, 15.4500, 121000, 0);
        assertEquals(47.0800, dt.mapView.lat, 1e-9);

        // free mode: the arrow moves, the map stays
        DTrack.mapMode = 0;
        fix(LocationManager.GPS_PROVIDER, 47.0650, 15.4300, 130000, 0);
        assertEquals(47.0650, dt.mapView.lat, 1e-9);
        assertEquals(GeoMath.latLonToPixel(47.0800, 15.4500, 16, null), dt.mapView.center);

        // a start on a device without a network provider shows the last gps fix
        LocationManager lm = app.getSystemService(LocationManager.class);
        Location last = new Location(LocationManager.GPS_PROVIDER);
        last.setLatitude(47.0588);
        last.setLongitude(15.4466);
        // Without a network provider, the start falls back to the last known GPS location.
        shadowOf(lm).removeProvider(LocationManager.NETWORK_PROVIDER);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, last);
        assertEquals(47.0588, startDTrack(null).get().mapView.lat, 1e-9);
    }

    @Test
    public void aChangeOfVisibleMetersForcesAnUpdateOfTheSamePosition()
    {
        fix(LocationManager.GPS_PROVIDER, 47.0720, 15.4410, 100000, 0);
        fix(LocationManager.GPS_PROVIDER, 47.0720, 15.4410, 101000, 90);
        // A second fix at the same place does not update the screen, so the new bearing of 90 is
        // not taken.
        assertEquals(0, dt.mapView.bearing, 0);

        // panned to where two more meters are in view: the same fix is taken again
        dt.mapView.centerOn(47.0742, 15.4371);
        fix(LocationManager.GPS_PROVIDER, 47.0720, 15.4410, 102000, 90);
        // After the pan, a different set of meters is in view, so the identical fix is applied and
        // its bearing becomes 90.
        assertEquals(90, dt.mapView.bearing, 0);
    }

    @Test
    public void compassTurnsTheHeadingAndTheListArrowsWhenSet()
    {
        SensorManager sm = app.getSystemService(SensorManager.class);
        Sensor rotation = sm.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        // turned to the east: a rotation of -90 degrees about the z axis
        float s = (float) Math.sin(Math.toRadians(-45)), c = (float) Math.cos(Math.toRadians(-45));
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(rotation).setValues(new float[]{0, 0, s, c}).build());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(90, DTrack.sensorListener.lastHeading);
        // Without useCompass, the heading is stored but the list arrows stay at 0.
        assertEquals(0, dt.items[0].cachedHeading);

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("useCompass", true).apply();
        DTrack.sensorListener.updateHeading(92, 0, 0);
        // A 2 degree turn from 90 does not change lastHeading; the 90 degree turn to 180 does, and
        // it reaches the list.
        assertEquals(90, DTrack.sensorListener.lastHeading);
        DTrack.sensorListener.updateHeading(180, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(180, dt.items[0].cachedHeading);
    }

    @Test
    public void logBroadcastsAreAppendedAndATapOpensDgRadio()
    {
        for (int i = 0; i < 103; ++i)
        {
            app.sendBroadcast(new Intent("com.meltanix.dgradio.update").putExtra("log", "line" + i)
                    .putExtra("color", i == 1 ? "#ff0000" : null));
            shadowOf(Looper.getMainLooper()).idle();
            if (i == 1)
                assertEquals("line0\nline1", dt.logView.getText().toString());
        }
        // started over after 100 lines
        assertEquals("line102", dt.logView.getText().toString());

        // A press and a release 1 px apart count as a tap on the log area, which opens the radio
        // app.
        dt.logScroll.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 10));
        dt.logScroll.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 11, 11));
        assertEquals("com.meltanix.dgradio.DgRadio",
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // dgRadio not installed: a toast says so
        shadowOf(app).checkActivities(true);
        int toasts = ShadowToast.shownToastCount();
        dt.logScroll.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 10));
        dt.logScroll.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 10, 10));
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
    }

    void position(String input)
    {
        // Opens the position dialog, types the text and presses OK.
        shadowOf(dt).clickMenuItem(R.id.mnuPosition);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(input);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void positionDialogMovesTheMapToLatLon()
    {
        DTrack.mapMode = 1;
        position("47.1345, 15.3435");
        assertEquals(GeoMath.latLonToPixel(47.1345, 15.3435, 16, null), dt.mapView.center);
        // A typed position ends following and centers the map at the current zoom.
        assertEquals(0, DTrack.mapMode);

        // A single number, three numbers and words are all rejected, and the center stays where it
        // was.
        for (String wrong : new String[]{"47.07", "47.07, 15.44, 3", "north, east"})
        {
            position(wrong);
            assertEquals(GeoMath.latLonToPixel(47.1345, 15.3435, 16, null), dt.mapView.center);
        }
    }

    @Test
    public void addPoiOpensADNoteNoteAtTheMapCentre() throws Exception
    {
        Menu menu = new RoboMenu(dt);
        dt.onCreateOptionsMenu(menu);
        dt.onPrepareOptionsMenu(menu);
        // Add POI is hidden until the notes package is installed and "dnote.db" is the chosen app
        // data.
        assertFalse(menu.findItem(R.id.mnuAddPOI).isVisible());

        PackageInfo dnote = new PackageInfo();
        dnote.packageName = "com.meltanix.dnote";
        dnote.firstInstallTime = 1;
        shadowOf(app.getPackageManager()).installPackage(dnote);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("app", "dnote.db").apply();
        DTrack dn = startDTrack(null).get();
        dn.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.mnuAddPOI).isVisible());

        shadowOf(dn).clickMenuItem(R.id.mnuAddPOI);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowActivity.IntentForResult note = shadowOf(dn).getNextStartedActivityForResult();
        // The note opens for a result with request code 2 and type 3, at the map center's
        // latitude.
        assertEquals(2, note.requestCode);
        assertEquals("com.meltanix.dnote.NoteV", note.intent.getComponent().getClassName());
        assertEquals(3, note.intent.getIntExtra("type", 0));
        assertEquals(47.0707, note.intent.getFloatExtra("lat", 0), 1e-4);

        // A result carrying lat and lon centers the map there.
        shadowOf(dn).receiveResult(note.intent, Activity.RESULT_OK,
                new Intent().putExtra("lat", 47.1345).putExtra("lon", 15.3435));
        assertEquals(GeoMath.latLonToPixel(47.1345, 15.3435, 16, null), dn.mapView.center);
    }

    @Test
    public void firstStartAsksOnceAboutBackgroundLocation() throws Exception
    {
        // The first start asks about background location; declining replaces the location
        // listener.
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(ask.isShowing());
        LocationTracker listener = DTrack.locationListener;
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(listener, DTrack.locationListener);

        ShadowAlertDialog.reset();
        DTrack again = startDTrack(null).get();
        // The answer is kept under "bg.Loc", so the next start asks nothing. After the key is
        // removed, the question comes again, and accepting it requests background location.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        PreferenceManager.getDefaultSharedPreferences(app).edit().remove("bg.Loc").apply();
        again = startDTrack(null).get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                shadowOf(again).getLastRequestedPermission().requestedPermissions[0]);
    }
}
