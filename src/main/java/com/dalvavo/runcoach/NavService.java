/*
 * Runs walking or cycling turn-by-turn guidance as a foreground location service. It loads a
 * stored route, validates it, and turns each accepted GPS fix into progress along the route line,
 * spoken turn cues, off-route detection and arrival detection. Location callbacks, the heartbeat
 * and reroute results all run on the main looper. The network fetch for a new route runs on a
 * single worker thread and hands its result back through the main handler. Most state changes end
 * in publish, which emits a JSON snapshot, refreshes the notification and periodically persists
 * the state. finish or onDestroy stores the final state as reached, stopped or interrupted.
 */
package com.dalvavo.runcoach;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioAttributes;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;

import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements LocationListener so the GPS provider can deliver fixes straight to onLocationChanged
 * on the main looper.
 */
public class NavService extends Service implements LocationListener {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private LocationManager manager;
    private TextToSpeech tts;
    private DuckingSpeech speech;
    private PowerManager.WakeLock wake;
    /**
     * Set in onCreate and cleared in onDestroy. It is volatile so other threads see the running
     * service or null.
     */
    public static volatile NavService instance;
    /**
     * Static so the failure message outlives the instance that failed to start.
     */
    public static volatile String startError = "";
    /**
     * Becomes true only after the whole start sequence succeeds. It blocks repeated starts and
     * gates notification refreshes.
     */
    public volatile boolean ready;
    private boolean voice = true, voiceReady = false, finished = false;
    private boolean rerouting = false, offRoute = false, arrived = false, lostSpoken = false;
    /**
     * All of these are wall-clock milliseconds. An offSince of 0 means the runner is not currently
     * off route.
     */
    private long started, lastFix, offSince, lastReroute, lastSave;
    public JSONObject route;
    private JSONArray steps, trace = new JSONArray();
    private double[][] points;
    /**
     * Holds the distance along the route at each point, so the last entry is the total route
     * length.
     */
    private double[] cumulative;
    /**
     * maxProgress is the farthest progress reached so far and feeds the wrong-way check, since
     * progress itself can move backwards.
     */
    private double maxProgress = 0, progress = 0, remaining = 0, toTurn = 0, travelled = 0, speed = 0;
    private double lat = 0, lon = 0, accuracy = 0, mapBearing = 0;
    private boolean hasLast = false, hasBearing = false, initialSpoken = false;
    /**
     * nextStep starts at 1 because step 0 is spoken only as the opening instruction.
     * announcedPhase tracks the highest phase (0 to 2) already spoken for announcedStep.
     */
    private int nextStep = 1, announcedStep = -1, announcedPhase = 0, arrivalFixes = 0, routeVersion = 0;
    private String cue = "GPS 위치를 확인하고 있습니다";
    private String error = "";
    private String sessionId = UUID.randomUUID().toString();

    /**
     * Requires 2 to 50000 points, 2 to 10000 steps, a mode of foot or bike, valid coordinates for
     * every point and for the destination, and finite, non-decreasing step positions. Step
     * positions 0, 120, 120, 340 pass, but 0, 120, 90 fails at the third step. A missing key
     * throws from the JSON getters.
     */
    static void validate(JSONObject route) throws Exception {
        JSONArray rawPoints = route.getJSONArray("points");
        JSONArray rawSteps = route.getJSONArray("steps");
        if (rawPoints.length() < 2 || rawPoints.length() > 50000 || rawSteps.length() < 2 || rawSteps.length() > 10000) {
            throw new Exception("경로 정보가 올바르지 않습니다.");
        }
        String mode = route.getString("mode");
        if (!mode.equals("foot") && !mode.equals("bike")) throw new Exception("도보 또는 자전거를 선택하세요.");
        double before = -1;
        for (int i = 0; i < rawPoints.length(); i++) {
            JSONArray point = rawPoints.getJSONArray(i);
            if (!NavMath.coordinate(point.getDouble(0), point.getDouble(1))) throw new Exception("경로 좌표 오류");
        }
        for (int i = 0; i < rawSteps.length(); i++) {
            double at = rawSteps.getJSONObject(i).getDouble("at");
            if (!Double.isFinite(at) || at < before) throw new Exception("경로 순서 오류");
            before = at;
        }
        if (!NavMath.coordinate(route.getDouble("destLat"), route.getDouble("destLon"))) throw new Exception("목적지 좌표 오류");
    }

