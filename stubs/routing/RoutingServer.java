/*
 * Stand-in for the public OSRM routing server that NavRouting asks (routed-foot / routed-bike). It
 * answers OSRM's route request on loopback with a route that it works out from the request's own
 * coordinates, along a plain street grid: north-south streets every 0.001 degrees of longitude and
 * east-west streets every 0.001 degrees of latitude. The start snaps onto the nearest north-south
 * street, the destination onto the nearest east-west street, and the route turns once where they
 * cross. Where it cannot route it answers in OSRM's error form.
 */
package routing;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RoutingServer {
    private static final double GRID = 0.001;
    private static final Pattern ROUTE = Pattern.compile(
            "/routed-(\\w+)/route/v1/(\\w+)/(-?[\\d.]+),(-?[\\d.]+);(-?[\\d.]+),(-?[\\d.]+)");

    private RoutingServer() {}

    /** Serves on a free loopback port; returns the port. */
    public static int start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", RoutingServer::answer);
        server.start();
        return server.getAddress().getPort();
    }

    private static void answer(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject body;
        try {
            Matcher request = ROUTE.matcher(exchange.getRequestURI().getPath());
            if (!request.matches() || !request.group(1).equals(request.group(2))) {
                status = 400;
                body = error("InvalidUrl", "URL string malformed close to position 1");
            } else if (!request.group(2).equals("foot") && !request.group(2).equals("bike")) {
                status = 400;
                body = error("InvalidValue", "Unknown profile " + request.group(2));
            } else {
                double radius = radius(exchange.getRequestURI().getQuery());
                body = route(request.group(2), Double.parseDouble(request.group(4)), Double.parseDouble(request.group(3)),
                        Double.parseDouble(request.group(6)), Double.parseDouble(request.group(5)), radius);
                if (!"Ok".equals(body.getString("code"))) status = 400;
            }
        } catch (JSONException | NumberFormatException error) {
            status = 400;
            body = error("InvalidQuery", "Query string malformed");
        }
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }

    /** radiuses=75;75 limits how far either point may lie from a street; unlimited when absent. */
    private static double radius(String query) {
        if (query == null) return Double.POSITIVE_INFINITY;
        for (String part : query.split("&")) {
            // Only the first radius is read, and it limits both points; OSRM reads one radius per
            // coordinate, in order.
            if (part.startsWith("radiuses=")) return Double.parseDouble(part.substring(9).split(";")[0]);
        }
        return Double.POSITIVE_INFINITY;
    }

    /** The route from one point to the other, in OSRM's answer form, or its error form. */
    public static JSONObject route(String mode, double fromLat, double fromLon, double toLat, double toLon, double radius) throws JSONException {
        double streetLon = round(Math.round(fromLon / GRID) * GRID);
        double streetLat = round(Math.round(toLat / GRID) * GRID);
        double[] start = { fromLat, streetLon };
        double[] corner = { streetLat, streetLon };
        double[] end = { streetLat, toLon };
        double startSnap = distance(fromLat, fromLon, start[0], start[1]);
        double endSnap = distance(toLat, toLon, end[0], end[1]);
        if (startSnap > radius) return error("NoSegment", "Could not find a matching segment for coordinate 0");
        if (endSnap > radius) return error("NoSegment", "Could not find a matching segment for coordinate 1");
        List<double[]> first = line(start, corner);
        List<double[]> second = line(corner, end);
        if (first.size() < 2 && second.size() < 2) return error("NoRoute", "Impossible route between points");
        // Durations use a fixed 15 km/h by bike and 5 km/h on foot, whereas OSRM derives them from
        // its profile's speeds for each road.
        double speed = mode.equals("bike") ? 15 / 3.6 : 5 / 3.6;
        JSONArray steps = new JSONArray();
        String northSouth = (Math.round(streetLon / GRID) % 1000) + "번 남북길";
        String eastWest = (Math.round(streetLat / GRID) % 1000) + "번 동서길";
        List<double[]> all = new ArrayList<>(first);
        if (first.size() >= 2) {
            steps.put(step(first, "depart", null, bearing(first), northSouth, speed));
            if (second.size() >= 2) {
                steps.put(step(second, "turn", turn(bearing(first), bearing(second)), bearing(second), eastWest, speed));
                all.addAll(second.subList(1, second.size()));
            }
        } else {
            all = second;
            steps.put(step(second, "depart", null, bearing(second), eastWest, speed));
        }
        double[] last = all.get(all.size() - 1);
        steps.put(step(List.of(last, last), "arrive", null, 0, eastWest, speed));
        double total = length(all);
        JSONObject leg = new JSONObject().put("steps", steps).put("distance", total).put("duration", total / speed);
        // This stub always answers with GeoJSON geometry and full steps, whatever the query asks.
        // OSRM defaults to polyline geometry and gives no steps unless steps=true, and its routes
        // and legs also carry weight fields and leg summaries, which are left out here.
        JSONObject route = new JSONObject().put("geometry", geometry(all)).put("legs", new JSONArray().put(leg))
                .put("distance", total).put("duration", total / speed);
        // OSRM waypoints also carry a hint, which this stub leaves out.
        JSONArray waypoints = new JSONArray()
                .put(new JSONObject().put("location", point(start)).put("distance", startSnap).put("name", northSouth))
                .put(new JSONObject().put("location", point(end)).put("distance", endSnap).put("name", eastWest));
        return new JSONObject().put("code", "Ok").put("routes", new JSONArray().put(route)).put("waypoints", waypoints);
    }

    private static JSONObject step(List<double[]> points, String type, String modifier, int bearing, String name, double speed) throws JSONException {
        JSONObject maneuver = new JSONObject().put("type", type).put("location", point(points.get(0))).put("bearing_after", bearing);
        if (modifier != null) maneuver.put("modifier", modifier);
        double length = length(points);
        return new JSONObject().put("geometry", geometry(points)).put("maneuver", maneuver).put("name", name)
                .put("distance", length).put("duration", length / speed);
    }

    /** Points from a to b along one street, one at each street crossing on the way. */
    private static List<double[]> line(double[] a, double[] b) {
        List<double[]> points = new ArrayList<>();
        double span = Math.max(Math.abs(b[0] - a[0]), Math.abs(b[1] - a[1]));
        int parts = (int) Math.ceil(span / GRID - 1e-9);
        if (parts == 0) return List.of(a);
        for (int i = 0; i <= parts; i++) {
            points.add(new double[] { round(a[0] + (b[0] - a[0]) * i / parts), round(a[1] + (b[1] - a[1]) * i / parts) });
        }
        return points;
    }

    private static double round(double degrees) {
        return Math.round(degrees * 1e7) / 1e7;
    }

    /** 0 north, 90 east, 180 south, 270 west. */
    private static int bearing(List<double[]> points) {
        double[] a = points.get(0), b = points.get(points.size() - 1);
        if (a[1] == b[1]) return b[0] > a[0] ? 0 : 180;
        return b[1] > a[1] ? 90 : 270;
    }

    private static String turn(int before, int after) {
        return ((after - before + 360) % 360) == 90 ? "right" : "left";
    }

    private static double length(List<double[]> points) {
        double total = 0;
        for (int i = 1; i < points.size(); i++) total += distance(points.get(i - 1)[0], points.get(i - 1)[1], points.get(i)[0], points.get(i)[1]);
        return total;
    }

    private static JSONObject geometry(List<double[]> points) throws JSONException {
        JSONArray coordinates = new JSONArray();
        for (double[] point : points) coordinates.put(point(point));
        return new JSONObject().put("type", "LineString").put("coordinates", coordinates);
    }

    /** GeoJSON order: longitude, latitude. */
    private static JSONArray point(double[] point) throws JSONException {
        return new JSONArray().put(point[1]).put(point[0]);
    }

    private static JSONObject error(String code, String message) {
        try {
            return new JSONObject().put("code", code).put("message", message);
        } catch (JSONException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    /** Great-circle distance in metres on a sphere of radius 6,371,000 m. */
    private static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6_371_000 * Math.asin(Math.min(1, Math.sqrt(h)));
    }
}
