package com.dalvavo.runcoach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import routing.RoutingServer;

/** NavRouting.parse on the routing stand-in's answers and on bad ones, NavService.validate and NavStore. */
@RunWith(RobolectricTestRunner.class)
public class NavRulesTest {
    private static JSONObject answer() throws Exception {
        return RoutingServer.route("bike", 37.5444, 127.0304, 37.5403, 127.0280, 75);
    }

    private static String refusal(JSONObject raw) {
        try {
            NavRouting.parse(raw, "bike", "서울숲", 37.5403, 127.028);
            // fail throws an AssertionError, an Error that the catch below does not take, so a
            // parse that succeeds fails the test.
            fail("parsed " + raw);
            return null;
        } catch (Exception error) {
            return error.getMessage();
        }
    }

    private static String invalid(JSONObject route) {
        try {
            NavService.validate(route);
            // null means the route passed every check.
            return null;
        } catch (Exception error) {
            return error.getMessage();
        }
    }

    @Test
    public void parsesTheServersRouteIntoSpokenSteps() throws Exception {
        JSONObject route = NavRouting.parse(answer(), "bike", "서울숲", 37.5403, 127.028);
        JSONArray steps = route.getJSONArray("steps");
        assertEquals("남쪽 방향으로 출발하세요", steps.getJSONObject(0).getString("text"));
        assertEquals("540번 동서길 방면으로 우회전하세요", steps.getJSONObject(1).getString("text"));
        assertEquals("목적지에 도착합니다", steps.getJSONObject(2).getString("text"));
        // 0.0044 degrees south and 0.002 degrees west, with the shared corner point stored once.
        assertEquals(NavMath.distance(37.5444, 127.03, 37.54, 127.03) + NavMath.distance(37.54, 127.03, 37.54, 127.028),
                route.getDouble("distance"), 1e-6);
        assertEquals(steps.getJSONObject(1).getDouble("at"), NavMath.distance(37.5444, 127.03, 37.54, 127.03), 1e-6);
        // Duration assumes a bike speed of 15 km/h: the distance divided by 15/3.6 m/s.
        assertEquals(route.getDouble("distance") / (15 / 3.6), route.getDouble("duration"), 1e-6);
        assertEquals(8, route.getJSONArray("points").length());
        assertEquals(null, invalid(route));
    }

    @Test
    public void refusesBadAnswers() throws Exception {
        assertEquals("연결 가능한 경로가 없습니다.", refusal(RoutingServer.route("foot", 37.544, 127.03, 37.5444, 127.03, 75)));
        assertEquals("연결 가능한 경로가 없습니다.", refusal(RoutingServer.route("foot", 37.5444, 127.0304, 37.5403, 127.028, 30)));
        JSONObject far = answer();
        // A snapped waypoint 76 m from the chosen point is refused as too far from the road.
        far.getJSONArray("waypoints").getJSONObject(1).put("distance", 76);
        assertEquals("선택 지점에서 도로가 멉니다. 도로 위를 다시 선택하세요.", refusal(far));
        JSONObject broken = answer();
        broken.getJSONArray("routes").getJSONObject(0).getJSONArray("legs").getJSONObject(0).getJSONArray("steps")
                .getJSONObject(1).getJSONObject("geometry").getJSONArray("coordinates").put(new JSONArray().put(127).put(91));
        assertEquals("경로 좌표 오류", refusal(broken));
        JSONObject single = answer();
        JSONArray steps = single.getJSONArray("routes").getJSONObject(0).getJSONArray("legs").getJSONObject(0).getJSONArray("steps");
        // Removing from the end first keeps index 1 valid; only the first step remains, and one
        // step cannot be guided.
        steps.remove(2);
        steps.remove(1);
        assertEquals("안내 가능한 경로가 없습니다.", refusal(single));
    }

    @Test
    public void validateChecksEveryRule() throws Exception {
        JSONObject route = NavRouting.parse(answer(), "bike", "서울숲", 37.5403, 127.028);
        // Each case alters one field of a fresh copy of the valid route.
        assertEquals("도보 또는 자전거를 선택하세요.", invalid(new JSONObject(route.toString()).put("mode", "car")));
        assertEquals("경로 좌표 오류", invalid(new JSONObject(route.toString()).put("points",
                new JSONArray().put(new JSONArray().put(86).put(127)).put(new JSONArray().put(37).put(127)))));
        JSONObject backwards = new JSONObject(route.toString());
        // The last step's offset of 1 m comes before the previous step's, which breaks the order
        // rule.
        backwards.getJSONArray("steps").getJSONObject(2).put("at", 1);
        assertEquals("경로 순서 오류", invalid(backwards));
        assertEquals("목적지 좌표 오류", invalid(new JSONObject(route.toString()).put("destLat", 90)));
        assertEquals("경로 정보가 올바르지 않습니다.", invalid(new JSONObject(route.toString()).put("steps", new JSONArray().put(new JSONObject().put("at", 0)))));
    }

    @Test
    public void historyKeepsAtMostFiftyNewestFirstWithoutRepeats() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Fifty-five entries, s0 to s54, each added at the front.
        for (int i = 0; i < 55; i++) NavStore.history(context, new JSONObject().put("id", "s" + i));
        NavStore.history(context, new JSONObject().put("id", "s50"));
        JSONArray items = NavStore.read(context, "history").getJSONArray("items");
        // The new entry and the 49 newest before it, less the older copy of s50.
        assertEquals(49, items.length());
        assertEquals("s50", items.getJSONObject(0).getString("id"));
        assertEquals("s54", items.getJSONObject(1).getString("id"));
        assertEquals("s6", items.getJSONObject(48).getString("id"));
        // Reading a name that was never written gives an empty object.
        assertEquals(0, NavStore.read(context, "missing").length());
    }
}
