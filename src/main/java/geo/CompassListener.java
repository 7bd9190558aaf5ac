/*
 * Turns rotation sensor readings into a whole-degree compass heading, corrected for the screen
 * rotation. When the heading moves by more than 3 degrees it redraws the host's map, and also the
 * track list when the compass setting is on. The host is cast to DTrack, so only a DTrack can be
 * passed as the CompassHost. The constructor picks the geomagnetic rotation vector sensor and
 * falls back to the plain rotation vector. Registering this listener for the sensor happens
 * outside this class.
 */
package geo;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.Toast;

import com.meltanix.dtrack.DTrack;
import com.meltanix.dtrack.Settings;

public class CompassListener implements SensorEventListener {

    /**
     * Scratch buffers reused for every event, filled by getRotationMatrixFromVector and
     * getOrientation.
     */
    public final float[] rotationMatrix = new float[9];
    public final float[] orientation = new float[3];

    public int rotationOffset = 0;
    public int lastHeading = 0;
    public CompassHost host;
    public Sensor sensor;
    public SensorManager sensorManager;
    public Display display;

    public CompassListener(Context context, CompassHost host){
        this.host = host;
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        display = wm.getDefaultDisplay();

        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        lastHeading = 0;
        rotationOffset = 0;
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR);
        // If neither sensor exists, only a toast is shown and sensor stays null.
        if (sensor == null)
            sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        if (sensor == null)
            Toast.makeText(context, "No Compass Sensor!", Toast.LENGTH_LONG).show();
    }

    public interface CompassHost
    {

    }

    @Override
    public void onSensorChanged(SensorEvent event) {

        switch (event.sensor.getType())
        {
            // This sensor already gives degrees, with the azimuth first, so no conversion is
            // needed.
            case Sensor.TYPE_ORIENTATION:
                updateHeading(event.values[0], event.values[1], event.values[2]);
                break;
            case Sensor.TYPE_ROTATION_VECTOR:
            case Sensor.TYPE_GAME_ROTATION_VECTOR:
            case Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR:
                // Rotation vector to matrix to azimuth, pitch and roll in radians. These are then
                // converted to degrees.
                SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
                SensorManager.getOrientation(rotationMatrix, orientation);
                updateHeading((float) Math.toDegrees(orientation[0]), (float) Math.toDegrees(orientation[1]), (float) Math.toDegrees(orientation[2]));
                break;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public final void updateHeading(float azimuth, float pitch, float roll)
    {
        // The screen rotation in degrees is added to the azimuth.
        switch (display.getRotation())
        {
            case Surface.ROTATION_90:
                rotationOffset = 90;
                break;
            case Surface.ROTATION_180:
                rotationOffset = 180;
                break;
            case Surface.ROTATION_270:
                rotationOffset = 270;
                break;
            default:
                rotationOffset = 0;
        }
        // Example with ROTATION_90 and an azimuth of -170: -80 becomes 280. With ROTATION_270 and
        // 300: 570 becomes 210. One correction suffices for inputs from -180 to 360, and 360
        // itself stays 360.
        int heading = Math.round(azimuth);
        heading += rotationOffset;
        if (heading < 0) heading += 360;
        if (heading > 360) heading -= 360;

        // redraw only when the heading moved by more than 3 degrees
        if ((lastHeading -3) > heading || heading > (lastHeading +3)) {
            lastHeading = heading;
            // A host that is not a DTrack throws ClassCastException here.
            DTrack host = (DTrack) this.host;

            if (Settings.useCompass(host)) {
                host.trackList.invalidateViews();
            }
            host.mapView.invalidate();
        }
    }

}
