/*
 * Robolectric tests for the Settings screen as DTrack opens it from its menu. Each test prepares
 * the device, starts DTrack and opens Settings through open(). Tests then change preferences or
 * delete a stored file, and check the static change flags on Settings and the result code it
 * finishes with. The last test hands that result back to DTrack, resumes it and checks how the
 * map, the log and the track list look afterwards.
 */
package com.meltanix.dtrack;

import static com.meltanix.dtrack.StartApp.settle;
import static com.meltanix.dtrack.StartApp.startDTrack;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.view.View;

import java.io.File;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest
{
    /**
     * DTrack controller created in setUp; open() pauses it, so a test that opens Settings a second
     * time has to resume it first.
     */
    ActivityController<DTrack> c;
    /**
     * Result request captured by the latest open(); its intent builds Settings, and later goes
     * back to DTrack with the result.
     */
    ShadowActivity.IntentForResult request;
    Settings settings;

    @Before
    public void setUp() throws Exception
    {
        // The device is prepared before DTrack is started, so DTrack starts against it.
        StartApp.setUpDevice();
        c = startDTrack(null);
    }

    /** Opens Settings from DTrack's menu, DTrack paused behind it. */
    void open() throws Exception
    {
        shadowOf(c.get()).clickMenuItem(R.id.mnuSettings);
        request = shadowOf(c.get()).getNextStartedActivityForResult();
        // Settings is started with request code 0, the code the other tests pass when they call
        // onActivityResult by hand.
        assertEquals(0, request.requestCode);
        // DTrack is paused as it would be with Settings in front of it; Settings is then built
        // from the captured intent and taken through setup().
        c.pause();
        settings = Robolectric.buildActivity(Settings.class, request.intent).setup().get();
    }

    ListPreference list(String key)
    {
        // The cast expects the key to name a ListPreference; an unknown key makes findPreference
        // return null, and the cast lets the null through.
        return (ListPreference) settings.findPreference(key);
    }

    @Test
    public void listsShowTheFilesThereAndEachChangeSetsItsFlag() throws Exception
    {
        // tracksDir is used as a prefix with the file name appended, so an empty file with a
        // track-style name becomes the track list's only entry.
        new File(DTrack.tracksDir).mkdirs();
        new File(DTrack.tracksDir + "_20261216.trk.gz").createNewFile();
        open();
        // Entry values are bare file names; the map and app lists each expect exactly one file,
        // which this test does not create itself.
        assertArrayEquals(new String[]{"graz.map"}, list("map").getEntryValues());
        assertArrayEquals(new String[]{"mze.db"}, list("app").getEntryValues());
        assertArrayEquals(new String[]{"_20261216.trk.gz"}, list("track").getEntryValues());
        assertEquals(7, list("tiles").getEntryValues().length);
        settings.finish();
        // Finishing with nothing changed must give RESULT_CANCELED, in contrast to the RESULT_OK
        // at the end.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(settings).getResultCode());

        c.resume();
        open();
        list("tiles").setValue("osm");
        list("track").setValue("_20261216.trk.gz");
        // Setting tiles and track raises only their own flags; map, app and meters stay false
        // until they are set.
        assertTrue(Settings.tilesChanged && Settings.trackChanged);
        assertFalse(Settings.mapChanged || Settings.appChanged || Settings.metersChanged);
        // Setting the map list, even to an empty value, raises mapChanged.
        list("map").setValue("");
        assertTrue(Settings.mapChanged);
        settings.finish();
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
    }

    @Test
    public void aStoredFileIsDeletedFromTheList() throws Exception
    {
        // One tiles database is created so that the delete dialog lists exactly one file.
        File tiles = new File(DTrack.tilesDir + "osm.db");
        tiles.getParentFile().mkdirs();
        tiles.createNewFile();
        open();
        // Clicks the screen's last preference by list position; with N preferences that is index
        // N-1, which is expected to open the delete dialog.
        settings.getListView().performItemClick(null, settings.getPreferenceScreen().getPreferenceCount() - 1, 0);
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("osm.db", dialog.getItems()[0]);
        dialog.clickOnItem(0);
        assertFalse(tiles.exists());
        assertEquals("osm.db deleted.", ShadowToast.getTextOfLatestToast());
        // The deletion alone raises filesChanged, and that is enough for finish to report
        // RESULT_OK.
        assertTrue(Settings.filesChanged);
        settings.finish();
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
    }

    @Test
    public void dTrackAppliesTheChangesOnReturn() throws Exception
    {
        open();
        DTrack dt = c.get();
        list("map").setValue("");
        ((CheckBoxPreference) settings.findPreference("showLog")).setChecked(true);
        ((CheckBoxPreference) settings.findPreference("showList")).setChecked(false);
        settings.finish();
        // Settings' result code is handed to DTrack with the original intent, then DTrack is
        // resumed and settled so it applies the changes before the checks.
        shadowOf(dt).receiveResult(request.intent, shadowOf(settings).getResultCode(), null);
        c.resume();
        settle(dt);

        // the position fits the app data, the tiles show no map; the log replaces the list
        JSONObject fit = new JSONObject(NDK.resetPosition(5, 21, dt.mapView.getWidth(), dt.mapView.getHeight()));
        // The expected zoom is one below the zoom that resetPosition reports for the map view's
        // current size.
        assertEquals(fit.getInt("zoom") - 1, dt.mapView.zoom);
        assertEquals(DTrackTest.tileColor(dt), android.graphics.Color.rgb(200, 200, 200));
        assertEquals(View.VISIBLE, dt.logScroll.getVisibility());
        assertEquals(View.GONE, dt.trackList.getVisibility());
    }
}
