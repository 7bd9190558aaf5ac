/*
 * Robolectric tests of the DTrack main screen. Each test starts from StartApp.setUpDevice:
 * location granted, a compass, the companion app with the sample data, a map file and preferences
 * that pick them. startDTrack and settle then wait for the tiles. The tests check the permission
 * answers, engine tiles, meter markers and the scale bar, the nearby list, the about text, and the
 * position kept between starts. Expected names, counts and coordinates come from the sample data.
 */
package com.meltanix.dtrack;

import static com.meltanix.dtrack.StartApp.settle;
import static com.meltanix.dtrack.StartApp.startDTrack;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;

import com.meltanix.shared.dlgAbout;

import geo.GeoMath;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DTrackTest
{
    Application app;
    SharedPreferences prefs;

    @Before
    public void setUp() throws Exception
    {
        // A fresh device for each test; this also sets DTrack.mapMode back to 0.
        StartApp.setUpDevice();
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    /**
     * Row names of the nearby list in display order.
     */
    static String[] names(DTrack dt)
    {
        String[] names = new String[dt.items.length];
        for (int i = 0; i < names.length; ++i)
            names[i] = dt.items[i].name;
        return names;
    }

    @Test
    public void startAsksForFineLocationThenRefusesWithoutLicence() throws Exception
    {
        // Denying fine location makes the start ask for it, while the map view is already attached
        // under R.id.map.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        DTrack dt = startDTrack(null).get();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(dt).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(dt.isFinishing());
        assertEquals(dt.mapView, ((android.view.ViewGroup) dt.findViewById(R.id.map)).getChildAt(0));

        // A granted answer resumes the start; with the sample data it ends in the licence toast
        // and the screen closing.
        dt.onRequestPermissionsResult(1234, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("No licence", ShadowToast.getTextOfLatestToast());
        assertTrue(dt.isFinishing());
    }

    @Test
    public void refusedPermissionsAreNamedAndTheScreenCloses() throws Exception
    {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        DTrack dt = startDTrack(null).get();
        // The toast names the refused permission without its package prefix.
        dt.onRequestPermissionsResult(1234, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Permissions denied:\nACCESS_FINE_LOCATION", ShadowToast.getTextOfLatestToast());
        assertTrue(dt.isFinishing());
    }

    static int tileColor(DTrack dt)
    {
        // Samples pixel (100, 100) of the first tile's bitmap, so the tile must be at least 101 px
        // on each side.
        BitmapDrawable tile = (BitmapDrawable) dt.mapView.tiles.get(0).drawable;
        return tile.getBitmap().getPixel(100, 100);
    }

    @Test
    public void ownTilesComeFromTheEngineForTheChosenMap() throws Exception
    {
        ActivityController<DTrack> c = startDTrack(null);
        DTrack dt = c.get();
        assertTrue(dt.mapView.tiles.size() > 0);
        int withMap = tileColor(dt);

        // Clearing the map name and pausing and resuming makes the engine render without a map,
        // which gives a plain grey tile.
        prefs.edit().putString("map", "").apply();
        c.pause().resume();
        settle(dt);
        assertEquals(Color.rgb(200, 200, 200), tileColor(dt));
        assertNotEquals(withMap, tileColor(dt));
    }

    @Test
    public void metersOfTheAppDataAreMarkedInTheirColours() throws Exception
    {
        DTrack dt = startDTrack(null).get();
        DTrack.MapView map = dt.mapView;
        // at zoom 16 only meter 1 (aart 1: blue) is in view
        assertEquals(1, map.meters.size());
        // World pixel of meter 1 at zoom 16; the marker keeps these same coordinates.
        Point meter1 = GeoMath.latLonToPixel(47.0705, 15.4386, 16, null);
        assertEquals(meter1, new Point(map.meters.get(0).x, map.meters.get(0).y));

        Bitmap bmp = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
        map.draw(new Canvas(bmp));
        // World to view pixels: subtract the center and add half the view size. A meter 30 px
        // right of the center lands 30 px right of the view's middle.
        assertEquals(Color.rgb(51, 181, 229), bmp.getPixel(meter1.x - map.center.x + map.halfWidth,
                meter1.y - map.center.y + map.halfHeight));

        // the scale bar is as long as its label says, also at zoom 15 where the rounding is large
        map.setCenter(47.0707, 15.4395, 15);
        map.draw(new Canvas(bmp));
        // The bar's pixel length along the center row is turned back into two positions, and the
        // distance between them must be within 4 m of the 200 m label.
        GeoMath.LatLng from = GeoMath.pixelToLatLon(map.center.x, map.center.y, 15, null);
        GeoMath.LatLng to = GeoMath.pixelToLatLon(map.center.x + MapPaints.scaleBarPx, map.center.y, 15, null);
        assertEquals("200m", MapPaints.scaleText);
        assertEquals(200, GeoMath.distanceMeters(from.latitude, from.longitude, to.latitude, to.longitude), 4);
    }

    @Test
    public void nearbyListRowsOpenTheirRecordOrCentreTheMap() throws Exception
    {
        DTrack dt = startDTrack(null).get();
        // sorted by due date, the POIs after the meters
        assertEquals("Steiner Anna, Elisabethstraße 50", dt.items[0].name);
        assertEquals("Gruber Josef, Sackstraße 27", dt.items[1].name);
        assertEquals(2, dt.items[1].count);
        assertEquals("Huber Maria, Herrengasse 16", dt.items[3].name);
        // Six rows: meters first (poiType -1), then POIs such as row 4 with poiType 1.
        assertEquals(6, dt.trackList.getAdapter().getCount());
        assertEquals(-1, dt.items[0].poiType);
        assertEquals(1, dt.items[4].poiType);
        assertEquals("Parkplatz", NDK.poiType2Text(dt.items[4].poiType));

        // A click on row 1 starts the app data's record screen with that row's id and mode "DIST".
        dt.trackList.performItemClick(null, 1, 1);
        Intent record = shadowOf(app).getNextStartedActivity();
        assertEquals("com.meltanix.mze.MZE", record.getComponent().getClassName());
        assertEquals("10002", record.getStringExtra("id"));
        assertEquals("DIST", record.getStringExtra("mode"));

        // A long click on row 0 centers the map on that row at zoom 19.
        dt.onItemLongClick(dt.trackList, null, 0, 0);
        assertEquals(19, dt.mapView.zoom);
        assertEquals(GeoMath.latLonToPixel(47.0689, 15.455, 19, null), dt.mapView.center);
    }

    @Test
    public void smallMovesResortTheListLargerMovesReloadIt() throws Exception
    {
        prefs.edit().putBoolean("sortListByDuedate", false).apply();
        DTrack dt = startDTrack(null).get();
        DTrack.TrackItem[] loaded = dt.items;
        assertEquals("Huber Maria, Herrengasse 16", dt.items[0].name);

        // 10 m east: the same rows, distances and order recomputed
        dt.mapView.centerOn(47.0707, 15.4396);
        // The same array instance shows that the rows were only recomputed, not loaded again.
        assertTrue(loaded == dt.items);
        // far to the east: the list is loaded again
        dt.mapView.centerOn(47.0690, 15.4540);
        assertTrue(loaded != dt.items);
        assertEquals("Steiner Anna, Elisabethstraße 50", dt.items[0].name);
    }

    @Test
    public void aboutShowsTheEngineText() throws Exception
    {
        DTrack dt = startDTrack(null).get();
        shadowOf(dt).clickMenuItem(R.id.mnuAbout);
        Intent about = shadowOf(app).getNextStartedActivity();
        assertEquals(dlgAbout.class.getName(), about.getComponent().getClassName());
        assertTrue(about.getStringExtra("about"), about.getStringExtra("about").contains("Map: graz.map"));
        // The about text includes the chosen map and the app data with its counts of meters and
        // POIs.
        assertTrue(about.getStringExtra("about").contains("mze.db (5 meters, 2 POIs)"));
    }

    @Test
    public void positionIsKeptAcrossPauseAndAStartWithExtrasCentresThere() throws Exception
    {
        ActivityController<DTrack> c = startDTrack(null);
        c.get().mapView.setCenter(47.07, 15.44, 18);
        Point center = new Point(c.get().mapView.center);
        // The activity is fully destroyed, so the next start must restore the zoom and center from
        // what was kept.
        c.pause().stop().destroy();
        c = startDTrack(null);
        assertEquals(18, c.get().mapView.zoom);
        // One pixel of tolerance covers rounding when the center is kept and read back.
        assertTrue(Math.abs(center.x - c.get().mapView.center.x) <= 1);

        // on an engine not yet initialised: the kept zoom, and meter 1 marked once it is
        NDK.init("", "", "");
        // lat and lon extras center the map there, keeping the stored zoom 18.
        DTrack dt = startDTrack(new Intent(app, DTrack.class).putExtra("lat", 47.0705)
                .putExtra("lon", 15.4386)).get();
        assertEquals(18, dt.mapView.zoom);
        assertEquals(GeoMath.latLonToPixel(47.0705, 15.4386, 18, null), dt.mapView.center);
        assertEquals(1, dt.mapView.meters.size());

        // The dNote extra switches the app preference to "dnote.db".
        startDTrack(new Intent(app, DTrack.class).putExtra("lat", 47.1345)
                .putExtra("lon", 15.3435).putExtra("dNote", true));
        assertEquals("dnote.db", prefs.getString("app", ""));
    }
}
