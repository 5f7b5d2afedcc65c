/*
 * Turns two coordinates and a travel mode into a route the guide can follow. fetch checks the
 * input, keeps at least 1.5 s between requests, downloads the route JSON and hands it to parse.
 * parse flattens every step's geometry into one deduplicated points list and builds one
 * instruction per step, holding the distance from the start to that step. Because fetch is
 * synchronized, lastRequest is shared and requests run one at a time. Problems are thrown as
 * IOExceptions whose messages are meant for the user.
 */
package com.dalvavo.runcoach;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

// OSRM 공개 인스턴스(routing.openstreetmap.de)에서 도보/자전거 경로를 조회해
// 안내용 형식(points/steps)으로 변환한다.
final class NavRouting {
    // 경로 서버 주소. runcoach.routing 설정이 다른 서버(예: 이 기기의 대역)를 가리킬 수 있다.
    private static final String SERVER = System.getProperty("runcoach.routing", "https://routing.openstreetmap.de/");
    // 요청 간격을 1.5초 이상 두기 위한 마지막 요청 시각.
    private static long lastRequest;

    static synchronized JSONObject fetch(double fromLat, double fromLon, double toLat, double toLon,
                                         String mode, String title) throws Exception {
        // mode must be exactly foot or bike, because it is inserted into the server path twice.
        if (!NavMath.coordinate(fromLat, fromLon) || !NavMath.coordinate(toLat, toLon)
            || (!mode.equals("foot") && !mode.equals("bike"))) {
            throw new IOException("출발지·목적지 또는 이동 방식을 확인하세요.");
        }
        // The straight-line distance is bounded before any network use: below 30 or above 150000
        // (150 km) is refused.
        double direct = NavMath.distance(fromLat, fromLon, toLat, toLon);
        if (direct < 30) throw new IOException("목적지가 너무 가깝습니다. 30m 이상 떨어진 곳을 선택하세요.");
        if (direct > 150000) throw new IOException("이번 버전은 직선거리 150km 이내 경로를 지원합니다.");
        // If the last request was 400 ms ago, wait is 1100 and the thread sleeps that long. On the
        // first call lastRequest is 0, so wait is negative and there is no sleep.
        long wait = 1500 - (System.currentTimeMillis() - lastRequest);
        if (wait > 0) Thread.sleep(wait);
        lastRequest = System.currentTimeMillis();
        // Coordinates go in lon,lat order. radiuses limits snapping to 75 for each point, matching
        // the waypoint check in parse.
        String path = SERVER + "routed-" + mode + "/route/v1/" + mode + "/" + fromLon + "," + fromLat + ";" + toLon + "," + toLat + "?overview=full&geometries=geojson&steps=true&radiuses=75;75";
        java.net.URL url = new java.net.URL(path);
        java.net.HttpURLConnection con = (java.net.HttpURLConnection) url.openConnection();
        con.setConnectTimeout(15000);
        con.setReadTimeout(20000);
        con.setRequestProperty("User-Agent", "RunCoach/0.23.0 (Android; https://runcoach.example)");
        con.setRequestProperty("Accept", "application/json");
        try {
            int code = con.getResponseCode();
            if (code != 200) {
                // 429 gets its own message; any other non-200 code is appended to the generic one.
                throw new IOException(code == 429 ? "경로 요청이 많습니다. 잠시 후 다시 시도하세요."
                    : "경로를 찾지 못했습니다. 도로 가까운 지점을 선택하거나 인터넷을 확인하세요. (" + code + ")");
            }
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            try (java.io.InputStream in = con.getInputStream()) {
                byte[] buf = new byte[8192];
                // The size is checked after each chunk is written, so the read stops soon after
                // the body passes 6000000 bytes.
                for (int n; (n = in.read(buf)) != -1; ) {
                    out.write(buf, 0, n);
                    // 응답 본문은 6MB까지만 받는다.
                    if (out.size() > 6000000) throw new IOException("경로가 너무 깁니다. 목적지를 나누어 설정하세요.");
                }
            }
            return parse(new JSONObject(out.toString("UTF-8")), mode, title, toLat, toLon);
        } finally {
            con.disconnect();
        }
    }

