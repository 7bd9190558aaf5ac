/*
 * Finds the data directory of another installed package and builds the path of an "id" file inside
 * it.
 */
package geo;

import android.content.Context;
import android.content.pm.PackageManager;

public class DataPaths {

    public static String getPackageDataDir(Context context, String packageName) {
        try {
            // The foreign context is only used to read the application info. The trailing slash
            // lets callers append a file name directly.
            Context foreignPackageContext = context.createPackageContext(packageName, Context.CONTEXT_IGNORE_SECURITY);
            return foreignPackageContext.getApplicationInfo().dataDir + "/";
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // The package is not installed.
            return null;
        }
    }

    public static String getIdFilePath(Context context)
    {
        // The result stays null when com.meltanix.dginstall is not installed.
        String idPath = getPackageDataDir(context, "com.meltanix.dginstall");
        if (idPath != null)
            idPath += "id";
        return idPath;
    }
}
