package com.meltanix.dtrack;

/**
 * Java side of the native engine (libdTrack, loaded by DTrack): map tiles, the app data's meters,
 * the nearby list and the about text.
 */
public class NDK
{
    public static native void setup(String dbfDir, String dnoteDir, String mapsDir);

    public static native void init(String map, String app, String tiles);

    public static native void tile(int x, int y, int zoom, boolean houseNr, byte[] buffer);

    public static native String meters(double lat1, double lon1, double lat2, double lon2);

    public static native int metersCount(double lat1, double lon1, double lat2, double lon2);

    public static native String dist(boolean sortByDuedate, double lat, double lon,
                                     double lat1, double lon1, double lat2, double lon2);

    public static native String poiType2Text(int poiType);

    public static native String about();

    public static native String resetPosition(int minZoom, int maxZoom, int width, int height);

    public static native void destroy();
}
