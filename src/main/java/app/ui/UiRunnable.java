/*
 * Performs UI-thread actions for three owners, with the constructor used choosing which. It
 * scrolls DTrack's log to its end, refreshes TrackingActivity's stats every second, or shows a
 * finished find thread's results from the top.
 */
package app.ui;

import android.widget.BaseAdapter;

import com.meltanix.dtrack.DTrack;
import com.meltanix.dtrack.TrackingActivity;
import com.meltanix.dtrack.dlgFind;

public final class UiRunnable implements Runnable
{
    public final int type;
    public final Object target;

    public UiRunnable(DTrack pActivity)
    {
        type = 0;
        target = pActivity;
    }

    public UiRunnable(TrackingActivity pActivity)
    {
        type = 1;
        target = pActivity;
    }

    public UiRunnable(dlgFind.FindThread thread)
    {
        type = 2;
        target = thread;
    }

    @Override
    public final void run()
    {
        switch (type)
        {
            case 0:
                DTrack dt = (DTrack)target;
                // Scrolling to logView's bottom edge brings the newest log line into view.
                dt.logScroll.smoothScrollTo (0, dt.logView.getBottom());
                break;
            case 1:
                // refresh once per second
                TrackingActivity ta = (TrackingActivity)target;
                ta.updateStats();
                // Each run posts a fresh runnable 1000 ms later, so the stats keep updating for as
                // long as the handler runs them.
                ta.handler.postDelayed (new UiRunnable (ta), 1000);
                break;
            case 2:
                dlgFind.FindThread ft = (dlgFind.FindThread)target;
                ((BaseAdapter)ft.outer.getListAdapter()).notifyDataSetChanged();
                ft.outer.getListView().setSelection (0);
                break;
        }
    }
}
