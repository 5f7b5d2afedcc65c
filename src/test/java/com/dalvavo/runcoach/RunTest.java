/*
 * Drives the RunSensors plugin and RunService through Session as the web layer does. It calls
 * bridge methods, feeds GPS fixes and taps, and advances virtual time. The step helper moves a
 * shared latitude north by a chosen distance after waiting, so runFor can build steady runs.
 * Assertions then read spoken lines, gps and sensorError events, getState and the stored run. The
 * tests cover locating, starting, tracking, voice coaching, auto pause, goal end, notification
 * actions and recovery after the process dies.
 */
package com.dalvavo.runcoach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.SystemClock;
import android.provider.Settings;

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
import org.robolectric.shadows.ShadowActivity;

/** The "RunSensors" run jobs and RunService, driven through the bridge as the web layer does. */
@RunWith(RobolectricTestRunner.class)
public class RunTest {
    /** Metres per degree of latitude at 37.5 degrees, as Location.distanceTo measures them. */
    private static final double METRES_PER_DEGREE = 110_987;
    /**
     * The listener ignores each line; tests read app.lines instead.
     */
    private final Session app = Session.launch(line -> {});
    /**
     * The current latitude, shared by every step call and only ever advanced by step, except where
     * a test resets it.
     */
    private double lat = 37.5;

    @Before
    public void listen() throws Exception {
        // Subscribing is what puts gps and sensorError events into app.lines for events to find.
        app.listen("RunSensors", "gps");
        app.listen("RunSensors", "sensorError");
    }

    @After
    public void close() {
        app.close();
    }

    /**
     * Takes end and pace pairs, every segment with a heart-rate ceiling of 175, and passes the
     * segments as a JSON string rather than an array.
     */
    private static JSONObject plan(double... endAndPace) throws Exception {
        JSONArray segments = new JSONArray();
        for (int i = 0; i < endAndPace.length; i += 2) {
            segments.put(new JSONObject().put("end", endAndPace[i]).put("pace", endAndPace[i + 1]).put("hrHigh", 175));
        }
        return new JSONObject().put("segments", segments.toString());
    }

    private JSONObject call(String method, JSONObject options) throws Exception {
        return app.call("RunSensors", method, options);
    }

    private JSONObject state() throws Exception {
        return call("getState", null).getJSONObject("resolved");
    }

    /** Waits, then moves north and hands the fix to the GPS provider. */
    private void step(double seconds, double metres, JSONObject extra) throws Exception {
        app.waitSeconds(seconds);
        lat += metres / METRES_PER_DEGREE;
        // Speed is metres over seconds, or 0 for a zero-second step such as the first fix of a
        // run.
        JSONObject fix = new JSONObject().put("lat", lat).put("lon", 127.0).put("accuracy", 5).put("speed", seconds > 0 ? metres / seconds : 0)
                .put("altitude", 20).put("verticalAccuracy", 3);
        // Extra keys overwrite the defaults, which is how tests set altitude, accuracy, age or
        // speed.
        for (java.util.Iterator<String> keys = extra == null ? java.util.Collections.emptyIterator() : extra.keys(); keys.hasNext(); ) {
            String key = keys.next();
            fix.put(key, extra.get(key));
        }
        app.fix(fix);
    }

    /** At 300 s/km: 16.67 m every 5 s. */
    private void runFor(int fixes) throws Exception {
        for (int i = 0; i < fixes; i++) step(5, 1000 / 60.0, null);
    }

    private List<String> said() {
        List<String> said = new ArrayList<>();
        for (JSONObject line : app.lines) if (line.has("spoken")) said.add(line.optString("spoken"));
        return said;
    }

    private List<JSONObject> events(String name) {
        List<JSONObject> events = new ArrayList<>();
        for (JSONObject line : app.lines) if (name.equals(line.optString("event"))) events.add(line.optJSONObject("data"));
        return events;
    }

