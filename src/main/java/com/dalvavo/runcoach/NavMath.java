/*
 * Stateless helpers for route navigation: place naming, coordinate checks, great-circle distance,
 * snapping a position onto a route, wrong-way and arrival tests, fix-quality limits, compass
 * labels and turn instructions. Paths are arrays of [latitude, longitude] pairs. cumulative
 * produces the parallel offsets array that match expects.
 */
package com.dalvavo.runcoach;

final class NavMath {
    /**
     * Result of match: along is the distance from the path start, gap is the distance to the path
     * in meters, and segment is the start index. gap stays infinite when no segment qualifies.
     */
    static final class Match {
        double along;
        double gap = Double.POSITIVE_INFINITY;
        int segment;
    }

    /**
     * Returns the first of feature, street (with the leading country name stripped) and query that
     * is not just digits and punctuation with an optional lot or number suffix. For example,
     * "123-4번지" is skipped. Otherwise a fixed fallback label is returned.
     */
    static String placeName(String feature, String street, String query) {
        String place = feature == null ? "" : feature.trim();
        String address = street == null ? "" : street.trim().replaceFirst("^대한민국\\s*", "");
        String typed = query == null ? "" : query.trim();
        if (!place.isEmpty() && !place.matches("[0-9\\s.,-]+(?:번지|호)?")) return place;
        if (!address.isEmpty() && !address.matches("[0-9\\s.,-]+(?:번지|호)?")) return address;
        if (!typed.isEmpty() && !typed.matches("[0-9\\s.,-]+(?:번지|호)?")) return typed;
        return "이름 없는 목적지 · 지도에서 위치 확인";
    }

    static boolean coordinate(double latitude, double longitude) {
        return Double.isFinite(latitude) && Double.isFinite(longitude)
                && Math.abs(latitude) <= 85 && Math.abs(longitude) <= 180;
    }

