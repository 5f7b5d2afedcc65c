/*
 * Tests the Navigation plugin through Session, driving it as the web layer does. Each test calls a
 * method with JSON options and reads back the resolved or rejected line. It then feeds GPS fixes,
 * recogniser answers, notification taps and virtual time to the app. The helpers chain: place
 * builds an endpoint, route asks for a foot route between two of them, and start passes that
 * resolved route back to begin guidance. Spoken lines and navigation events pile up in app.lines,
 * which said and last scan afterwards.
 */
package com.dalvavo.runcoach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.LocationManager;
import android.speech.RecognizerIntent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The "Navigation" jobs and NavService, with the routing stand-in. The route runs 289 m north from
 * 37.5444, 127.03, turns right and runs 652 m east to 37.547, 127.0374.
 */
@RunWith(RobolectricTestRunner.class)
public class NavTest {
    /**
     * TURN_LAT is both the turn and the destination latitude. At 110987 m per degree, the 0.0026
     * degrees north from 37.5444 is about 289 m, and 0.0074 degrees east at 88180 m per degree is
     * about 652 m.
     */
    private static final double TURN_LAT = 37.547, END_LON = 127.0374;
    /**
     * The listener ignores each line; the tests read the recorded app.lines instead.
     */
    private final Session app = Session.launch(line -> {});

    @Before
    public void listen() throws Exception {
        // Without this subscription no navigation events reach app.lines, and last would return
        // null.
        app.listen("Navigation", "navigation");
    }

    @After
    public void close() {
        app.close();
    }

    private JSONObject call(String method, JSONObject options) throws Exception {
        // Returns null while the call is still pending, as the first voiceSearch shows; otherwise
        // the line carries resolved or rejected.
        return app.call("Navigation", method, options);
    }

    private static JSONObject place(double lat, double lon) throws Exception {
        // Every place has the same name and address, so a route's name and destAddress can only
        // come from the to place.
        return new JSONObject().put("lat", lat).put("lon", lon).put("name", "서울숲").put("address", "서울 성동구 뚝섬로 273");
    }

    private JSONObject route() throws Exception {
        return call("route", new JSONObject().put("from", place(37.5444, 127.03)).put("to", place(TURN_LAT, END_LON)).put("mode", "foot"))
                .getJSONObject("resolved");
    }

    private JSONObject start() throws Exception {
        return call("start", new JSONObject().put("route", route()));
    }

    private void at(double lat, double lon) throws Exception {
        // Speed 4 m/s is what the navigation event reports as 14.4 (4 × 3.6).
        app.fix(new JSONObject().put("lat", lat).put("lon", lon).put("accuracy", 5).put("speed", 4));
    }

    private List<String> said() {
        List<String> said = new ArrayList<>();
        for (JSONObject line : app.lines) if (line.has("spoken")) said.add(line.optString("spoken"));
        return said;
    }

    private JSONObject last() {
        JSONObject event = null;
        // Keeps overwriting, so the data of the newest navigation event wins; null if none has
        // arrived.
        for (JSONObject line : app.lines) if ("navigation".equals(line.optString("event"))) event = line.optJSONObject("data");
        return event;
    }

    private JSONObject state(boolean includeRoute) throws Exception {
        // With includeRoute false, the state has neither route nor history.
        return call("getState", new JSONObject().put("includeRoute", includeRoute)).getJSONObject("resolved");
    }

    @Test
    public void voiceSearchTakesTheRecognisersText() throws Exception {
        // The first search stays open, so it returns null, and a second one is rejected as already
        // running.
        assertNull(call("voiceSearch", null));
        assertTrue(call("voiceSearch", null).getString("rejected").startsWith("음성 검색이 이미 진행 중입니다"));
        Intent asked = app.started.get(0);
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.getAction());
        // Sixty copies padded with spaces come back trimmed and cut to fifty copies, 150
        // characters.
        app.answer(new JSONObject().put("text", "  " + "서울숲".repeat(60) + " "));
        assertEquals("서울숲".repeat(50), app.lines.get(app.lines.size() - 1).getJSONObject("resolved").getString("text"));

