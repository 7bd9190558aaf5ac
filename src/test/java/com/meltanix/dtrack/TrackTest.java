/*
 * Robolectric tests for recording a GPS track and drawing a chosen track. Without background
 * location permission, the log menu item only requests it. With the permission granted, a named
 * log starts GPSService, which the test builds by hand from the started intent. Simulated fixes
 * then drive both the stats screen opened from the service notification and the gzip track file.
 * The last test writes a track file, sets the track preference and flag as Settings would, and
 * looks for red pixels where the track is drawn.
 */
package com.meltanix.dtrack;

import static com.meltanix.dtrack.StartApp.settle;
import static com.meltanix.dtrack.StartApp.startDTrack;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.widget.EditText;

import geo.GeoMath;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.time.Duration;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class TrackTest
{
    Application app;
    ActivityController<DTrack> c;
    DTrack dt;

    @Before
    public void setUp() throws Exception
    {
        StartApp.setUpDevice();
        app = RuntimeEnvironment.getApplication();
        c = startDTrack(null);
        dt = c.get();
    }

    /**
     * Clicks the dialog's OK button, then drains the main looper so work posted by the click runs
     * before the next assertion.
     */
    void okButton(AlertDialog dialog)
    {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Advances the main looper a second before each fix, so consecutive fixes are spaced apart;
     * the fix carries the current wall-clock time and elapsed-realtime stamp.
     */
    void fix(double lat, double lon)
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(l);
    }

    @Test
    public void logAsksForBackgroundLocationWhenItIsMissing()
    {
        shadowOf(dt).clickMenuItem(R.id.mnuLog);
        okButton(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                shadowOf(dt).getLastRequestedPermission().requestedPermissions[0]);
        // Answering the dialog without the permission must not start logging.
        assertFalse(GPSService.running);
    }

    @Test
    public void logRecordsANamedTrackShownOnItsStatsScreenUntilStopped() throws Exception
    {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        shadowOf(dt).clickMenuItem(R.id.mnuLog);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        EditText name = (EditText) shadowOf(ask).getView();
        // The proposed name is an underscore, eight digits, an underscore, six digits and
        // ".trk.gz".
        assertTrue(name.getText().toString().matches("_\\d{8}_\\d{6}\\.trk\\.gz"));
        name.setText("");
        // An empty name is rejected: OK leaves the dialog open.
        okButton(ask);
        assertTrue(ask.isShowing());
        name.setText("walk.trk.gz");
        okButton(ask);
        assertFalse(ask.isShowing());

        Intent start = shadowOf(app).getNextStartedService();
        // Robolectric only records started services, so the service is built from the captured
        // intent and given onCreate and onStartCommand with startId 1.
        ServiceController<GPSService> service = Robolectric.buildService(GPSService.class, start).create().startCommand(0, 1);
        assertTrue(GPSService.running);
        Menu menu = new RoboMenu(dt);
        // Both menu callbacks run so that the log item's title reflects the running service.
        dt.onCreateOptionsMenu(menu);
        dt.onPrepareOptionsMenu(menu);
        assertEquals("Log stop", menu.findItem(R.id.mnuLog).getTitle());

        // The two fixes share a longitude and differ by 0.0009 degrees of latitude, about 0.10 km;
        // a third such step brings the total to 0.20 km.
        fix(47.0707, 15.4395);
        fix(47.0716, 15.4395);
        // The stats screen is opened with the intent saved inside the foreground notification's
        // content PendingIntent, as a tap on the notification would.
        Intent stats = shadowOf(shadowOf(service.get()).getLastForegroundNotification().contentIntent).getSavedIntent();
        TrackingActivity screen = Robolectric.buildActivity(TrackingActivity.class, stats).setup().get();
        assertTrue(screen.statsView.getText().toString(), screen.statsView.getText().toString()
                .matches("Track: walk.trk.gz\nPoints: 2\nDistance: 0.10 km\nTime: 0:00:0\\d"));
        fix(47.0725, 15.4395);
        // The looper is advanced before reading, so the screen's posted update has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(screen.statsView.getText().toString().contains("Points: 3\nDistance: 0.20 km"));

        shadowOf(dt).clickMenuItem(R.id.mnuLog);
        // A second click on log stops the service; destroy is called by hand because Robolectric
        // does not run the service lifecycle.
        assertEquals(GPSService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        assertFalse(GPSService.running);
        try (BufferedReader track = new BufferedReader(new InputStreamReader(
                new GZIPInputStream(new FileInputStream(DTrack.tracksDir + "walk.trk.gz")))))
        {
            // Each line ends with the fix's latitude and longitude, in the order they arrived;
            // what comes before the comma is not checked.
            assertTrue(track.readLine().endsWith(",47.0707,15.4395"));
            assertTrue(track.readLine().endsWith(",47.0716,15.4395"));
            assertTrue(track.readLine().endsWith(",47.0725,15.4395"));
        }
    }

    @Test
    public void theChosenTrackIsDrawnOnTheMap() throws Exception
    {
        new java.io.File(DTrack.tracksDir).mkdirs();
        try (Writer out = new OutputStreamWriter(new GZIPOutputStream(new FileOutputStream(DTrack.tracksDir + "t.trk.gz"))))
        {
            // Three points, each with a leading number and then latitude and longitude, the same
            // line shape the logger writes.
            out.write("1,47.0700,15.4390\n2,47.0707,15.4395\n3,47.0714,15.4400\n");
        }
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("track", "t.trk.gz").apply();
        Settings.trackChanged = true;
        // The flag plus onActivityResult with request code 0 mimic Settings returning after the
        // track was chosen.
        dt.onActivityResult(0, Activity.RESULT_OK, null);
        c.pause().resume();
        settle(dt);
        assertEquals(3, dt.mapView.gpsTrack.points.size());

        DTrack.MapView map = dt.mapView;
        Bitmap bmp = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
        map.draw(new Canvas(bmp));
        // This coordinate lies about midway between the second and third points, so it falls on
        // the drawn segment.
        Point p = GeoMath.latLonToPixel(47.0711, 15.43975, map.zoom, null);
        // Converts the world pixel to bitmap coordinates: subtract the map centre, add half the
        // view size. A point at the centre lands on halfWidth, halfHeight.
        assertEquals(Color.RED, bmp.getPixel(p.x - map.center.x + map.halfWidth, p.y - map.center.y + map.halfHeight));
    }
}
