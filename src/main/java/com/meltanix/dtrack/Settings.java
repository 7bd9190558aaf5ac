/*
 * Settings screen over the default shared preferences, with static getters that other code reads.
 * onCreate clears the static change flags and fills the map, app and track lists with the file
 * names found in their folders. It then registers for preference changes. Each change sets the
 * flag that matches its key and makes the result RESULT_OK, so the caller can tell what to reload.
 * The delete entry offers the stored tile and map files for removal through ChoiceDialogListener.
 */
package com.meltanix.dtrack;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import app.ui.ChoiceDialogListener;
import app.ui.DbFileFilter;

import geo.DataPaths;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The settings screen. Each flag tells DTrack what changed in this visit; any change returns
 * RESULT_OK.
 */
public class Settings extends PreferenceActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener
{
    /**
     * Static so the caller can read them after this screen has closed. Because onCreate clears
     * them, they describe only the latest visit.
     */
    public static boolean mapChanged, appChanged, tilesChanged, metersChanged, trackChanged,
            filesChanged;

    public static SharedPreferences prefs(Context context)
    {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static String getAppDb(Context context)
    {
        return prefs(context).getString("app", "");
    }

    public static boolean isDnote(Context context)
    {
        // Compared ignoring case, so "DNOTE.DB" also counts.
        return "dnote.db".equalsIgnoreCase(getAppDb(context));
    }

    public static boolean showList(Context context)
    {
        return prefs(context).getBoolean("showList", true);
    }

    public static boolean useCompass(Context context)
    {
        return prefs(context).getBoolean("useCompass", false);
    }

    public static int getRegionId(Context context)
    {
        // Kept as a string preference and parsed by number, so a missing, blank or non-numeric
        // value gives 0.
        return number(prefs(context).getString("regionId", "0"));
    }

    public static int getSessionId(Context context)
    {
        return number(prefs(context).getString("sessionId", "0"));
    }

    public static int number(String s)
    {
        try
        {
            // Blanks around the digits are trimmed, so " 12 " gives 12. "12a" or an empty string
            // gives 0.
            return Integer.parseInt(s.trim());
        }
        catch (NumberFormatException e)
        {
            return 0;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mapChanged = appChanged = tilesChanged = metersChanged = trackChanged = filesChanged = false;
        addPreferencesFromResource(R.xml.settings);

        // Null when the companion package is not found. The app list then comes only from the
        // second folder, because listFiles skips null folders.
        String dbf = DataPaths.getPackageDataDir(this, "com.meltanix.dupdate2");
        fillList("map", null, DTrack.mapsDir);
        fillList("app", DbFileFilter.dbFilter, dbf != null ? dbf + "dbf/" : null,
                DataPaths.getPackageDataDir(this, "com.meltanix.dnote"));
        fillList("track", null, DTrack.tracksDir);
        findPreference("deleteDb").setOnPreferenceClickListener(this);
        prefs(this).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onDestroy()
    {
        prefs(this).unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    /**
     * Offers the names of the files in the given folders.
     */
    public void fillList(String key, FilenameFilter filter, String... dirs)
    {
        // Entries and values are the same bare file names, so the stored preference is a name, not
        // a path.
        String[] values = names(listFiles(filter, dirs));
        ListPreference lp = (ListPreference) findPreference(key);
        lp.setEntries(values);
        lp.setEntryValues(values);
    }

    public static File[] listFiles(FilenameFilter filter, String... dirs)
    {
        ArrayList<File> files = new ArrayList<>();
        for (String dir : dirs)
        {
            // A null, missing or unreadable folder adds nothing instead of failing. Files keep
            // their folder order, and a name found in two folders appears twice.
            File[] found = dir == null ? null : new File(dir).listFiles(filter);
            if (found != null)
                files.addAll(Arrays.asList(found));
        }
        return files.toArray(new File[0]);
    }

    public static String[] names(File[] files)
    {
        String[] names = new String[files.length];
        for (int i = 0; i < files.length; ++i)
            names[i] = files[i].getName();
        return names;
    }

    @Override
    public boolean onPreferenceClick(Preference preference)
    {
        // the stored tiles and maps
        File[] files = listFiles(DbFileFilter.dbFilterAlt, DTrack.tilesDir, DTrack.mapsDir);
        // The listener gets the same array whose names are shown, so a chosen index matches its
        // file.
        new AlertDialog.Builder(this).setTitle(R.string.prefDeleteDb)
                .setItems(names(files), new ChoiceDialogListener(this, files))
                .setNegativeButton(android.R.string.cancel, null).show();
        return true;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sp, String key)
    {
        mapChanged |= "map".equals(key);
        appChanged |= "app".equals(key);
        // A change of app data also flags the meters, which the app data supplies.
        metersChanged |= "app".equals(key);
        tilesChanged |= "tiles".equals(key);
        trackChanged |= "track".equals(key);
        // Any key, including ones without a flag such as showList, makes the result RESULT_OK.
        setResult(RESULT_OK);
    }

    @Override
    public void finish()
    {
        // No preference change sets filesChanged here, so a file change made during the visit is
        // turned into RESULT_OK just before closing.
        if (filesChanged)
            setResult(RESULT_OK);
        super.finish();
    }
}