    @Test
    public void notificationsAndSettingsScreens() throws Exception {
        // Resolves with enabled true.
        assertTrue(call("requestRunNotifications", null).getJSONObject("resolved").getBoolean("enabled"));
        call("openLocationSettings", null);
        call("openAppSettings", null);
        // The two settings screens open in call order, the app details screen carrying the app's
        // package URI.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, app.started.get(0).getAction());
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, app.started.get(1).getAction());
        assertEquals("package:com.dalvavo.runcoach", app.started.get(1).getDataString());
    }

    @Test
    public void locateAnswersFromTheCacheOrTheFirstUsableLiveFix() throws Exception {
        LocationManager manager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        Location cached = new Location(LocationManager.NETWORK_PROVIDER);
        cached.setLatitude(37.55);
        cached.setLongitude(126.97);
        cached.setAccuracy(300);
        // A network fix 60 s old with 300 m accuracy.
        cached.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() - 60_000_000_000L);
        shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, cached);
        // A plain locate answers from that cached fix.
        JSONObject approximate = call("locate", null).getJSONObject("resolved");
        assertEquals(37.55, approximate.getDouble("latitude"), 1e-9);
        assertEquals(300, approximate.getDouble("accuracy"), 1e-9);

        // The cached fix is too coarse for precise mode: the first usable live fix answers.
        assertNull(call("locate", new JSONObject().put("precise", true)));
        // A second precise request is refused while the first waits.
        assertTrue(call("locate", new JSONObject().put("precise", true)).getString("rejected").startsWith("위치를 확인 중입니다"));
        // A 60 m fix is still too coarse; the 12 m one resolves the pending request.
        app.fix(new JSONObject().put("lat", 37.5).put("lon", 127.0).put("accuracy", 60));
        app.waitSeconds(1);
        app.fix(new JSONObject().put("lat", 37.51).put("lon", 127.01).put("accuracy", 12));
        JSONObject precise = app.lines.get(app.lines.size() - 1).getJSONObject("resolved");
        assertEquals(37.51, precise.getDouble("latitude"), 1e-9);
    }

    @Test
    public void locateRejectsWithoutAFixGrantOrLocation() throws Exception {
        assertNull(call("locate", new JSONObject().put("precise", true)));
        // With no fix at all, the precise request is rejected within 20 s.
        app.waitSeconds(20);
        assertTrue(app.lines.get(app.lines.size() - 1).getString("rejected").startsWith("경로는 준비됐습니다"));

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        assertNull(call("locate", null));
        ShadowActivity.PermissionsRequest asked = shadowOf(app.activity.get()).getLastRequestedPermission();
        // Denying both permissions in the request's answer rejects the pending locate.
        app.activity.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] { PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED });
        app.settle();
        assertTrue(app.lines.get(app.lines.size() - 1).getString("rejected").startsWith("위치 권한을 허용하거나"));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).setLocationEnabled(false);
        // With permission granted but location off, locate is rejected at once.
        assertTrue(call("locate", null).getString("rejected").startsWith("휴대폰 위치 설정을 켜거나"));
    }

    @Test
    public void startGpsRunsTheServiceInTheForegroundOnce() throws Exception {
        JSONObject options = plan(600, 300, 1200, 330).put("voiceInterval", 500).put("paceWindow", 100)
                .put("autoPause", true).put("voiceDetails", true).put("strategyComparison", true).put("recovery", true);
        JSONObject snapshot = call("startGps", options).getJSONObject("resolved");
        assertTrue(snapshot.getBoolean("active"));
        // The target is the last segment's end, 1200 m.
        assertEquals(1200, snapshot.getDouble("targetMeters"), 0);
        assertNotNull(RunService.instance);
        // The run's foreground notification uses id 4201, apart from navigation's 4202.
        assertEquals(4201, shadowOf(RunService.instance).getLastForegroundNotificationId());
        assertTrue(call("getState", null).getJSONObject("resolved").getBoolean("voice"));
        // A second start while running is refused.
        assertEquals("진행 중인 러닝 또는 길 안내를 먼저 종료하세요.", call("startGps", options).getString("rejected"));

        call("stopGps", null);
        // After stopGps the stopped run stays stored until acknowledged, and a new start is
        // refused meanwhile.
        assertTrue(call("startGps", options).getString("rejected").startsWith("이전 러닝의 자동 저장 기록을 먼저 복구해"));
    }

    @Test
    public void tracksDistanceLapsSplitsElevationAndPace() throws Exception {
        call("startGps", plan(5000, 300));
        // A zero-second, zero-metre step places the first fix without moving.
        step(0, 0, null);
        // The climb lifts 0.5 m a fix over the first kilometre.
        for (int i = 1; i <= 63; i++) step(5, 1000 / 60.0, new JSONObject().put("altitude", 20 + Math.min(i, 60) * 0.5));
        JSONObject run = events("gps").get(events("gps").size() - 1);
        assertEquals(1050, run.getDouble("meters"), 1);
        assertEquals(315, run.getDouble("seconds"), 0.01);
        JSONObject lap = run.getJSONArray("laps").getJSONObject(0);
        assertEquals(1, run.getJSONArray("laps").length());
        assertEquals(300, lap.getDouble("seconds"), 0.5);
        assertEquals(300, lap.getDouble("cumulative"), 0.5);
        // Ascent is expected above 20 m and at most 30 m, not exactly the 30 m climbed.
        assertTrue(lap.getDouble("ascent") > 20 && lap.getDouble("ascent") <= 30);
        assertEquals(0, lap.getDouble("descent"), 0);
        JSONArray splits = run.getJSONArray("splits200");
        // 1050 m holds five whole 200 m splits, each 60 s at 300 s/km.
        assertEquals(5, splits.length());
        for (int i = 0; i < 5; i++) {
            assertEquals(200 * (i + 1), splits.getJSONObject(i).getDouble("endMeters"), 0);
            assertEquals(60, splits.getJSONObject(i).getDouble("seconds"), 0.5);
            assertTrue(splits.getJSONObject(i).getBoolean("valid"));
        }
        // One elevation point per fix: the start plus 63.
        assertEquals(64, run.getJSONArray("elevationPoints").length());
        assertEquals(300, run.getDouble("pace"), 2);
        assertEquals(300, run.getDouble("lapPace"), 2);
        // 3.33 m/s is 12 km/h.
        assertEquals(12, run.getDouble("speed"), 0.1);

        // A jump faster than 12 m/s, a coarse fix and a stale one add nothing.
        double kept = lat;
        // 100 m in 5 s is 20 m/s; resetting lat afterwards makes the next fix start from the last
        // kept point.
        step(5, 100, null);
        lat = kept;
        step(5, 16, new JSONObject().put("accuracy", 50));
        lat = kept;
        step(5, 16, new JSONObject().put("age", 20));
        assertEquals(1050, state().getDouble("meters"), 1);

        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        app.settle();
        // Turning the GPS provider off sends a sensorError message and resets lastFix to 0.
        assertEquals("GPS가 꺼졌습니다. 위치 설정을 켜세요.", events("sensorError").get(0).getString("message"));
        assertEquals(0, state().getLong("lastFix"));
    }

    @Test
    public void coachesByVoiceWithDuckingAndStaysQuietWhilePaused() throws Exception {
        call("startGps", plan(600, 300, 1200, 330).put("voiceInterval", 200));
        step(0, 0, null);
        // 59 fixes reach 983.3 m at 295 s; the next step adds 17.17 m.
        runFor(59);
        int before = said().size();
        step(5, 1000 / 60.0 + 0.5, null);
        // 1000.5 m in 300 s: the kilometre cue waits 180 ms for the ducked audio focus.
        assertEquals(before, said().size());
        app.waitSeconds(0.2);
        List<String> said = said();
        assertEquals("최근 구간 페이스 5분 0초입니다.", said.get(0));
        // Pace cues at 200, 400, 600 and 800 m take places 0 to 3. The kilometre cue is fifth and
        // absorbs the pace cue due at 1000 m.
        assertEquals(4, said.indexOf("1킬로미터 완료. 누적 평균 페이스, 킬로미터당 5분 0초입니다."));
        AudioManager audio = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
        // Speaking asks for transient, duckable audio focus and then gives it back.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, shadowOf(audio).getLastAudioFocusRequest().durationHint);
        assertNotNull(shadowOf(audio).getLastAbandonedAudioFocusRequest());

        call("pauseGps", new JSONObject().put("paused", true));
        int paused = said().size();
        // Thirty fixes, 150 s and 500 m, pass while paused with nothing spoken.
        runFor(30);
        assertEquals(paused, said().size());
    }

    @Test
    public void strategyComparisonSpeaksAgainstThePlan() throws Exception {
        // The plan runs 300 m at 360 s/km, then to 1000 m at 300 s/km.
        call("startGps", plan(300, 360, 1000, 300).put("strategyComparison", true));
        step(0, 0, null);
        // 25 fixes reach 416.7 m, past the first 200 m cue; the 0.2 s wait covers the ducking
        // delay.
        runFor(25);
        app.waitSeconds(0.2);
        // The 200 m window lies in the 360 s/km segment, so 300 s/km is a minute faster.
        assertEquals("목표 페이스보다 60초 빠릅니다.", said().get(0));
    }

    @Test
    public void recoveryFollowsThePlanAndTheTerrain() throws Exception {
        // Planned time is 180 s for the first 600 m plus 198 s for the next 600 m, 378 s in all.
        call("startGps", plan(600, 300, 1200, 330).put("recovery", true));
        step(0, 0, null);
        runFor(18);
        // 300 m in 90 s is on plan; 288 s are left for 900 m.
        assertEquals("계획대로 달리고 있습니다. 남은 거리의 필요 평균 페이스는 5분 20초입니다. 무리한 가속은 피하세요.",
                state().getString("recoveryCue"));
        // Twelve fixes each climb 1 m per 16.67 m, a 6% grade. The terrain cue then replaces the
        // recovery cue.
        for (int i = 1; i <= 12; i++) step(5, 1000 / 60.0, new JSONObject().put("altitude", 20 + i));
        JSONObject climbing = state();
        assertEquals("오르막 · 평지 목표보다 호흡과 심박을 우선하세요", climbing.getString("terrainCue"));
        assertEquals(climbing.getString("terrainCue"), climbing.getString("recoveryCue"));
    }

    @Test
    public void pausesByItselfWhenStandingStill() throws Exception {
        call("startGps", plan(5000, 300).put("autoPause", true));
        // Twenty seconds at 3 m/s keep the run live.
        for (int i = 0; i < 20; i++) step(1, 3, null);
        assertFalse(state().getBoolean("autoPaused"));
        // Nine still fixes with speed 0 are enough to pause it.
        for (int i = 0; i < 9; i++) step(1, 0, new JSONObject().put("speed", 0));
        JSONObject stopped = state();
        assertTrue(stopped.getBoolean("autoPaused"));
        assertTrue(stopped.getBoolean("paused"));
        for (int i = 0; i < 20; i++) step(1, 0, new JSONObject().put("speed", 0));
        // While auto-paused, elapsed seconds do not grow.
        assertEquals(stopped.getDouble("seconds"), state().getDouble("seconds"), 0);
        for (int i = 0; i < 4; i++) step(1, 3, null);
        JSONObject moving = state();
        assertFalse(moving.getBoolean("autoPaused"));
        // Elapsed seconds stay within 0.01 s of the stopped value even after the four moving fixes
        // that resume the run.
        assertEquals(stopped.getDouble("seconds"), moving.getDouble("seconds"), 0.01);
    }

    @Test
    public void endsByItselfAtTheGoal() throws Exception {
        call("startGps", plan(170, 300));
        step(0, 0, null);
        // 40 m steps every 8 s: the step from 160 m to 200 m crosses 170 m a quarter of the way in.
        for (int i = 0; i < 5; i++) step(8, 40, null);
        assertNull(RunService.instance);
        JSONObject last = events("gps").get(events("gps").size() - 1);
        assertFalse(last.getBoolean("active"));
        assertTrue(last.getBoolean("goalReached"));
        assertEquals(170, last.getDouble("meters"), 0);
        // The crossing step runs from 32 s to 40 s, so a quarter of the way in is 34 s; meters is
        // held to the 170 m goal.
        assertEquals(34, last.getDouble("seconds"), 0.05);
        // The automatic end stores the run with the same runId and the goal distance.
        JSONObject stored = RunStore.read(RuntimeEnvironment.getApplication());
        assertEquals(last.getString("runId"), stored.getString("runId"));
        assertEquals(170, stored.getDouble("meters"), 0);
    }

    @Test
    public void notificationShowsTheRunAndItsActionsPauseAndFinish() throws Exception {
        call("startGps", plan(5000, 300));
        step(0, 0, null);
        runFor(6);
        JSONObject shown = null;
        for (JSONObject line : app.lines) if (line.has("notification")) shown = line.getJSONObject("notification");
        assertEquals("런 · 측정 중", shown.getString("title"));
        // Six fixes give 100 m in 30 s at 5:00 per km, with no heart-rate reading.
        assertEquals("0.10 km · 0:30 · 페이스 5분 0초 · 심박 —", shown.getString("text"));
        app.tap("일시정지");
        assertTrue(state().getBoolean("paused"));
        app.tap("계속 달리기");
        assertFalse(state().getBoolean("paused"));
        // Ending from the notification first asks for confirmation; answering yes stops the
        // service and marks the run finished by the user.
        app.tap("종료 · 저장");
        JSONObject dialog = app.lines.get(app.lines.size() - 1).getJSONObject("dialog");
        assertEquals("러닝을 종료하고 저장할까요?", dialog.getString("title"));
        app.tap("네");
        assertNull(RunService.instance);
        assertTrue(state().getBoolean("finishedByUser"));
    }

    @Test
    public void pauseStopStateAndAcknowledge() throws Exception {
        call("startGps", plan(5000, 300));
        call("pauseGps", new JSONObject().put("paused", true));
        assertTrue(state().getBoolean("paused"));
        call("pauseGps", new JSONObject().put("paused", false));
        assertFalse(state().getBoolean("paused"));
        // Stopping resolves with the ended run, finished by the user.
        JSONObject stopped = call("stopGps", null).getJSONObject("resolved");
        assertFalse(stopped.getBoolean("active"));
        assertTrue(stopped.getBoolean("finishedByUser"));
        String runId = stopped.getString("runId");
        assertEquals(runId, state().getString("runId"));
        // Acknowledging a different id leaves the stored run; only its own id removes it.
        call("acknowledgeRun", new JSONObject().put("runId", "another"));
        assertEquals(runId, state().getString("runId"));
        call("acknowledgeRun", new JSONObject().put("runId", runId));
        assertFalse(state().has("runId"));
    }

    @Test
    public void aRunLeftByADeadProcessComesBackInterrupted() throws Exception {
        String runId = call("startGps", plan(5000, 300)).getJSONObject("resolved").getString("runId");
        step(0, 0, null);
        runFor(3);
        // The process dies: no service, nothing in memory; only active-run.json is left.
        RunService.instance = null;
        // Clearing lastState leaves only the stored run for getState to read.
        RunService.lastState = new com.getcapacitor.JSObject();
        JSONObject stored = state();
        assertEquals(runId, stored.getString("runId"));
        assertTrue(stored.getBoolean("interrupted"));
        assertFalse(stored.getBoolean("active"));
    }
}
