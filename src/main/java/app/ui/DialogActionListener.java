/*
 * Handles dialog buttons for the main DTrack activity and for Note, with the type code choosing
 * the action. The actions are to request background location permission, to let the activity
 * proceed, to open a note editor in another app at the map center, or to append a picked item to a
 * note's text field.
 */
package app.ui;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.widget.Toast;

import com.meltanix.dtrack.DTrack;
import com.meltanix.shared.Note;

import geo.GeoMath;
import geo.PermissionUtil;

public final class DialogActionListener implements DialogInterface.OnClickListener
{
    public final int type;
    public final Object target;

    public DialogActionListener(DTrack pActivity, int type)
    {
        target = pActivity;
        this.type = type;
    }

    public DialogActionListener(Note note)
    {
        target = note;
        type = 6;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        switch (type)
        {
            // Types 3 and 5 ask for background location, and types 0 to 2 resume the activity
            // through proceed().
            case 3:
            case 5:
                PermissionUtil.requestMissing((DTrack)target, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
                break;
            case 0:
            case 1:
            case 2:
                ((DTrack)target).proceed();
                break;
            case 4:
                DTrack activity = (DTrack)target;
                dialog.dismiss();
                // Maps the button index to the note type that is sent on: index 0 sends type 3,
                // and any other index sends type 2.
                if (which == 0)
                    which = 3;
                else
                    which = 2;
                try
                {
                    Intent i = new Intent (Intent.ACTION_MAIN);
                    DTrack.MapView map = activity.mapView;
                    // The map center is held in pixels at the map's zoom, so it is converted back
                    // to latitude and longitude for the new note.
                    Point center = map.center;
                    GeoMath.LatLng pos = GeoMath.pixelToLatLon (center.x, center.y, map.zoom, null);
                    // The note screen is started by explicit package and class name. If it cannot
                    // be started, the exception's message is shown in a toast instead.
                    i.setClassName ("com.meltanix.dnote", "com.meltanix.dnote.NoteV")
                            .putExtra ("type", which)
                            .putExtra ("lat", pos.latitude)
                            .putExtra ("lon", pos.longitude);
                    activity.startActivityForResult (i, 2);
                }
                catch (Exception ex)
                {
                    Toast.makeText (activity, ex.getMessage(), Toast.LENGTH_LONG).show();
                }
                break;
            default:
                // append the chosen item to the note's field
                Note note = (Note)target;
                // An empty field takes the item as it is; otherwise items are joined with a comma,
                // e.g. picking "rain" after "wind" gives "wind, rain".
                if (note.notesField.getText().length() == 0)
                    note.notesField.setText (note.items[which]);
                else
                    note.notesField.append (", " + note.items[which]);
                break;
        }
    }
}
