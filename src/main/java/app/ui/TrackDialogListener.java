/*
 * Handles the OK button of two text-input dialogs in DTrack. Type 0 moves the map to typed
 * coordinates, and any other type starts GPS tracking under the typed track name.
 */
package app.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.meltanix.dtrack.DTrack;
import com.meltanix.dtrack.GPSService;

public final class TrackDialogListener implements DialogInterface.OnClickListener
{
    public final int type;
    public final DTrack activity;
    public final EditText edit;

    public TrackDialogListener(DTrack activity, EditText edit, int type)
    {
        this.type = type;
        this.activity = activity;
        this.edit = edit;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        switch (type)
        {
            case 0:
                // input is "lat,lon"
                dialog.dismiss();
                // Exactly two comma-separated parts are needed, e.g. "52.5,13.4" centers on
                // latitude 52.5 and longitude 13.4. Any other count, or a number that fails to
                // parse, leaves the map as it was.
                String s[] = edit.getText().toString().split (",");
                if (s.length == 2)
                    try
                    {
                        activity.mapView.centerOn(Double.parseDouble (s[0]), Double.parseDouble (s[1]));
                        // mapMode is reset only after centerOn has returned, so a parse error
                        // changes neither the map position nor mapMode.
                        DTrack.mapMode = 0;
                    } catch (Exception ex) {}
                break;
            default:
                String name = edit.getText().toString();
                // An empty name keeps the dialog open and starts nothing. The static trackName is
                // set before the service is started.
                if (!name.isEmpty())
                {
                    GPSService.trackName = name;
                    activity.startService (new Intent (activity, GPSService.class));
                    dialog.dismiss();
                }
                break;
        }

    }

}
