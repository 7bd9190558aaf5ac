/*
 * Keeps recent searches as one tab-separated string in the default shared preferences under the
 * given key, newest first. Any earlier copy of the new entry is removed.
 */
package geo;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class RecentSearches {

    public static void addRecent(Context context, String key, String newSearch) {

        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);

        // Example: a stored value of "b\ta" plus "a" gives "a\tb". An empty stored value splits
        // into one empty string, so adding "x" stores "x\t".
        String[] olds = p.getString(key, "").split("\t");

        StringBuilder b = new StringBuilder(newSearch);
        for (String old : olds)
            if (!old.equals(newSearch))
                b.append("\t").append(old);

        p.edit().putString(key, b.toString()).apply();
    }
}
