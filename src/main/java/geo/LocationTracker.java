/*
 * Passes location fixes to the DTrack listener as latitude, longitude, bearing and speed in km/h,
 * preferring GPS. Network fixes are dropped while they arrive less than 20 s after the last GPS
 * fix. Requesting updates from locationManager happens outside this class.
 */
package geo;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.meltanix.dtrack.DTrack;

public class LocationTracker implements LocationListener
{
    public interface LocationTarget
    {

    }
    public LocationTarget listener;
    /**
     * Time of the last GPS fix in milliseconds. It is 0 before the first one, so every network fix
     * passes until then.
     */
    public long lastGpsTime = 0;
    public LocationManager locationManager;

    public LocationTracker(Context context, LocationTarget listener)
    {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.listener = listener;
    }

    @Override
    public void onLocationChanged(Location location) {

        // Fixes from providers other than GPS and network are passed on unfiltered. A missing
        // bearing or speed is sent as 0, and 10 m/s becomes 36 km/h.
        if (location == null) return;

        if (location.getProvider().equals(LocationManager.GPS_PROVIDER))
            lastGpsTime = location.getTime();
        else if (location.getProvider().equals(LocationManager.NETWORK_PROVIDER))
            if ((location.getTime() - lastGpsTime) < 20000) //ignore network fixes within 20 s of a GPS fix
                return;
        ((DTrack) this.listener).updatePosition(location.getLatitude(), location.getLongitude(),
                location.hasBearing() ? location.getBearing() : 0,
                location.hasSpeed() ? location.getSpeed() * 3.6f : 0);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {

    }
}