        call("voiceSearch", null);
        // A cancelled recogniser resolves with cancelled true rather than rejecting, while an
        // empty answer is rejected.
        app.answer(new JSONObject().put("cancel", true));
        assertTrue(app.lines.get(app.lines.size() - 1).getJSONObject("resolved").getBoolean("cancelled"));
        call("voiceSearch", null);
        app.answer(new JSONObject());
        assertEquals("음성을 인식하지 못했습니다. 다시 말씀해 주세요.", app.lines.get(app.lines.size() - 1).getString("rejected"));
    }

    @Test
    public void searchFindsPlaces() throws Exception {
        // The query with a space still matches the one place whose name has none; the address is
        // the server's fuller form, not the one typed.
        JSONArray found = call("search", new JSONObject().put("query", "서울 숲")).getJSONObject("resolved").getJSONArray("results");
        assertEquals(1, found.length());
        assertEquals("서울숲", found.getJSONObject(0).getString("name"));
        assertEquals(37.5444, found.getJSONObject(0).getDouble("lat"), 0);
        assertEquals("대한민국 서울특별시 성동구 뚝섬로 273", found.getJSONObject(0).getString("address"));
        // The query trims to a single character, under the two-character minimum.
        assertEquals("장소명 또는 주소를 2자 이상 입력하세요.", call("search", new JSONObject().put("query", " 숲 ")).getString("rejected"));
    }

    @Test
    public void routeAsksTheServerAndParsesItsAnswer() throws Exception {
        JSONObject route = route();
        // 941.5 m is the 289.1 m leg plus the 652.4 m leg.
        assertEquals(941.5, route.getDouble("distance"), 0.5);
        // Duration assumes walking at 5 km/h, 1.389 m/s, so 941.5 m gives about 677.9 s.
        assertEquals(route.getDouble("distance") / (5 / 3.6), route.getDouble("duration"), 0.01);
        assertEquals("서울숲", route.getString("name"));
        assertEquals("서울 성동구 뚝섬로 273", route.getString("destAddress"));
        JSONArray steps = route.getJSONArray("steps");
        assertEquals("북쪽 방향으로 출발하세요", steps.getJSONObject(0).getString("text"));
        assertEquals("547번 동서길 방면으로 우회전하세요", steps.getJSONObject(1).getString("text"));
        assertEquals(289.1, steps.getJSONObject(1).getDouble("at"), 0.5);
        assertEquals("목적지에 도착합니다", steps.getJSONObject(2).getString("text"));
        assertEquals(12, route.getJSONArray("points").length());

        // A route without a to place is refused before any request.
        assertEquals("출발지와 목적지를 선택하세요.", call("route", new JSONObject().put("from", place(37.5, 127))).getString("rejected"));
        // 0.0001 degrees of latitude is about 11 m, under the 30 m minimum.
        assertEquals("목적지가 너무 가깝습니다. 30m 이상 떨어진 곳을 선택하세요.",
                call("route", new JSONObject().put("from", place(37.5444, 127.03)).put("to", place(37.5445, 127.03))).getString("rejected"));
        // Both points lie on the same street corner: the server cannot route.
        app.waitSeconds(2);
        // 0.0004 degrees is about 44 m, so the local check passes and the server's status code
        // ends the rejection text.
        assertTrue(call("route", new JSONObject().put("from", place(37.544, 127.03)).put("to", place(37.5444, 127.03)))
                .getString("rejected").endsWith("(400)"));
    }

    @Test
    public void startChecksTheRouteAndTheDevice() throws Exception {
        // Only foot or bicycle mode is accepted; car is refused.
        JSONObject bad = route().put("mode", "car");
        assertEquals("도보 또는 자전거를 선택하세요.", call("start", new JSONObject().put("route", bad)).getString("rejected"));
        // A refused start stores no route, so reading it gives an empty object.
        assertEquals(0, NavStore.read(RuntimeEnvironment.getApplication(), "route").length());
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        assertEquals("휴대폰 위치 설정을 켜세요.", start().getString("rejected"));
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // A running GPS session blocks guidance until stopGps ends it.
        app.call("RunSensors", "startGps", null);
        assertEquals("이미 진행 중인 러닝 또는 길 안내를 먼저 종료하세요.", start().getString("rejected"));
        app.call("RunSensors", "stopGps", null);

        JSONObject live = start().getJSONObject("resolved");
        assertTrue(live.getBoolean("active"));
        assertEquals("서울숲", live.getString("name"));
        // Guidance runs as a foreground service with its own notification id, 4202.
        assertEquals(4202, shadowOf(NavService.instance).getLastForegroundNotificationId());
        // The started route is stored under route, matching the live session's name.
        assertEquals(live.getString("name"), NavStore.read(RuntimeEnvironment.getApplication(), "route").getString("name"));
        assertEquals("이미 진행 중인 러닝 또는 길 안내를 먼저 종료하세요.", start().getString("rejected"));
    }

    @Test
    public void guidesAlongTheRouteToTheDestination() throws Exception {
        start();
        app.waitSeconds(1);
        // The start announcement is spoken before any fix arrives.
        assertEquals("길 안내를 시작합니다. 휴대폰 화면을 꺼도 음성 안내가 계속됩니다.", said().get(0));
        at(37.5444, 127.03);
        app.waitSeconds(1);
        // The first fix at the start point speaks the departure step joined to the distance to the
        // turn, 289.1 m said as 289.
        assertEquals("북쪽 방향으로 출발하세요. 289미터 앞에서 547번 동서길 방면으로 우회전하세요", said().get(1));
        JSONObject moving = last();
        assertEquals(289.1, moving.getDouble("turnDistance"), 0.5);
        assertEquals(941.5, moving.getDouble("remaining"), 0.5);
        assertEquals(14.4, moving.getDouble("speed"), 0.01);
        // ETA uses the 5 km/h walking speed, not the 4 m/s fix speed: 941.5 / 1.389 ≈ 677.9 s.
        assertEquals(677.9, moving.getDouble("etaSeconds"), 0.5);
        // Seven fixes, 40 m apart and 10 s apart, walk north to 280 m, just short of the 289 m
        // turn.
        for (double north = 40; north <= 280; north += 40) {
            app.waitSeconds(10);
            at(37.5444 + north / 110_987, 127.03);
        }
        app.waitSeconds(1);
        assertEquals(0, last().getDouble("bearing"), 0.5);
        // The fix at 200 m lies 89.1 m before the turn, spoken as 90 m; at 280 m, 9.1 m remain and
        // the short "shortly" cue follows.
        assertTrue(said().contains("90미터 앞에서 547번 동서길 방면으로 우회전하세요"));
        assertTrue(said().contains("잠시 후 547번 동서길 방면으로 우회전하세요"));
        // Seventeen fixes walk east; the last, at 680 m, is held to 652 m so it lands on the
        // destination.
        for (double east = 40; east <= 680; east += 40) {
            app.waitSeconds(10);
            at(TURN_LAT, 127.03 + Math.min(east, 652) / 88_180);
        }
        app.waitSeconds(5);
        assertTrue(said().contains("목적지에 도착했습니다"));
        // Arrival ends the service as well as speaking the arrival cue.
        assertNull(NavService.instance);
        JSONObject ended = state(true);
        assertTrue(ended.getBoolean("arrived"));
        // The finished session is kept as one history entry.
        assertEquals(1, ended.getJSONArray("history").length());
    }

    @Test
    public void reroutesOffTheRouteAndWarnsWhenGpsIsLost() throws Exception {
        // After a fix at the start, three fixes each go 40 m further north while sitting 60 m east
        // of the route, which sends guidance off the route.
        start();
        at(37.5444, 127.03);
        for (int i = 1; i <= 3; i++) {
            app.waitSeconds(5);
            at(37.5444 + 40 * i / 110_987.0, 127.03 + 60 / 88_180.0);
        }
        // The new route arrives asynchronously, so the loop sleeps real time and settles until
        // routeVersion reaches 2. It gives up after 100 tries, about 2 s.
        for (int i = 0; i < 100 && NavService.instance.snapshot().getInt("routeVersion") < 2; i++) {
            Thread.sleep(20);
            app.settle();
        }
        app.waitSeconds(1);
        assertEquals("새 경로로 안내합니다", said().get(said().size() - 1));
        assertEquals(2, last().getInt("routeVersion"));
        // The new route starts where the walker left the old one.
        assertEquals(last().getDouble("lat"), NavService.instance.route.getJSONArray("points").getJSONArray(0).getDouble(0), 1e-6);
        // Twenty-five seconds with no fix brings the GPS warning.
        app.waitSeconds(25);
        assertEquals("GPS 신호를 확인하고 있습니다. 위치가 잡히면 안내를 계속합니다.", said().get(said().size() - 1));
        app.waitSeconds(20);
        // Twenty more silent seconds do not repeat the warning.
        assertEquals(1, said().stream().filter(line -> line.startsWith("GPS 신호를")).count());
    }

    @Test
    public void getStateGivesTheLiveOrStoredSessionAndMarksAnInterruptedOne() throws Exception {
        // Before any start the state has no active flag, so optBoolean gives false.
        assertFalse(state(true).optBoolean("active"));
        start();
        JSONObject live = state(true);
        assertTrue(live.getBoolean("active"));
        assertEquals("서울숲", live.getJSONObject("route").getString("name"));
        // The process dies while guiding: the stored state still says active.
        NavStore.write(RuntimeEnvironment.getApplication(), "state", NavService.instance.snapshot());
        NavService.instance = null;
        JSONObject stored = state(true);
        // A stored state that still says active comes back as interrupted and inactive, and is
        // moved into history.
        assertTrue(stored.getBoolean("interrupted"));
        assertFalse(stored.getBoolean("active"));
        assertEquals(1, stored.getJSONArray("history").length());
        // Reading the state a second time does not add another history entry.
        assertEquals(1, state(true).getJSONArray("history").length());
        JSONObject brief = state(false);
        assertFalse(brief.has("route"));
        assertFalse(brief.has("history"));
    }

    @Test
    public void stopVoiceRepeatAndTheNotificationsStop() throws Exception {
        start();
        app.waitSeconds(1);
        call("repeat", null);
        app.waitSeconds(1);
        // Repeat before any fix speaks only the GPS check.
        assertEquals("GPS 위치를 확인하고 있습니다.", said().get(said().size() - 1));
        at(37.5444, 127.03);
        call("repeat", null);
        app.waitSeconds(1);
        // Once a fix has arrived, repeat speaks just the distance to the next turn, without the
        // departure step.
        assertEquals("289미터 앞에서 547번 동서길 방면으로 우회전하세요", said().get(said().size() - 1));
        call("setVoice", new JSONObject().put("enabled", false));
        // The voice setting is echoed in the next navigation event.
        assertFalse(last().getBoolean("voice"));
        call("repeat", null);
        app.waitSeconds(1);
        // With voice off, the last spoken line stays the same.
        assertEquals("289미터 앞에서 547번 동서길 방면으로 우회전하세요", said().get(said().size() - 1));
        // The notification's end action stops the service and ends the session as finished, not
        // interrupted, with the end cue as its last cue.
        app.tap("안내 종료");
        assertNull(NavService.instance);
        JSONObject ended = state(true);
        assertFalse(ended.getBoolean("active"));
        assertFalse(ended.getBoolean("interrupted"));
        assertEquals("길 안내를 종료했습니다", ended.getString("cue"));

        start();
        call("stop", null);
        assertNull(NavService.instance);
        // Stopping through the bridge also records the session, making two history entries.
        assertEquals(2, state(true).getJSONArray("history").length());
        // A stored state marked active and interrupted, with no service running.
        NavStore.write(RuntimeEnvironment.getApplication(), "state", new JSONObject().put("active", true).put("interrupted", true));
        call("stop", null);
        // Stopping with no live session still clears the stored interrupted flag and leaves
        // history stored.
        assertFalse(NavStore.read(RuntimeEnvironment.getApplication(), "state").getBoolean("interrupted"));
        assertNotNull(NavStore.read(RuntimeEnvironment.getApplication(), "history"));
    }
}
