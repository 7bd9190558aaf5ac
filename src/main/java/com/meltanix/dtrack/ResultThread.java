/*
 * Looks up the position of a search result that has no coordinates, off the UI thread because it
 * reads from the network. The query names the dialog's region and the result's street id, or its
 * city id when the street id is not positive. lat and lon are taken from the JSON reply and posted
 * through the search field to the UI thread. There they are returned with zoom 18 as RESULT_OK,
 * and the dialog closes. Any failure is posted as a ResultRunnable instead.
 */
package com.meltanix.dtrack;

import android.app.Activity;
import android.content.Intent;

import app.ui.ResultRunnable;

import geo.AndroidUtils;

import org.json.JSONObject;

/**
 * Fetches the position of a street or city that came without one, then returns it from the
 * search screen like a row with coordinates.
 */
public class ResultThread extends Thread
{
    public final dlgFind dialog;
    public final dlgFind.FindResult result;

    public ResultThread(dlgFind d, dlgFind.FindResult res)
    {
        dialog = d;
        result = res;
    }

    @Override
    public void run()
    {
        try
        {
            String url = "https://maps.example/map?act=getPos&c=" + dialog.regionId +
                    (result.streetId > 0 ? "&street=" + result.streetId : "&city=" + result.cityId);
            final JSONObject pos = new JSONObject(AndroidUtils.fetchText(url));
            dialog.searchField.post(() ->
            {
                dialog.setResult(Activity.RESULT_OK, new Intent()
                        .putExtra("lat", pos.optDouble("lat"))
                        .putExtra("lon", pos.optDouble("lon"))
                        .putExtra("zoom", 18));
                dialog.finish();
            });
        }
        catch (Exception e)
        {
            dialog.searchField.post(new ResultRunnable(dialog, e));
        }
    }
}