    static JSONObject parse(JSONObject raw, String mode, String title, double toLat, double toLon) throws Exception {
        // Any code other than Ok means no route.
        if (!"Ok".equals(raw.optString("code"))) throw new IOException("연결 가능한 경로가 없습니다.");
        JSONArray waypoints = raw.getJSONArray("waypoints");
        for (int i = 0; i < waypoints.length(); i++) {
            // Each waypoint's distance is how far its request point was moved onto a road; a
            // missing value counts as 0.
            if (waypoints.getJSONObject(i).optDouble("distance", 0) > 75) {
                throw new IOException("선택 지점에서 도로가 멉니다. 도로 위를 다시 선택하세요.");
            }
        }
        // Only the first route and its first leg are used; a two-point request yields one leg.
        JSONObject route = raw.getJSONArray("routes").getJSONObject(0);
        JSONArray steps = route.getJSONArray("legs").getJSONObject(0).getJSONArray("steps");
        JSONArray path = new JSONArray();
        JSONArray instructions = new JSONArray();
        double total = 0;
        double[] previous = null;
        for (int i = 0; i < steps.length(); i++) {
            JSONObject step = steps.getJSONObject(i);
            JSONObject maneuver = step.getJSONObject("maneuver");
            JSONArray coords = step.getJSONObject("geometry").getJSONArray("coordinates");
            if (coords.length() == 0) continue;
            JSONArray first = coords.getJSONArray(0);
            double firstLat = first.getDouble(1);
            double firstLon = first.getDouble(0);
            // Adds the gap from the previous step's last point to this step's first, so at is the
            // distance along the path to the maneuver. For the first step it stays 0.
            if (previous != null) total += NavMath.distance(previous[0], previous[1], firstLat, firstLon);
            JSONObject item = new JSONObject();
            item.put("at", total);
            item.put("text", NavMath.instruction(maneuver.optString("type"), maneuver.optString("modifier"), step.optString("name"), maneuver.optInt("exit", 0)));
            if ("depart".equals(maneuver.optString("type"))) {
                // For the departure, the generic instruction text is replaced with a heading
                // derived from bearing_after.
                item.put("text", NavMath.heading(maneuver.optInt("bearing_after")) + " 방향으로 출발하세요");
            }
            item.put("type", maneuver.optString("type"));
            item.put("modifier", maneuver.optString("modifier"));
            // 안내 지점은 step의 첫 좌표다.
            item.put("lat", firstLat);
            item.put("lon", firstLon);
            instructions.put(item);
            for (int j = 0; j < coords.length(); j++) {
                JSONArray point = coords.getJSONArray(j);
                double lat = point.getDouble(1);
                double lon = point.getDouble(0);
                if (!NavMath.coordinate(lat, lon)) throw new IOException("경로 좌표 오류");
                // The j=0 gap is skipped because it was already added before the instruction.
                if (j > 0) total += NavMath.distance(previous[0], previous[1], lat, lon);
                // Consecutive equal points are written once, so a point repeated at a step
                // boundary appears only once.
                if (previous == null || lat != previous[0] || lon != previous[1]) {
                    path.put(new JSONArray().put(lat).put(lon));
                }
                previous = new double[] { lat, lon };
            }
        }
        // A usable route needs between 2 and 50000 points and at least two instructions.
        if (path.length() < 2 || path.length() > 50000 || instructions.length() < 2) {
            throw new IOException("안내 가능한 경로가 없습니다.");
        }
        JSONObject out = new JSONObject();
        out.put("points", path);
        out.put("steps", instructions);
        out.put("distance", total);
        // distance is the length summed here from the coordinates, while duration is copied from
        // the server unchanged.
        out.put("duration", route.getDouble("duration"));
        out.put("mode", mode);
        out.put("name", title);
        out.put("destLat", toLat);
        out.put("destLon", toLon);
        // Each fetched route gets a fresh random id.
        out.put("id", java.util.UUID.randomUUID().toString());
        return out;
    }
}
