/*
 * Runs on the UI thread after a successful search. It refreshes the result list, scrolls to its
 * top, and shows both search durations in a toast.
 */
package app.ui;

import android.widget.BaseAdapter;
import android.widget.Toast;

public final class StatsRunnable implements Runnable
{
    public final SearchThread owner;
    public final double objectsTime, poiTime;

    public StatsRunnable(SearchThread s, double objectsTime, double poiTime)
    {
        owner = s;
        this.objectsTime = objectsTime;
        this.poiTime = poiTime;
    }
    @Override
    public final void run()
    {
        ((BaseAdapter)owner.dialog.getListAdapter()).notifyDataSetChanged();
        owner.dialog.getListView().setSelection (0);

        // Seconds become whole milliseconds by truncation, e.g. 0.2346 s gives 234, so the toast
        // reads "objects=234ms poi=0ms" when the POI search was off.
        Toast.makeText (owner.dialog,
                new StringBuilder("objects=")
                        .append ((int)(objectsTime * 1000))
                        .append ("ms poi=")
                        .append ((int)(poiTime * 1000))
                        .append ("ms").toString(), Toast.LENGTH_LONG).show();
    }
}