    /**
     * Haversine formula; 12742000 is twice the mean Earth radius in meters. The min and max clamps
     * keep the square-root arguments in range despite rounding.
     */
    static double distance(double lat1, double lon1, double lat2, double lon2) {
        double lat = Math.toRadians(lat2 - lat1);
        double lon = Math.toRadians(lon2 - lon1);
        double h = Math.sin(lat / 2) * Math.sin(lat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(lon / 2) * Math.sin(lon / 2);
        return 12742000 * Math.atan2(Math.sqrt(Math.min(1, h)), Math.sqrt(Math.max(0, 1 - h)));
    }

    /**
     * offsets[i] is the meters from point 0 to point i along the path; offsets[0] is 0, and an
     * empty path gives an empty array.
     */
    static double[] cumulative(double[][] path) {
        double[] offsets = new double[path.length];
        for (int i = 1; i < path.length; i++) {
            offsets[i] = offsets[i - 1] + distance(path[i - 1][0], path[i - 1][1], path[i][0], path[i][1]);
        }
        return offsets;
    }

    static Match match(double[][] path, double[] offsets,
                       double latitude, double longitude,
                       double minAlong, double maxAlong) {
        Match best = new Match();
        // Local flat projection centred on the fix, at 111195 meters per degree (mean radius ×
        // π/180); the fix sits at the origin.
        double scaleX = Math.cos(Math.toRadians(latitude)) * 111_195.0;
        double scaleY = 111_195.0;
        for (int i = 0; i < path.length - 1; i++) {
            // Segments lying wholly outside [minAlong, maxAlong] are skipped.
            if (offsets[i + 1] < minAlong || offsets[i] > maxAlong) continue;
            double ax = (path[i][1] - longitude) * scaleX;
            double ay = (path[i][0] - latitude) * scaleY;
            double bx = (path[i + 1][1] - longitude) * scaleX;
            double by = (path[i + 1][0] - latitude) * scaleY;
            double dx = bx - ax;
            double dy = by - ay;
            double length = dx * dx + dy * dy;
            // Projects the origin onto the segment, clamped to its ends; a zero-length segment
            // uses its start point.
            double fraction = length > 0 ? Math.max(0, Math.min(1, -(ax * dx + ay * dy) / length)) : 0;
            double along = offsets[i] + (offsets[i + 1] - offsets[i]) * fraction;
            // The projected point must also fall within the window, with 1 m of slack.
            if (along < minAlong - 1 || along > maxAlong + 1) continue;
            // Distance from the fix to the nearest point on this segment.
            double gap = Math.hypot(ax + fraction * dx, ay + fraction * dy);
            if (gap < best.gap) {
                best.gap = gap;
                best.along = along;
                best.segment = i;
            }
        }
        return best;
    }

    static boolean wrongWay(double along, double furthestAlong, double accuracy) {
        // Falling back more than max(50, 2 × accuracy) behind the furthest progress counts; at
        // accuracy 40 that is 80 m.
        return furthestAlong - along > Math.max(50, accuracy * 2);
    }

    static String heading(int degrees) {
        String[] labels = {"북쪽", "북동쪽", "동쪽", "남동쪽", "남쪽", "남서쪽", "서쪽", "북서쪽"};
        int normalized = ((degrees % 360) + 360) % 360;
        // Rounds to the nearest 45° sector, and negative input is normalized first. For example,
        // 350 rounds to 8, which wraps to north, and -90 becomes 270, which is west.
        return labels[(int) Math.round(normalized / 45.0) % 8];
    }

    static boolean arrived(double remaining, double endpointGap, int fixes) {
        // All three must hold: within 30 m remaining, within 25 m of the endpoint, and at least
        // two fixes.
        return remaining <= 30 && endpointGap <= 25 && fixes >= 2;
    }

    /**
     * Whether a fix is accurate and fresh enough for the preview; precise mode
     * uses the stricter accuracy and age limits.
     */
    static boolean previewUsable(float accuracyMeters, long ageNanos, boolean precise) {
        long allowedAge = precise ? 15_000_000_000L : 120_000_000_000L;
        float allowedAccuracy = precise ? 35f : 5_000f;
        // Zero or negative accuracy and negative ages are rejected.
        return accuracyMeters > 0 && accuracyMeters <= allowedAccuracy
                && ageNanos >= 0 && ageNanos <= allowedAge;
    }

    /**
     * Same limits as the precise preview: 35 m and 15 s.
     */
    static boolean usable(float accuracyMeters, long ageNanos) {
        return accuracyMeters > 0 && accuracyMeters <= 35 && ageNanos >= 0
                && ageNanos <= 15_000_000_000L;
    }

    static String instruction(String type, String modifier, String road, int roundaboutExit) {
        String head;
        // type must be non-null, and modifier too whenever type reaches the default branch;
        // switching on a null String throws NullPointerException.
        switch (type) {
            case "depart": head = "경로를 따라 출발하세요"; break;
            case "arrive": return "목적지에 도착합니다";
            case "roundabout":
            case "rotary":
                // A non-positive exit number gives the generic roundabout phrase.
                head = roundaboutExit > 0
                        ? "회전교차로에서 " + roundaboutExit + "번째 출구로 나가세요"
                        : "회전교차로를 따라 이동하세요"; break;
            case "exit roundabout":
            case "exit rotary": head = "회전교차로에서 나가세요"; break;
            default:
                switch (modifier) {
                    case "left": head = "좌회전하세요"; break;
                    case "sharp left": head = "크게 좌회전하세요"; break;
                    case "slight left": head = "왼쪽 방향으로 이동하세요"; break;
                    case "right": head = "우회전하세요"; break;
                    case "sharp right": head = "크게 우회전하세요"; break;
                    case "slight right": head = "오른쪽 방향으로 이동하세요"; break;
                    case "uturn": head = "돌아서 반대 방향으로 이동하세요"; break;
                    default: head = "직진하세요"; break;
                }
        }
        // A non-blank road name prefixes the phrase; "arrive" returns earlier, so it never gets
        // one.
        return road == null || road.trim().isEmpty() ? head : road + " 방면으로 " + head;
    }
}