    @Override public void onCreate() {
        super.onCreate();
        instance = this;
        started = System.currentTimeMillis();
    }

    @Override public int onStartCommand(Intent intent, int flags, int id) {
        // The stop action is handled before the ready check so the notification's stop button ends
        // a running session.
        if (intent != null && "stop".equals(intent.getAction())) { finish(false); return START_NOT_STICKY; }
        // A second start while guidance is running is ignored and does not reload the route.
        if (ready) return START_NOT_STICKY;
        try {
            // Voice defaults to on when the intent is null or has no voice extra.
            voice = intent == null || intent.getBooleanExtra("voice", true);
            route = NavStore.read(this, "route");
            loadRoute(route);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager nm = getSystemService(NotificationManager.class);
                nm.createNotificationChannel(new NotificationChannel("navigation", "도보·자전거 길 안내", NotificationManager.IMPORTANCE_LOW));
            }
            Notification note = notification("GPS 위치 확인 중");
            // Id 4202 is reused in publish so updates replace this same notification.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(4202, note, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            else startForeground(4202, note);
            // TTS initialises asynchronously. speech is created only on success, so speak stays
            // silent until then, and stays silent for good if initialisation fails.
            tts = new TextToSpeech(this, status -> {
                if (status == TextToSpeech.SUCCESS) {
                    // setLanguage results at or above LANG_AVAILABLE mean Korean speech is usable.
                    voiceReady = tts.setLanguage(Locale.KOREAN) >= TextToSpeech.LANG_AVAILABLE;
                    speech = new DuckingSpeech(this, tts);
                    tts.setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build());
                    speak("길 안내를 시작합니다. 휴대폰 화면을 꺼도 음성 안내가 계속됩니다.");
                    publish();
                }
            });
            wake = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DalvavoRun:Navigation");
            // The timeout is 6 × 60 × 60 × 1000 = 21,600,000 ms. onDestroy releases the lock if it
            // is still held.
            wake.acquire(6L * 60L * 60L * 1000L);
            manager = (LocationManager) getSystemService(LOCATION_SERVICE);
            // Fixes arrive at most once per second with no minimum distance. They are delivered on
            // the main looper, the same thread as the handler posts.
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this, Looper.getMainLooper());
            ready = true;
            publish();
            // The heartbeat first runs after 5 s and then reposts itself.
            main.postDelayed(heartbeat, 5000);
        } catch (Exception error) {
            startError = "길 안내 시작 실패: " + error.getMessage();
            this.error = startError;
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    private void loadRoute(JSONObject route) throws Exception {
        // 안내 좌표를 바꾸기 전에 형식·개수·단계 순서·좌표 범위를 검증해 손상된 경로가
        // 진행률과 턴 계산을 오염시키지 못하게 한다.
        validate(route);
        JSONArray rawPoints = route.getJSONArray("points");
        points = new double[rawPoints.length()][2];
        for (int i = 0; i < rawPoints.length(); i++) {
            points[i][0] = rawPoints.getJSONArray(i).getDouble(0);
            points[i][1] = rawPoints.getJSONArray(i).getDouble(1);
        }
        cumulative = NavMath.cumulative(points);
        steps = route.getJSONArray("steps");
        // Before the first matched fix, the remaining distance is the whole route length.
        remaining = cumulative[cumulative.length - 1];
        // Per-route counters reset here. travelled and trace are left alone, so they span
        // reroutes.
        progress = 0; maxProgress = 0; initialSpoken = false; nextStep = 1; announcedStep = -1; announcedPhase = 0; arrivalFixes = 0;
        // Bumped on every load so a listener can tell that a reroute replaced the route.
        routeVersion++;
        this.route = route;
    }

    private Notification notification(String message) {
        // The distinct request codes 2 and 3 keep the open and stop PendingIntents from replacing
        // each other.
        PendingIntent open = PendingIntent.getActivity(this, 2, new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent stop = PendingIntent.getService(this, 3, new Intent(this, NavService.class).setAction("stop"), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(this, "navigation") : new Notification.Builder(this);
        return builder.setSmallIcon(android.R.drawable.ic_menu_directions)
            .setContentTitle("런 · " + (route != null && "bike".equals(route.optString("mode")) ? "자전거" : "도보") + " 길 안내")
            .setContentText(message)
            .setContentIntent(open)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .addAction(android.R.drawable.ic_menu_close_clear_cancel, "안내 종료", stop)
            .build();
    }

    /**
     * Synchronized together with snapshot, so a snapshot never sees a half-updated fix.
     */
    @Override public synchronized void onLocationChanged(Location location) {
        if (finished) return;
        // Accuracy is recorded even for a fix that is rejected next, so the display still shows
        // current accuracy.
        accuracy = location.getAccuracy();
        long now = System.currentTimeMillis();
        // A fix with no accuracy, or one that NavMath.usable rejects from its accuracy and age in
        // nanoseconds, only updates the cue.
        if (!location.hasAccuracy() || !NavMath.usable(location.getAccuracy(), SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos())) {
            cue = "GPS 정확도 확인 중 · 방향 안내를 기다려 주세요";
            publish();
            return;
        }
        // 30초 안에 초속 25미터를 넘는 이동은 GPS 튐으로 보고 버린다.
        double elapsedLast = hasLast ? (location.getElapsedRealtimeNanos() - lastTime) / 1_000_000_000.0 : 0;
        double step = hasLast ? lastLocation.distanceTo(location) : 0;
        // For example, a 300 m jump in 10 s is 30 m/s and is dropped. After a gap of 30 s or more
        // there is no speed limit, and a non-positive interval is dropped. lastLocation moves only
        // on steps of 3 m or more, so the interval is measured from the last stored point.
        if (hasLast && (elapsedLast <= 0 || elapsedLast < 30 && step / elapsedLast > 25)) return;
        // 방향 기준점을 모든 위치로 갱신하면 3미터 간격 원시 좌표가 거의 같은 곳에서 여러 번 도착해도
        // 지도가 빠르게 회전한다. 여기서는 Android가 직접 제공한 속도별 방향을 우선 사용하고, 그 값이
        // 없을 때만 충분한 이동과 정확도를 가진 기준점에서 긴 구간 방향을 계산한다.
        if (directionAnchor == null) directionAnchor = new Location(location);
        double anchorElapsed = (location.getElapsedRealtimeNanos() - directionAnchor.getElapsedRealtimeNanos()) / 1_000_000_000.0;
        // Live bearing requires at least 0.7 m/s (about 2.5 km/h). On Android O and later, a
        // reported bearing accuracy must also be within 35°.
        boolean reliableLiveBearing = location.hasBearing() && location.hasSpeed() && location.getSpeed() >= 0.7f;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            reliableLiveBearing = reliableLiveBearing && (!location.hasBearingAccuracy() || location.getBearingAccuracyDegrees() <= 35);
        }
        if (reliableLiveBearing) {
            mapBearing = (location.getBearing() + 360) % 360;
            hasBearing = true; bearingTime = now;
            directionAnchor = new Location(location);
        } else if (anchorElapsed > 0 && anchorElapsed <= 30 && directionAnchor.distanceTo(location) >= Math.max(8f, Math.max(directionAnchor.getAccuracy(), location.getAccuracy()))) {
            mapBearing = (directionAnchor.bearingTo(location) + 360) % 360; hasBearing = true; bearingTime = now;
            directionAnchor = new Location(location);
        } else if (anchorElapsed > 30) {
            directionAnchor = new Location(location);
        }
        // Read before lastFix is overwritten, because the lookahead needs the time since the
        // previous fix.
        long previousFix = lastFix;
        lat = location.getLatitude();
        lon = location.getLongitude();
        lastFix = now;
        lostSpoken = false;
        // The speed is converted from m/s to km/h.
        speed = location.hasSpeed() ? Math.max(0, location.getSpeed() * 3.6) : 0;
        // Only the first fix or a move of 3 m or more extends the trace and the distance
        // travelled. Distance after a gap of 30 s or more is not counted, and the trace is capped
        // at 20000 points.
        if (!hasLast || step >= 3.0) {
            if (hasLast && elapsedLast < 30) travelled += step;
            lastLocation = location; lastTime = location.getElapsedRealtimeNanos();
            hasLast = true;
            if (trace.length() < 20000) trace.put(new JSONArray().put(Double.valueOf(lat)).put(Double.valueOf(lon)));
        }

        // The lookahead allows 25 m/s since the previous fix plus 80 m, clamped to 200 to 1500 m.
        // A 4 s gap gives 180, raised to 200. A 60 s gap gives 1580, capped to 1500.
        double lookahead = Math.max(200, previousFix > 0 ? Math.min(1_500, (now - previousFix) / 1000.0 * 25 + 80) : 200);
        // The match window runs from 100 m behind the current progress to the lookahead, capped at
        // the route length.
        NavMath.Match match = NavMath.match(points, cumulative, lat, lon, Math.max(0, progress - 100), Math.min(cumulative[cumulative.length - 1], progress + lookahead));
        // The threshold scales with GPS accuracy: 30 m accuracy gives 45 m, and anything at or
        // below about 23 m stays at 35 m.
        double threshold = Math.max(35, accuracy * 1.5);
        offRoute = match.gap > threshold || NavMath.wrongWay(match.along, maxProgress, accuracy);
        if (offRoute) {
            arrivalFixes = 0;
            if (offSince == 0) offSince = now;
            cue = rerouting ? "경로를 다시 찾고 있습니다" : "경로에서 벗어났습니다";
            // A reroute starts only after 8 s continuously off route, with none in flight and at
            // least 60 s since the last attempt.
            if (now - offSince >= 8_000 && !rerouting && now - lastReroute >= 60_000) reroute();
            publish();
            return;
        } else {
            offSince = 0;
            // While a new route is being fetched, on-route fixes do not move progress, because the
            // route is about to be replaced.
            if (rerouting) {
                cue = "경로를 다시 찾고 있습니다";
                publish();
                return;
            }
        }

        progress = match.along;
        maxProgress = Math.max(maxProgress, progress);
        remaining = Math.max(0, cumulative[cumulative.length - 1] - progress);
        double destGap = NavMath.distance(lat, lon, points[points.length - 1][0], points[points.length - 1][1]);
        // Counts consecutive fixes within 30 m of the route end by progress and within 25 m of the
        // last point in a straight line. Any other fix resets the count.
        if (remaining <= 30 && destGap <= 25) arrivalFixes++; else arrivalFixes = 0;
        if (NavMath.arrived(remaining, destGap, arrivalFixes)) {
            arrived = true;
            cue = "목적지에 도착했습니다";
            speak(cue);
            // finished is set at once so later fixes are ignored. The 4.5 s delay lets the arrival
            // speech play before finish.
            main.postDelayed(() -> finish(true), 4500);
            finished = true;
            publish();
            return;
        }

        try {
            while (nextStep < steps.length() - 1 && steps.getJSONObject(nextStep).getDouble("at") < progress - 12) nextStep++;
            JSONObject next = steps.getJSONObject(nextStep);
            toTurn = Math.max(0, next.getDouble("at") - progress);
            cue = next.getString("text");
            boolean bike = "bike".equals(route.optString("mode"));
            // On foot, phase 2 starts within 25 m and phase 1 within 100 m. By bike these are 45 m
            // and 200 m.
            int phase = toTurn <= (bike ? 45 : 25) ? 2 : toTurn <= (bike ? 200 : 100) ? 1 : 0;
            // A new step resets the phase so its announcements can play again.
            if (announcedStep != nextStep) { announcedStep = nextStep; announcedPhase = 0; }
            if (!initialSpoken) {
                initialSpoken = true;
                // The first announcement joins step 0's text with the distance to the next turn.
                speak(steps.getJSONObject(0).getString("text") + ". " + Math.round(toTurn) + "미터 앞에서 " + cue);
                announcedPhase = phase;
            } else if (phase > announcedPhase) {
                // Because the phase only rises, each phase is spoken at most once per step. Phase
                // 1 rounds to tens of metres, so 87 m is spoken as 90.
                speak(phase == 2 ? "잠시 후 " + cue : (Math.round(toTurn / 10.0) * 10) + "미터 앞에서 " + cue);
                announcedPhase = phase;
            }
        } catch (Exception error) {
            this.error = "방향 안내 정보를 읽지 못했습니다.";
        }
        publish();
    }

    private Location lastLocation;
    private Location directionAnchor;
    private long lastTime, bearingTime;

    /**
     * Position and route are captured before the hand-off so the fetch uses the values at trigger
     * time. Results go back through the main handler and are dropped once guidance has finished.
     */
    private void reroute() {
        rerouting = true;
        lastReroute = System.currentTimeMillis();
        speak("경로를 벗어났습니다. 현재 위치에서 다시 찾습니다.");
        double startLat = lat, startLon = lon;
        JSONObject previous = route;
        worker.execute(() -> {
            try {
                JSONObject next = NavRouting.fetch(
                    startLat,
                    startLon,
                    previous.getDouble("destLat"),
                    previous.getDouble("destLon"),
                    previous.getString("mode"),
                    previous.optString("name", "목적지")
                );
                main.post(() -> {
                    if (finished) return;
                    try {
                        // The new route keeps the previous destination address.
                        next.put("destAddress", previous.optString("destAddress"));
                        loadRoute(next);
                        NavStore.write(this, "route", next);
                        error = "";
                        cue = "새 경로로 안내합니다";
                        speak(cue);
                    } catch (Exception error) {
                        this.error = "새 경로 저장에 실패했습니다.";
                    }
                    // Runs even if the save fails. Resetting offSince restarts the 8 s off-route
                    // timer against the new route.
                    rerouting = false; offSince = 0; publish();
                });
            } catch (Exception error) {
                main.post(() -> {
                    if (finished) return;
                    // lastReroute was already set, so the next attempt waits at least 60 s.
                    rerouting = false;
                    this.error = "재탐색 실패 · 인터넷을 확인하세요. 1분 후 다시 시도합니다.";
                    cue = this.error;
                    speak("경로를 다시 찾지 못했습니다. 인터넷 연결을 확인하세요.");
                    publish();
                });
            }
        });
    }
    /**
     * Any JSON error is swallowed, so the caller may get a partly filled object.
     */
    public synchronized JSONObject snapshot() {
        JSONObject value = new JSONObject();
        try {
            value.put("active", ready && !finished);
            value.put("arrived", arrived);
            value.put("id", sessionId);
            value.put("name", route == null ? "" : route.optString("name"));
            value.put("address", route == null ? "" : route.optString("destAddress"));
            value.put("mode", route == null ? "foot" : route.optString("mode"));
            value.put("cue", cue);
            value.put("error", error);
            value.put("remaining", remaining);
            value.put("turnDistance", toTurn);
            value.put("step", nextStep);
            value.put("routeVersion", routeVersion);
            value.put("progress", progress);
            value.put("travelled", travelled);
            value.put("seconds", (System.currentTimeMillis() - started) / 1000);
            value.put("started", started);
            value.put("lat", lat);
            value.put("lon", lon);
            value.put("accuracy", accuracy);
            value.put("lastFix", lastFix);
            value.put("speed", speed);
            value.put("bearing", mapBearing);
            // A bearing older than 20 s is reported as unavailable.
            value.put("hasBearing", hasBearing && System.currentTimeMillis() - bearingTime < 20000);
            value.put("offRoute", offRoute);
            value.put("rerouting", rerouting);
            value.put("voice", voice);
            value.put("voiceReady", voiceReady);
            // The route duration is scaled by the fraction still remaining. With 1200 s over 3000
            // m and 1500 m left, this gives 600 s. The max of 1 guards against a zero-length
            // route.
            value.put("etaSeconds", route == null ? 0 : route.optDouble("duration") * remaining / Math.max(1, cumulative[cumulative.length - 1]));
        } catch (Exception ignored) {}
        return value;
    }

    private void publish() {
        JSONObject value = snapshot();
        NavPlugin.emit(value);
        // Not updated before ready, so no notification appears before startForeground.
        if (ready) ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(4202, notification(cue));
        long now = System.currentTimeMillis();
        // Saves are throttled to one every 5 s, but a finished session always saves.
        if (now - lastSave > 5000 || finished) {
            lastSave = now;
            try {
                value.put("trace", trace);
                NavStore.write(this, "state", value);
            } catch (Exception e) {
                // 표시와 음성 안내는 계속 유지하되 저장 공간 문제를 알린다.
                error = "이동 기록 저장 공간을 확인하세요.";
            }
        }
    }

    public void setVoice(boolean value) {
        voice = value;
        // Turning voice off also stops any speech in progress.
        if (!voice && speech != null) speech.stop();
        publish();
    }

    public void repeat() {
        // A position is fresh when the last fix is no older than 20 s. Otherwise only the waiting
        // message is spoken.
        boolean fresh = lastFix != 0 && System.currentTimeMillis() - lastFix <= 20_000;
        speak(fresh ? (offRoute || arrived ? cue : Math.round(toTurn) + "미터 앞에서 " + cue) : "GPS 위치를 확인하고 있습니다.");
    }

    private void speak(String value) {
        if (voice && voiceReady && speech != null) speech.speak(value);
    }

    // GPS가 오래 끊기면 화면과 저장 기록에 대기 상태를 남긴다. 위치가 복구되면 수신 콜백이
    // 안내선을 다시 계산해 덮어쓴다.
    private final Runnable heartbeat = new Runnable() {
        @Override public void run() {
            if (finished) return;
            // lastFix starts at 0, so with no fix yet the first heartbeat already reports waiting.
            // lostSpoken keeps the spoken warning to once, until an accepted fix clears it.
            if (System.currentTimeMillis() - lastFix > 20_000) {
                cue = "GPS 신호 대기 · 위치를 확인하고 있습니다";
                if (!lostSpoken) { speak("GPS 신호를 확인하고 있습니다. 위치가 잡히면 안내를 계속합니다."); lostSpoken = true; }
                publish();
            }
            main.postDelayed(this, 5000);
        }
    };

    @Override public void onProviderEnabled(String provider) {}
    @Override public void onProviderDisabled(String provider) {
        // Zeroing lastFix makes repeat and the heartbeat treat the position as stale.
        lastFix = 0;
        cue = "휴대폰 위치가 꺼졌습니다";
        speak("휴대폰 위치가 꺼졌습니다. 길 안내를 위해 위치를 켜세요.");
        publish();
    }
    @Override public void onStatusChanged(String provider, int status, Bundle extras) {}

    public void finish(boolean reached) {
        // Set first so pending reroute results and later fixes are ignored, and onDestroy does not
        // mark the session interrupted.
        finished = true;
        // A stop within the delay after an arrival keeps the session reached.
        arrived = arrived || reached;
        cue = arrived ? "목적지에 도착했습니다" : "길 안내를 종료했습니다";
        try {
            JSONObject value = snapshot();
            value.put("active", false);
            value.put("interrupted", false);
            value.put("trace", trace);
            // The final state is written with interrupted false and also appended to history.
            NavStore.write(this, "state", value);
            NavStore.history(this, value);
        } catch (Exception e) {
            // 저장에 실패해도 종료는 계속하고 실패 안내만 남긴다.
            error = "기록 저장 실패 · 저장 공간을 확인하세요.";
        }
        // Emitted after the save so listeners see the closing cue and error.
        NavPlugin.emit(snapshot());
        stopSelf();
    }

    @Override public void onDestroy() {
        // Drops the pending heartbeat and any delayed arrival finish.
        main.removeCallbacksAndMessages(null);
        worker.shutdownNow();
        if (manager != null) manager.removeUpdates(this);
        if (speech != null) speech.stop();
        if (tts != null) { tts.stop(); tts.shutdown(); }
        if (wake != null && wake.isHeld()) wake.release();
        // Reaching here without finish means the service was destroyed mid-session, so the state
        // is saved as interrupted.
        if (!finished) {
            try {
                JSONObject value = snapshot();
                value.put("active", false);
                value.put("interrupted", true);
                value.put("trace", trace);
                NavStore.write(this, "state", value);
            } catch (Exception ignored) {}
        }
        ready = false;
        instance = null;
        stopForeground(true);
        super.onDestroy();
    }

    /**
     * Not bindable. Other components reach the running service through the static instance.
     */
    @Override public IBinder onBind(Intent intent) { return null; }
}
