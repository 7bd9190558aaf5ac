/*
 * Converts between latitude/longitude and global pixel coordinates of a Web Mercator map made of
 * 256-pixel tiles at a zoom level. It also computes the great-circle initial bearing and the
 * haversine distance in metres.
 */
package geo;

import android.graphics.Point;

@SuppressWarnings("UnusedReturnValue")
public class GeoMath {

    public static int clamp(int val, int min, int max) {
        return Math.min(Math.max(val, min), max);
    }

    public static class LatLng {
        public float longitude = 0f, latitude = 0f;
    }

    public static Point latLonToPixel(double latitude, double longitude, int zoom, Point result) {
        if (result == null) result = new Point();

        // Mercator y grows without bound towards the poles, so latitude is held to ±85 degrees.
        latitude = Math.min(Math.max(latitude, -85), 85);
        longitude = Math.min(Math.max(longitude, -180), 180);

        // Example: latitude 0 gives y = 0.5. At zoom 1, mapSize is 512, so longitude 0 maps to x =
        // 0.5·512 + 0.5, which is 256.
        double x = (longitude + 180) / 360, y = Math.sin(latitude * Math.PI / 180);
        y = 0.5 - Math.log((1 + y) / (1 - y)) / (4 * Math.PI);

        // mapSize is 256·2^zoom. The shift only fits in an int up to zoom 22.
        int mapSize = 256 << zoom, maxDimension = mapSize - 1;
        result.x = (int) ((x * mapSize) + 0.5);
        result.y = (int) ((y * mapSize) + 0.5);
        result.x = clamp(result.x, 0, maxDimension);
        result.y = clamp(result.y, 0, maxDimension);
        return result;
    }

    public static LatLng pixelToLatLon(int x, int y, int zoom, LatLng result) {

        // the passed object is not reused, a new one is always returned
        result = new LatLng();
        int mapSize = 256 << zoom, maxDimension = mapSize - 1;
        x = clamp(x, 0, maxDimension);
        y = clamp(y, 0, maxDimension);
        // Inverse of latLonToPixel. At zoom 1, x = 256 gives 256/512·360 − 180 = 0 degrees.
        double longitude = x / (double)mapSize * 360 - 180;
        double latitude = 0.5 - y / (double)mapSize;
        latitude = 90 - 360 * Math.atan(Math.exp(-latitude * 2 * Math.PI)) / Math.PI;
        result.latitude = (float)latitude;
        result.longitude = (float)longitude;
        return result;
    }

    public static double bearingTo(LatLng from, double latitude, double longitude){
        double lat1 = from.latitude * 0.017453292519943295;
        double long1 = from.longitude * 0.017453292519943295;
        double lat2 = latitude * 0.017453292519943295;
        double long2 = longitude * 0.017453292519943295;
        double dLon = (long2-long1);
        double y = Math.sin(dLon) * Math.cos(lat2);
        double x = Math.cos(lat1)*Math.sin(lat2) - Math.sin(lat1)*Math.cos(lat2)*Math.cos(dLon);
        // atan2 gives −180..180 degrees after conversion, and the loops bring this into 0..360.
        // For example, −90 becomes 270.
        double brng = Math.atan2(y, x);
        brng = rad2deg(brng);
        while (brng < 0) brng = brng + 360;
        while (brng > 360) brng = brng - 360;
        return brng;
    }

    public static double distanceMeters(double lat1, double lon1, double lat2, double lon2) {
        // In kilometres, so the final ×1000 gives metres.
        final double R = 6371; // Radius of the earth

        double latDistance = deg2rad(lat2) - deg2rad(lat1);
        double lonDistance = deg2rad(lon2 - lon1);
        double a = Math.pow(Math.sin(latDistance / 2), 2) + Math.cos(deg2rad(lat1)) * Math.cos(deg2rad(lat2))
                * Math.pow(Math.sin(lonDistance / 2), 2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        return R * c * 1000; // convert to meters
    }

    public static double distanceTo(LatLng from, double toLat, double toLon) {
        return distanceMeters(from.latitude, from.longitude, toLat, toLon);
    }

    private static double rad2deg(double rad) {
        return rad / 0.017453292519943295;
    }

    private static double deg2rad(double deg) {
        return deg * (Math.PI/180);
    }

}
