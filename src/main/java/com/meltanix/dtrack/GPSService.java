/*
 * Records a GPS track as a foreground location service. onStartCommand shows a low-importance
 * notification that opens TrackingActivity, opens a gzip writer at DTrack.tracksDir plus the
 * static trackName, resets the static counters and asks for GPS fixes every second. Each fix is
 * written as a "time,lat,lon" line and adds to points and distance. TrackingActivity reads these
 * static fields for its stats. onDestroy stops the updates, closes the writer and clears running.
 * trackName must hold a file name before the service is started.
 */
package com.meltanix.dtrack;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.IBinder;

import geo.GeoMath;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.zip.GZIPOutputStream;

/**
 * Records a GPS track in the foreground: one line "time,lat,lon" per fix into the gzip file
 * DTrack.tracksDir + trackName.
 */
public class GPSService extends Service implements LocationListener
{
    /**
     * Appended to DTrack.tracksDir to make the output path, and shown as the notification text.
     */
    public static String trackName;
    /**
     * Set only after the file opened; while it is true, a repeated start command returns at once,
     * so a second recording never replaces the open writer.
     */
    public static boolean running = false;
    public static int points;
    /**
     * Running sum in meters of GeoMath.distanceMeters between each pair of consecutive recorded
     * fixes.
     */
    public static double distance;
    public static long startTime;

    public Writer out;
    public Location last;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (running)
            return START_NOT_STICKY;

        NotificationManager nm = getSystemService(NotificationManager.class);
        nm.createNotificationChannel(new NotificationChannel("track",
                getString(R.string.tracking), NotificationManager.IMPORTANCE_LOW));
        Notification n = new Notification.Builder(this, "track")
                .setSmallIcon(R.drawable.play)
                .setContentTitle(getString(R.string.tracking))
                .setContentText(trackName)
                .setContentIntent(PendingIntent.getActivity(this, 0,
                        new Intent(this, TrackingActivity.class), PendingIntent.FLAG_IMMUTABLE))
                .build();
        // Foreground with the location type comes first, before any file work, so the service is
        // already foreground when it asks for GPS updates.
        startForeground(1, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);

        try
        {
            new File(DTrack.tracksDir).mkdirs();
            out = new OutputStreamWriter(new GZIPOutputStream(
                    new FileOutputStream(DTrack.tracksDir + trackName)));
        }
        catch (IOException e)
        {
            // A failed open stops the service while running is still false, so no updates are
            // requested and the counters keep their old values.
            stopSelf();
            return START_NOT_STICKY;
        }

        points = 0;
        distance = 0;
        last = null;
        startTime = System.currentTimeMillis();
        running = true;
        getSystemService(LocationManager.class).requestLocationUpdates(
                LocationManager.GPS_PROVIDER, 1000L, 0.0F, this);
        return START_NOT_STICKY;
    }

    @Override
    public void onLocationChanged(Location location)
    {
        try
        {
            out.write(location.getTime() + "," + location.getLatitude() + ","
                    + location.getLongitude() + "\n");
        }
        catch (IOException e)
        {
            // A failed write leaves last, points and distance as they were, so the stats count
            // only lines that reached the file.
            return;
        }

        // The first fix has no predecessor and adds nothing; three fixes add two legs.
        if (last != null)
            distance += GeoMath.distanceMeters(last.getLatitude(), last.getLongitude(),
                    location.getLatitude(), location.getLongitude());
        last = location;
        ++points;
    }

    @Override
    public void onDestroy()
    {
        getSystemService(LocationManager.class).removeUpdates(this);
        try
        {
            // out stays null when onStartCommand returned before opening the file; closing the
            // writer also finishes the gzip stream.
            if (out != null)
                out.close();
        }
        catch (IOException ignored)
        {
        }
        running = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
