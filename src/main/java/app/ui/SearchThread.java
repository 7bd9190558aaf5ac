/*
 * Clears the dialog's results and records the query among recent searches. It then runs a city and
 * street lookup against a web service and a POI search, each only when its checkbox is ticked, and
 * takes the duration each one returns.
 */
package app.ui;

import com.meltanix.dtrack.dlgFind;

import geo.AndroidUtils;
import geo.RecentSearches;

import java.net.URLEncoder;

/**
 * Runs both searches off the UI thread and posts either the stats or the exception back through
 * searchField.
 */
public class SearchThread extends Thread
{
    public final dlgFind dialog;
    public final String query;

    public SearchThread(dlgFind d, String s)
    {
        dialog = d;
        query = s;
    }

    @Override
    public void run()
    {
        try
        {
            // found is cleared first, so after a failure the list holds only what the searches
            // added before the failing step.
            dialog.found.clear();
            RecentSearches.addRecent (dialog, dialog.historyKey, query);

            // both searches return their duration in seconds
            double objectsTime, poiTime = 0;
            if (dialog.cityStreetCheck.isChecked())
            {
                // The query is URL-encoded as UTF-8 so that spaces and non-ASCII characters
                // survive in the request URL.
                String json = AndroidUtils.fetchText ("https://maps.example/map?act=findStr&str=" + URLEncoder.encode (query, "UTF-8") + "&c=" + dialog.regionId);
                objectsTime = dialog.parseResults (json);
            }
            else
                objectsTime = 0;
            if (dialog.poiCheck.isChecked())
                poiTime = dialog.loadPoi (query);
            AndroidUtils.hideKeyboard (dialog);
            // Widgets may be touched only on the UI thread, so results go back by posting to
            // searchField rather than by updating the list from here.
            dialog.searchField.post(new StatsRunnable(this, objectsTime, poiTime));

        }
        catch (final Exception ex)
        {
            dialog.searchField.post(new ResultRunnable(dialog, ex));
        }
    }
}
