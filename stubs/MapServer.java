/*
 * Each request goes through handle, which strips the port from the Host header and lets route pick
 * a handler by host, path and act. The handler's result becomes a JSON body with the time taken or
 * a PNG body, and an exception becomes a status code. The JSON that start reads is shared by every
 * handler, so start must run before any request. Tile PNGs are cached per source in pngs and
 * reused.
 */
package stubs;

/*
 * Stand-in for the map web servers and tile servers that the app calls, which cannot be
 * had here. One HTTPS server on 127.0.0.1:443 answers for all their host names (stubs/hosts,
 * used with -Djdk.net.hosts.file, points them at 127.0.0.1) and serves:
 *  - maps.example/map: address search (act=findStr), POI search (act=findPOI) and positions
 *    (act=getPos), worked out from the regions, cities, streets, houses and POIs in mapdata.json;
 *  - maps.tileserver.example/map: a session's start position (act=getMapPos) and 512x512 tiles
 *    (act=tile), sessions from mapdata.json;
 *  - tile.openstreetmap.org, t.ssl.ak.dynamic.tiles.virtualearth.net, mts0/mts1.google.com and
 *    khms0/khms1.google.com: 256x256 tiles.
 * A tile is a PNG of one solid colour per source (colours in mapdata.json); tilesServed counts them.
 * JSON replies carry "t", the seconds taken to answer. Bad or missing parameters get 400,
 * unknown ids, sessions, acts and paths get 404, each with a short text body.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.Function;
import java.util.zip.*;
import javax.net.ssl.*;
import org.json.*;

import static java.nio.charset.StandardCharsets.UTF_8;

public class MapServer {
    /** Tiles served so far, per source: tileserver, osm, bing, bingSat, gmaps, gmapsSat. */
    public static final Map<String, Integer> tilesServed = new ConcurrentHashMap<>();

    private static final Map<String, byte[]> pngs = new ConcurrentHashMap<>();
    private static JSONObject data;

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("MapServer listening on https://127.0.0.1:443");
        Thread.currentThread().join();
    }

    /**
     * Starts the server once per JVM; later calls do nothing. The mark is a system property, as
     * each Robolectric sandbox loads its own copy of this class (tilesServed counts in the first).
     */
    public static synchronized void start() {
        if (System.getProperty("mapserver.running") != null) return;
        try {
            String file = System.getProperty("mapserver.data", "stubs/mapdata.json");
            data = new JSONObject(new String(Files.readAllBytes(Paths.get(file)), UTF_8));
            char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
            KeyStore keys = KeyStore.getInstance(System.getProperty("javax.net.ssl.trustStoreType", "PKCS12"));
            try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
                keys.load(in, password);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, password);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            s.setHttpsConfigurator(new HttpsConfigurator(ssl));
            s.setExecutor(Executors.newFixedThreadPool(4, r -> {
                Thread t = new Thread(r, "MapServer");
                t.setDaemon(true);
                return t;
            }));
            s.createContext("/", MapServer::handle);
            // The server's dispatcher thread takes its daemon flag from the thread that starts it.
            Thread starter = new Thread(s::start);
            starter.setDaemon(true);
            starter.start();
            starter.join();
            System.setProperty("mapserver.running", "https://127.0.0.1:443");
        } catch (Exception e) {
            throw new IllegalStateException("MapServer cannot start: " + e, e);
        }
    }

    private static void handle(HttpExchange ex) throws IOException {
        long began = System.nanoTime();
        int code = 200;
        String type = "application/json; charset=utf-8";
        byte[] body;
        try {
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host"));
            host = host.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
            Object reply = route(host, ex.getRequestURI().getRawPath(), params(ex.getRequestURI().getRawQuery()));
            if (reply instanceof JSONObject) {
                body = ((JSONObject) reply).put("t", (System.nanoTime() - began) / 1e9).toString()
                        .getBytes(UTF_8);
            } else {
                type = "image/png";
                body = (byte[]) reply;
            }
        } catch (Exception e) {
            // bad or missing parameter: 400; unknown id, session, act or path: 404
            code = e instanceof IllegalArgumentException ? 400 : e instanceof NoSuchElementException ? 404 : 500;
            type = "text/plain; charset=utf-8";
            body = String.valueOf(e.getMessage()).getBytes(UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** Returns a JSONObject (without "t") or the bytes of a PNG. */
    private static Object route(String host, String path, Map<String, String> q) throws Exception {
        switch (host) {
            case "maps.example":
                if (!path.equals("/map")) break;
                String act = q.getOrDefault("act", "");
                if (act.equals("findStr")) return findStr(q);
                if (act.equals("findPOI")) return findPoi(q);
                if (act.equals("getPos")) return getPos(q);
                throw new NoSuchElementException("unknown act: " + act);
            case "maps.tileserver.example":
                if (!path.equals("/map")) break;
                JSONObject session = data.getJSONObject("sessions").optJSONObject(need(q, "c"));
                if (session == null) throw new NoSuchElementException("unknown session: " + q.get("c"));
                if ("getMapPos".equals(q.get("act"))) return new JSONObject().put("lat", session.getDouble("lat"))
                        .put("lon", session.getDouble("lon")).put("zoom", session.getInt("zoom"));
                if ("tile".equals(q.get("act"))) return tile("tileserver", 512, q);
                throw new NoSuchElementException("unknown act: " + q.get("act"));
            // Real OpenStreetMap tiles show the map at the z/x/y asked for; here the three values
            // are only checked to be integers, and every tile of this source is the same picture.
            case "tile.openstreetmap.org":
                String[] zxy = path.split("/");
                if (zxy.length == 4 && zxy[3].endsWith(".png")) {
                    return tile("osm", 256, Map.of("z", zxy[1], "x", zxy[2], "y", zxy[3].replace(".png", "")));
                }
                break;
            case "t.ssl.ak.dynamic.tiles.virtualearth.net":
                if (!path.matches("/comp/ch/[0-3]+")) break;
                // The quadkey in the path, which picks the tile on Bing's servers, is ignored
                // here: only the first letter of the it parameter chooses the colour, and no tile
                // position is checked.
                return tile(need(q, "it").startsWith("A") ? "bingSat" : "bing", 256, Map.of());
            case "mts0.google.com":
            case "mts1.google.com":
                if (path.startsWith("/vt/")) return tile("gmaps", 256, params(path.substring(4)));
                break;
            case "khms0.google.com":
            case "khms1.google.com":
                if (path.startsWith("/kh/")) return tile("gmapsSat", 256, q);
                break;
        }
        throw new NoSuchElementException("nothing at " + host + path);
    }

    private static JSONObject findStr(Map<String, String> q) throws Exception {
        JSONObject region = region(q);
        List<JSONObject> cities = new ArrayList<>(), streets = new ArrayList<>(), houses = new ArrayList<>();
        JSONObject reply = new JSONObject();
        if (q.containsKey("street") || q.containsKey("city")) {
            long id = parse(q, q.containsKey("street") ? "street" : "city", Long::valueOf);
            for (JSONObject city : list(region, "cities")) {
                for (JSONObject street : list(city, "streets")) {
                    if (q.containsKey("city") && city.getLong("id") == id) streets.add(street(city, street));
                    if (q.containsKey("street") && street.getLong("id") == id) {
                        for (JSONObject house : list(street, "houses")) houses.add(house(street, house));
                    }
                }
            }
        } else {
            String str = need(q, "str").trim();
            String low = str.toLowerCase(Locale.ROOT);
            if (low.isEmpty()) throw new IllegalArgumentException("missing parameter: str");
            TreeSet<String> names = new TreeSet<>();
            for (JSONObject city : list(region, "cities")) {
                names.add(city.getString("name"));
                for (JSONObject street : list(city, "streets")) names.add(street.getString("name"));
            }
            if (low.length() < 3) {
                JSONArray chars = new JSONArray();
                for (String name : names) {
                    if (chars.length() < 20 && name.toLowerCase(Locale.ROOT).startsWith(low)) chars.put(name);
                }
                return reply.put("chars", chars);
            }
            for (String name : names) {
                if (name.equalsIgnoreCase(str) && !name.equals(str)) reply.put("str", name);
            }
            for (JSONObject city : list(region, "cities")) {
                if (contains(city.getString("name"), low)) {
                    cities.add(new JSONObject().put("cityId", city.getLong("id")).put("cityName", city.getString("name"))
                            .put("relationName", region.getString("name")));
                }
                for (JSONObject street : list(city, "streets")) {
                    if (contains(street.getString("name"), low)) streets.add(street(city, street));
                    for (JSONObject house : list(street, "houses")) {
                        JSONObject h = house(street, house);
                        if (contains(h.getString("houseName"), low)) houses.add(h);
                    }
                }
            }
        }
        JSONArray objects = new JSONArray(cities);
        for (JSONObject o : streets) objects.put(o);
        for (JSONObject o : houses) objects.put(o);
        return reply.put("objects", objects);
    }

    private static JSONObject findPoi(Map<String, String> q) throws Exception {
        String low = need(q, "str").trim().toLowerCase(Locale.ROOT);
        double lat = parse(q, "lat", Double::valueOf), lon = parse(q, "lon", Double::valueOf);
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject poi : list(region(q), "pois")) {
            if (contains(poi.getString("name"), low) || contains(poi.getString("type"), low)) {
                found.add(new JSONObject().put("name", poi.getString("name")).put("type", poi.getString("type"))
                        .put("lat", poi.getDouble("lat")).put("lon", poi.getDouble("lon"))
                        .put("dist", km(lat, lon, poi.getDouble("lat"), poi.getDouble("lon"))));
            }
        }
        found.sort((a, b) -> Double.compare(a.optDouble("dist"), b.optDouble("dist")));
        return new JSONObject().put("poi", new JSONArray(found));
    }

    private static JSONObject getPos(Map<String, String> q) throws Exception {
        String key = q.containsKey("street") ? "street" : "city";
        long id = parse(q, key, Long::valueOf);
        for (JSONObject city : list(region(q), "cities")) {
            if (key.equals("city") && city.getLong("id") == id) {
                return new JSONObject().put("lat", city.getDouble("lat")).put("lon", city.getDouble("lon"));
            }
            for (JSONObject street : list(city, "streets")) {
                List<JSONObject> houses = list(street, "houses");
                if (key.equals("street") && street.getLong("id") == id && !houses.isEmpty()) {
                    double lat = 0, lon = 0;
                    for (JSONObject house : houses) {
                        lat += house.getDouble("lat") / houses.size();
                        lon += house.getDouble("lon") / houses.size();
                    }
                    return new JSONObject().put("lat", lat).put("lon", lon);
                }
            }
        }
        throw new NoSuchElementException("unknown " + key + ": " + id);
    }

    private static JSONObject street(JSONObject city, JSONObject street) throws Exception {
        return new JSONObject().put("streetId", street.getLong("id")).put("streetName", street.getString("name"))
                .put("cityName", city.getString("name"));
    }

    private static JSONObject house(JSONObject street, JSONObject house) throws Exception {
        return new JSONObject().put("houseName", street.getString("name") + " " + house.getString("no"))
                .put("lat", house.getDouble("lat")).put("lon", house.getDouble("lon"));
    }

    /** The region named by parameter c; an unknown region is an empty one. */
    private static JSONObject region(Map<String, String> q) throws Exception {
        long id = parse(q, "c", Long::valueOf);
        for (JSONObject region : list(data, "regions")) {
            if (region.getLong("id") == id) return region;
        }
        return new JSONObject().put("name", "");
    }

    private static List<JSONObject> list(JSONObject o, String key) {
        List<JSONObject> items = new ArrayList<>();
        JSONArray a = o.optJSONArray(key);
        for (int i = 0; a != null && i < a.length(); i++) items.add(a.optJSONObject(i));
        return items;
    }

    private static boolean contains(String text, String lowerCaseQuery) {
        return text.toLowerCase(Locale.ROOT).contains(lowerCaseQuery);
    }

    /** Great-circle distance in km. */
    private static double km(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371 * Math.asin(Math.sqrt(a));
    }

    /** Counts the tile and returns its PNG: size x size pixels in the source's colour. */
    private static byte[] tile(String source, int size, Map<String, String> xyz) throws Exception {
        for (String key : xyz.isEmpty() ? new String[0] : new String[] {"x", "y", "z"}) parse(xyz, key, Integer::valueOf);
        int rgb = Integer.parseInt(data.getJSONObject("tileColors").getString(source).substring(1), 16);
        byte[] png = pngs.get(source);
        if (png == null) pngs.put(source, png = png(size, rgb));
        tilesServed.merge(source, 1, Integer::sum);
        return png;
    }

    private static byte[] png(int size, int rgb) throws IOException {
        byte[] row = new byte[1 + 3 * size]; // filter type 0, then R, G, B per pixel
        for (int i = 0; i < size; i++) {
            row[1 + 3 * i] = (byte) (rgb >> 16);
            row[2 + 3 * i] = (byte) (rgb >> 8);
            row[3 + 3 * i] = (byte) rgb;
        }
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(pixels)) {
            for (int y = 0; y < size; y++) z.write(row);
        }
        // width, height, 8 bits per sample, RGB, deflate, no filter, no interlace
        byte[] header = ByteBuffer.allocate(13).putInt(size).putInt(size).put(new byte[] {8, 2, 0, 0, 0}).array();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        d.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(d, "IHDR", header);
        chunk(d, "IDAT", pixels.toByteArray());
        chunk(d, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(DataOutputStream out, String type, byte[] body) throws IOException {
        byte[] name = type.getBytes(UTF_8);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(body);
        out.writeInt(body.length);
        out.write(name);
        out.write(body);
        out.writeInt((int) crc.getValue());
    }

    private static Map<String, String> params(String raw) {
        Map<String, String> q = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(pair.substring(0, eq), decode(pair.substring(eq + 1)));
        }
        return q;
    }

    private static String decode(String raw) {
        return URLDecoder.decode(raw, UTF_8);
    }

    private static String need(Map<String, String> q, String key) {
        String value = q.get(key);
        if (value == null || value.isEmpty()) throw new IllegalArgumentException("missing parameter: " + key);
        return value;
    }

    private static <T> T parse(Map<String, String> q, String key, Function<String, T> parser) {
        try {
            return parser.apply(need(q, key));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("bad parameter: " + key + "=" + q.get(key));
        }
    }
}
