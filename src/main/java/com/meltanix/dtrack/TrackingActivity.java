/*
 * Shows the recording's stats in a single TextView. onResume posts a UiRunnable to a main-thread
 * handler, and onPause removes every pending callback, so refreshes stop while the screen is
 * hidden. updateStats reads GPSService's static fields.
 */
package com.meltanix.dtrack;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import app.ui.UiRunnable;

/**
 * The recording's stats: track name, points, distance and time, refreshed each second while shown.
 */
public class TrackingActivity extends Activity
{
    public final Handler handler = new Handler(Looper.getMainLooper());
    public TextView statsView;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setTitle(R.string.tracking);
        statsView = new TextView(this);
        statsView.setTextSize(20);
        setContentView(statsView);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        handler.post(new UiRunnable(this));
    }

    @Override
    public void onPause()
    {
        handler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    public void updateStats()
    {
        // Time counts only while the service runs, otherwise it shows zero. For example, 3725 s
        // shows as 1 h, 2 min, 5 s, and the distance is divided by 1000 to show kilometers.
        long secs = GPSService.running ? (System.currentTimeMillis() - GPSService.startTime) / 1000 : 0;
        statsView.setText(getString(R.string.trackStats, GPSService.trackName, GPSService.points,
                GPSService.distance / 1000, secs / 3600, secs / 60 % 60, secs % 60));
    }
}
