/*
 * Robolectric tests for DTrack's network features served by MapServer: web tiles are fetched,
 * cached and reused; the position comes from a tile server session; and the dlgFind search screen
 * handles places, drill-down, suggestions and history. Work runs on real background threads.
 * waitFor therefore polls while idling the main looper, and waitOffUi polls without idling so a
 * background step can be seen before its UI post runs. openFind starts DTrack and builds the find
 * screen from the intent that DTrack's menu started. search treats a new toast as the end of a
 * search.
 */
package com.meltanix.dtrack;

import static com.meltanix.dtrack.StartApp.settle;
import static com.meltanix.dtrack.StartApp.startDTrack;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.MapServer;

@RunWith(RobolectricTestRunner.class)
public class WebTest
{
    SharedPreferences prefs;
    DTrack dt;
    /**
     * Find screen built by the latest openFind; the helpers below read its fields.
     */
    dlgFind find;

    @Before
    public void setUp() throws Exception
    {
        StartApp.setUpDevice();
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException
    {
        // Polls up to 200 times, 25 ms apart, about five seconds, running posted UI work each
        // round; the final assert fails the test if the condition never held.
        for (int i = 0; i < 200 && !done.getAsBoolean(); ++i)
        {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void webTilesAreFetchedOnceCachedAndDrawn() throws Exception
    {
        prefs.edit().putString("tiles", "osm").apply();
        ActivityController<DTrack> c = startDTrack(null);
        DTrack dt = c.get();
        // Records how many osm tiles the server has sent so far; getOrDefault yields 0 if it sent
        // none, which the next assert rejects.
        int served = MapServer.tilesServed.getOrDefault("osm", 0);
        assertTrue(served > 0);
        assertEquals(Color.rgb(255, 140, 0),
                ((BitmapDrawable) dt.mapView.tiles.get(0).drawable).getBitmap().getPixel(10, 10));
        DTrack.MapTile tile = dt.mapView.tiles.get(0);
        // Exactly one TILES row must exist for the first tile's x, y and zoom, bound as strings.
        assertEquals(1, DatabaseUtils.longForQuery(dt.tilesDb, "select count(*) from TILES where x=? and y=? and z=?",
                new String[]{"" + tile.tileX, "" + tile.tileY, "" + tile.zoom}));

        c.pause().resume();
        settle(dt);
        for (DTrack.MapTile cached : dt.mapView.tiles)
            assertTrue(cached.drawable instanceof BitmapDrawable);
        // After pause and resume, every tile is a bitmap while the served count stays the same, so
        // the tiles came from the database.
        assertEquals(served, (int) MapServer.tilesServed.get("osm"));
    }

    @Test
    public void withoutOwnTilesOrAppDataThePositionComesFromTheTileServer() throws Exception
    {
        ActivityController<DTrack> c = startDTrack(null);
        dt = c.get();
        // Switches to dTrackWeb tiles with no app data under session 2; the appChanged flag with
        // onActivityResult mimics a return from Settings.
        prefs.edit().putString("tiles", "dTrackWeb").putString("app", "").putString("sessionId", "2").apply();
        Settings.appChanged = true;
        dt.onActivityResult(0, Activity.RESULT_OK, null);
        c.pause().resume();
        // Clears recorded dialogs, so the null check below covers only this wait.
        ShadowAlertDialog.reset();
        waitFor(() -> dt.mapView.zoom == 12);
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
        // The centre must be the pixel of the server's position at zoom 12.
        assertEquals(new android.graphics.Point(geo.GeoMath.latLonToPixel(47.1345, 15.3435, 12, null)),
                dt.mapView.center);

        // an unknown session: the failure is shown
        prefs.edit().putString("sessionId", "9").apply();
        // With session 9 the failure must show as a dialog titled with the exception's class name.
        dt.onActivityResult(0, Activity.RESULT_OK, null);
        c.pause().resume();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().equals("java.io.FileNotFoundException"));
    }

    /** Waits for a search thread's step without running what it posts to the UI thread. */
    static void waitOffUi(BooleanSupplier done) throws InterruptedException
    {
        // Only sleeps, never idling the looper, so anything the search thread posts stays queued
        // until a later waitFor.
        for (int i = 0; i < 200 && !done.getAsBoolean(); ++i)
            Thread.sleep(25);
        assertTrue(done.getAsBoolean());
    }

    dlgFind openFind() throws Exception
    {
        // Every call starts a fresh DTrack and a new find screen, so a second call in one test
        // begins clean.
        dt = startDTrack(null).get();
        shadowOf(dt).clickMenuItem(R.id.mnuFind);
        ShadowActivity.IntentForResult request = shadowOf(dt).getNextStartedActivityForResult();
        find = Robolectric.buildActivity(dlgFind.class, request.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Drops dialogs from startup so tests see only the ones they cause.
        ShadowAlertDialog.reset();
        return find;
    }

    void search(String text) throws Exception
    {
        // Counts toasts before searching, so only a toast from this search ends the wait.
        int toasts = ShadowToast.shownToastCount();
        find.searchField.setText(text);
        find.searchButton.performClick();
        waitFor(() -> ShadowToast.shownToastCount() > toasts);
    }

    String row(int i)
    {
        // Row text is HTML and is reduced to plain text; an index past the end gives "", so
        // polling conditions can run before results arrive.
        return i < find.results.size() ? android.text.Html.fromHtml(find.results.get(i).text).toString() : "";
    }

    @Test
    public void searchFindsPlacesAndPoisAndKeepsTheQuery() throws Exception
    {
        openFind();
        search("Herrengasse");
        assertEquals(4, find.results.size());
        assertEquals("Herrengasse in Graz", row(0));
        assertEquals("Herrengasse 16", row(3));
        // The toast reports timings: some digits for objects, and 0 for poi.
        assertTrue(ShadowToast.getTextOfLatestToast().matches("objects=\\d+ms poi=0ms"));

        find.poiCheck.setChecked(true);
        find.cityStreetCheck.setChecked(false);
        int toasts = ShadowToast.shownToastCount();
        find.searchField.setText("Apotheke am");
        // The keyboard's search action starts a search just like the button.
        find.searchField.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // the search thread leaves the shown rows alone: the UI thread takes the new ones
        waitOffUi(() -> prefs.getString(find.historyKey, "").startsWith("Apotheke am"));
        // Still the old fourth row, since the new results have not reached the UI thread.
        assertEquals("Herrengasse 16", row(3));
        waitFor(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals("Apotheke am Hauptplatz (Apotheke) in 0.12km", row(0));
        // History keeps queries newest first, separated by tabs.
        assertEquals("Apotheke am\tHerrengasse", prefs.getString(find.historyKey, ""));
    }

    @Test
    public void streetsAndCitiesDrillDownAndBackWalksUp() throws Exception
    {
        openFind();
        search("Graz");
        ListView list = find.getListView();
        assertEquals("Graz in Steiermark", row(0));
        // Tapping a row's image drills into it; lastQuery is updated before the rows change.
        list.getAdapter().getView(0, null, list).findViewById(R.id.img).performClick();
        waitOffUi(() -> find.lastQuery.startsWith("city="));
        assertEquals("Graz in Steiermark", row(0));
        waitFor(() -> find.results.size() == 3 && row(0).equals("Hauptplatz in Graz"));
        // The back menu item appears once the list is below the top level.
        assertTrue(find.backItem.isVisible());
        list.getAdapter().getView(1, null, list).findViewById(R.id.img).performClick();
        waitFor(() -> row(0).equals("Herrengasse 3"));

        // A full back key press goes up one level instead of closing the screen.
        find.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        find.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        waitFor(() -> row(0).equals("Hauptplatz in Graz"));
        // The menu back item goes up again to the top, hides itself and leaves the activity open.
        shadowOf(find).clickMenuItem(R.id.mnuBack);
        waitFor(() -> row(0).equals("Graz in Steiermark"));
        assertFalse(find.backItem.isVisible());
        assertFalse(find.isFinishing());
    }

    @Test
    public void aPickedPlaceCentresTheMapAtZoom18() throws Exception
    {
        openFind();
        search("Herrengasse 9");
        // A house number already carries a position, so the click finishes at once with zoom 18.
        find.getListView().performItemClick(null, 0, 0);
        assertTrue(find.isFinishing());
        Intent result = shadowOf(find).getResultIntent();
        assertEquals(18, result.getIntExtra("zoom", 0));

        // Passing the result to DTrack moves the map to zoom 18 at the picked place.
        shadowOf(dt).receiveResult(new Intent(dt, dlgFind.class), Activity.RESULT_OK, result);
        assertEquals(18, dt.mapView.zoom);
        assertEquals(geo.GeoMath.latLonToPixel(47.0693, 15.4408, 18, null), dt.mapView.center);

        // a street comes without a position: it is fetched first
        openFind();
        search("Annenstraße");
        find.getListView().performItemClick(null, 0, 0);
        // The street's position has to be fetched first, so finishing is awaited; latitude is
        // checked to within 1e-4.
        waitFor(() -> find.isFinishing());
        assertEquals(47.0718, shadowOf(find).getResultIntent().getDoubleExtra("lat", 0), 1e-4);
    }

    @Test
    public void fewLettersGiveSuggestionsThatSearchWhenTapped() throws Exception
    {
        openFind();
        search("Ha");
        // Two letters give a list of name suggestions instead of results.
        assertTrue(find.showingChars);
        assertEquals("Hauptplatz", row(0));
        int toasts = ShadowToast.shownToastCount();
        // Tapping a suggestion copies it into the field and runs a full search.
        find.getListView().performItemClick(null, 0, 0);
        waitFor(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals("Hauptplatz", find.searchField.getText().toString());
        assertFalse(find.showingChars);
        assertEquals("Hauptplatz in Graz", row(0));
    }

    @Test
    public void longPressOffersRecentQueriesAndRunsThePick() throws Exception
    {
        openFind();
        search("Hauptplatz");
        search("Annenstraße");
        find.searchField.performLongClick();
        AlertDialog recent = ShadowAlertDialog.getLatestAlertDialog();
        // Recent queries are newest first, so item 1 is the earlier "Hauptplatz".
        assertEquals("Annenstraße", shadowOf(recent).getItems()[0]);
        int toasts = ShadowToast.shownToastCount();
        shadowOf(recent).clickOnItem(1);
        waitFor(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals("Hauptplatz in Graz", row(0));
    }

    @Test
    public void aServerErrorIsShownInADialog() throws Exception
    {
        openFind();
        search("Herrengasse 3");
        // Searching a single space is expected to end in a dialog titled with the exception's
        // class name.
        find.searchField.setText(" ");
        find.searchButton.performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("java.io.IOException", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // the list shows what is left of the results
        assertEquals(0, find.getListView().getCount());
    }
}
