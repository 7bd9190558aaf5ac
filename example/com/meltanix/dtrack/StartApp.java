package com.meltanix.dtrack;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import stubs.MapServer;

/**
 * The start: does the host's part (the device as a phone would have it), starts DTrack under
 * Robolectric, prints what the screen shows and writes target/dtrack.png. With
 * -Dscreen=<class> -Drowid=<n> (and -Dquery=<n>) it then starts that screen of the app and shows
 * it instead. Run: mvn test -Dtest=StartApp [-Dscreen=com.meltanix.shared.Note -Drowid=1]
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
    /** the app data in the companion app's dbf folder */
    public static File dataFile;

    /**
     * Fine location granted, a compass, the companion app com.meltanix.dupdate2 with the sample
     * app data, a map file, and the settings that pick them; the map web server stand-in runs.
     */
    public static void setUpDevice() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(app.getSystemService(SensorManager.class))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));

        PackageInfo companion = new PackageInfo();
        companion.packageName = "com.meltanix.dupdate2";
        companion.applicationInfo = new ApplicationInfo();
        companion.applicationInfo.packageName = companion.packageName;
        companion.applicationInfo.dataDir = new File(app.getDataDir(), "dupdate2").getPath();
        shadowOf(app.getPackageManager()).installPackage(companion);
        dataFile = new File(companion.applicationInfo.dataDir, "dbf/mze.db");
        dataFile.getParentFile().mkdirs();
        Files.copy(new File(System.getProperty("sample.db")).toPath(), dataFile.toPath(),
                StandardCopyOption.REPLACE_EXISTING);

        File map = new File(app.getApplicationInfo().dataDir, "maps/graz.map");
        map.getParentFile().mkdirs();
        map.createNewFile();

        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("app", "mze.db").putString("map", "graz.map")
                .putFloat("lat", 47.0707f).putFloat("lon", 15.4395f).putInt("zoom", 16).apply();
        DTrack.mapMode = 0;
        MapServer.start();
    }

    /** Starts the launcher activity, as the launcher or with an intent, and waits for its tiles. */
    public static ActivityController<DTrack> startDTrack(Intent intent) throws Exception
    {
        ActivityController<DTrack> controller = Robolectric.buildActivity(DTrack.class, intent).setup();
        settle(controller.get());
        return controller;
    }

    /** Lets the tile loader and the main looper finish their work. */
    public static void settle(DTrack dt) throws InterruptedException
    {
        if (dt.mapView.tileLoader != null)
            dt.mapView.tileLoader.join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void start() throws Exception
    {
        setUpDevice();
        Activity shown = startDTrack(null).get();
        String screen = System.getProperty("screen");
        if (screen != null && !screen.isEmpty())
        {
            Intent intent = new Intent().setClassName(shown, screen)
                    .putExtra("rowid", Integer.getInteger("rowid", 1))
                    .putExtra("query", Integer.getInteger("query", 1))
                    .putExtra("title", System.getProperty("title", "sample"));
            shown = Robolectric.buildActivity(Class.forName(screen).asSubclass(Activity.class),
                    intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
        }

        System.out.println("== " + shown.getTitle());
        print(shown.getWindow().getDecorView(), "");
        for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts())
            System.out.println("toast: " + ReflectionHelpers.getField(shadowOf(toast), "text"));

        View root = shown.getWindow().getDecorView();
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        File png = new File("target/" + shown.getClass().getSimpleName().toLowerCase() + ".png");
        try (FileOutputStream out = new FileOutputStream(png))
        {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }

    /** Prints the texts of the visible views, one per line. */
    public static void print(View v, String indent)
    {
        if (v.getVisibility() != View.VISIBLE)
            return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            System.out.println(indent + ((TextView) v).getText());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); ++i)
                print(((ViewGroup) v).getChildAt(i), indent + "  ");
    }
}
