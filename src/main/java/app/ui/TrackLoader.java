/*
 * Reads the gzip-compressed track file named by the "track" preference from tracksDir and turns
 * each comma-separated line into a map point. points is cleared on every call and then refilled,
 * so it holds only the latest track. When the preference is unset, points stays empty.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.graphics.Point;
import android.preference.PreferenceManager;

import com.meltanix.dtrack.DTrack;

import geo.GeoMath;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

public class TrackLoader
{
    public Paint paint;
    public final ArrayList<Point> points = new ArrayList<>();

    public void loadTrack(Context context)
    {
        points.clear();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences (context);
        String trackFileName = prefs.getString ("track", "");
        if (trackFileName.isEmpty())
            return;
        FileInputStream in = null;
        GZIPInputStream gzip = null;
        BufferedReader br = null;
        try
        {
            // The file stream is assigned to in before GZIPInputStream reads the header, so the
            // finally block can still close the file if the header is not valid gzip.
            gzip = new GZIPInputStream (in = new FileInputStream (DTrack.tracksDir + trackFileName));
            br = new BufferedReader (new InputStreamReader (gzip));
            String line;
            while ((line = br.readLine()) != null)
            {
                // Latitude is field 1 and longitude field 2, and field 0 is not read, e.g.
                // "t,52.5,13.4" adds one point. Lines with fewer than three fields are skipped.
                String fields[] = line.split (",");
                if (fields.length < 3)
                    continue;
                // A non-numeric field throws NumberFormatException, which the IOException handler
                // does not catch. The finally block still closes the streams, and the points read
                // before that line remain.
                float lat = Float.parseFloat (fields[1]);
                float lon = Float.parseFloat (fields[2]);
                // points are kept as pixel coordinates at zoom 21
                points.add (GeoMath.latLonToPixel (lat, lon, 21, null));
            }
        }
        catch (IOException e)
        {
        }
        finally
        {
            try
            {
                // Closing br also closes the streams beneath it. If br is null because opening
                // failed, the error is ignored and the close below releases whatever was opened.
                br.close();
            }
            catch (Exception e)
            {

            }
            try
            {
                // a file that is no gzip stream leaves gzip null: the file itself is closed
                (gzip != null ? gzip : in).close();
            }
            catch (Exception e)
            {

            }

        }
    }
}
