/*
 * Records a GPS run as an Android foreground service, started by an intent that carries plan
 * segments and coaching options. onStartCommand builds the foreground notification, asks for GPS
 * fixes every second on the main looper, takes a wake lock and starts a 3-second heartbeat. Each
 * accepted fix in onLocationChanged updates distance, moving time, laps, 200 m splits, elevation
 * and the map path, then runs coach() for spoken cues and publish(). publish() writes a
 * checkpoint, stores lastState, sends it to the plugins and refreshes the notification. Other
 * classes reach the running service through the static instance, and onDestroy fixes the end time
 * and publishes one last snapshot.
 */
package com.dalvavo.runcoach;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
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

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import java.io.IOException;
import java.util.LinkedList;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class RunService extends Service implements LocationListener {
  /**
   * Set in onCreate and cleared at the end of onDestroy, so it is null whenever no service is
   * alive.
   */
  public static RunService instance;
  /** 시작 실패 사유. */
  public static volatile String startError = "";
  /** 마지막으로 방출한 스냅샷. */
  public static JSObject lastState = new JSObject();
  /** 위치 갱신을 받는 중인지. */
  public volatile boolean listening = false;
  /**
   * Stays empty until a start intent arrives, and publish() skips storage while it is empty.
   */
  private String runId = "";
  private String runMeta = "{}";
  private long savedAt = 0L;
  /**
   * Elapsed-realtime milliseconds of the last successful write; 0 makes the first publish write at
   * once.
   */
  private long lastCheckpoint = 0L;
  /**
   * Limits the storage error to one message per run of failures; a successful write resets it.
   */
  private boolean storageWarned = false;
  private LocationManager manager;
  private PowerManager.WakeLock wake;
  private TextToSpeech voice;
  private DuckingSpeech speech;
  /**
   * Posts to the main looper, the same looper that delivers location updates, so beat and fix
   * handling never run at the same time.
   */
  private final Handler heartbeat = new Handler(Looper.getMainLooper());
  private final RunMath.Coach paceCoach = new RunMath.Coach();
  private int watchSequence = 0;
  private String lastCue = "GPS 신호 대기";
  /**
   * Stops rescheduling itself once listening is false or end is set, so the loop ends after a goal
   * finish or onDestroy.
   */
  private final Runnable beat = new Runnable() {
    public void run() {
      // 측정 중에는 3초마다 코칭을 확인하고 상태를 방출한다.
      if (!listening || end > 0) return;
      coach();
      publish();
      heartbeat.postDelayed(this, 3000);
    }
  };

  /**
   * Previous accepted fix; null at start, after a pause and after GPS loss, so the next fix opens
   * a new stretch and adds no distance.
   */
  private Location last;
  private final JSArray path = new JSArray();
  private final JSArray laps = new JSArray();
  private final JSArray elevationPoints = new JSArray();
  private final RunTracking.DistancePace voicePace = new RunTracking.DistancePace();
  private final RunMath.Split200 split200 = new RunMath.Split200();
  private final JSArray splits200 = new JSArray();
  private final Elevation elevation = new Elevation();
  /**
   * Starting at -10 lets the first updateElevation call at 0 m store a point, because 0 - (-10)
   * reaches the 10 m spacing.
   */
  private double lastElevationMeters = -10.0;
  /**
   * Elevation totals at the last completed kilometre; they are subtracted to get each lap's own
   * climb and drop.
   */
  private double lapAscent = 0.0;
  private double lapDescent = 0.0;
  private int lapElevationSamples = 0;
  /**
   * NaN until the first accepted fix, and snapshot sends JSON null in that case.
   */
  private double sharedLat = Double.NaN;
  private double sharedLon = Double.NaN;
  private double meters = 0;
  private double accuracy = 0;
  private double lastLapTime = 0;
  private double targetMeters = 0;
  /**
   * A value of -1 means the clock is live; once the goal is reached, seconds() returns this frozen
   * time.
   */
  private double finalSeconds = -1;
  private boolean goalReached = false;
  /**
   * start, pauseAt and end are elapsed-realtime milliseconds, with start 0 meaning the clock is
   * not open; lastFix is wall-clock milliseconds.
   */
  private long start = 0, pauseAt = 0, pausedTotal = 0, end = 0, lastFix = 0;
  private boolean paused = false;
  private boolean recoveryEnabled = false;
  private boolean autoPauseEnabled = false;
  private boolean autoPaused = false;
  private boolean finishedByUser = false;
  private final RunTracking.AutoPause stopDetector = new RunTracking.AutoPause();
  private final RunTracking.Pace paceFilter = new RunTracking.Pace();
  private boolean voiceReady = false;
  private long lastSpoken = 0;
  /**
   * Plan segments in order, each with a cumulative "end" in metres, a "pace" in seconds per km and
   * an optional "hrHigh".
   */
  private JSONArray segments = new JSONArray();
  private double recentPace = 0;
  private final LinkedList<double[]> recent = new LinkedList<>();

  @Override public void onCreate() {
    super.onCreate();
    instance = this;
    start = 0;
    // Text-to-speech starts up asynchronously, so coach() stays silent and speech stays null until
    // this callback succeeds and Korean is available.
    voice = new TextToSpeech(this, s -> {
      if (s != TextToSpeech.SUCCESS) return;
      voiceReady = voice.setLanguage(Locale.KOREAN) >= 0;
      speech = new DuckingSpeech(this, voice);
      voice.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
    });
  }

  @Override public int onStartCommand(Intent intent, int flags, int id) {
    // The notification's pause button sends this action: while measuring it flips the pause,
    // otherwise it stops the stray service.
    if (intent != null && "toggle".equals(intent.getAction())) {
      if (listening) pause(!paused);
      else stopSelf();
      return START_NOT_STICKY;
    }
  // A second start while already measuring is ignored, so it cannot wipe an active run.
  if (listening) return START_NOT_STICKY;
  try {
  if (intent != null) {
    // 러닝마다 새 식별자를 만든다.
    runId = UUID.randomUUID().toString();
    runMeta = intent.getStringExtra("runMeta");
    if (runMeta == null) runMeta = "{}";
    paceCoach.configure(intent.getIntExtra("voiceInterval", 200));
    voicePace.configure(intent.getIntExtra("paceWindow", 200));
    recoveryEnabled = intent.getBooleanExtra("recovery", false);
    autoPauseEnabled = intent.getBooleanExtra("autoPause", false);
    paceCoach.strategyComparison = intent.getBooleanExtra("strategyComparison", false);
    paceCoach.details = intent.getBooleanExtra("voiceDetails", false);
    // 자동 일시정지 판정을 새 시작점부터 연다.
    stopDetector.reset(SystemClock.elapsedRealtime() / 1000.0);
  }
  if (intent != null && intent.hasExtra("segments"))
    segments = new JSONArray(intent.getStringExtra("segments"));
  if (segments.length() > 0) {
    // The last segment's end becomes the auto-finish distance; a missing end gives NaN and is
    // rejected, and the value is capped at 100 km, e.g. end 5000 gives targetMeters 5000.
    JSONObject last = segments.optJSONObject(segments.length() - 1);
    double target = last == null ? 0 : last.optDouble("end");
    if (Double.isFinite(target) && target > 0 && target <= 100000) targetMeters = target;
  }
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        NotificationChannel c = new NotificationChannel(
          "running", "런닝 GPS 측정", NotificationManager.IMPORTANCE_LOW
        );
        getSystemService(NotificationManager.class).createNotificationChannel(c);
      }
      Notification n = notification();
      // Id 4201 is the same one publish() uses with notify, so each update replaces this
      // notification instead of adding another.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(4201, n, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
      else startForeground(4201, n);
      manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
      // A 1000 ms minimum interval and 0 m minimum distance ask for a fix about every second, even
      // when standing still.
      manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this, Looper.getMainLooper());
      // Set only after the update request succeeds; any exception before this point leaves it
      // false and stops the service.
      listening = true;
      PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
      wake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DalvavoRun:PaceCoach");
      // The six-hour timeout bounds the lock if onDestroy never runs; onDestroy releases it if it
      // is still held.
      wake.acquire(6 * 60 * 60 * 1000L);
      heartbeat.post(beat);
      publish();
    } catch (Exception e) {
      // Kept in a static field so callers can read why the start failed after the service is gone.
      startError = "GPS 시작 실패: " + e.getClass().getSimpleName();
      SensorsPlugin.emitError(startError);
      stopSelf();
    }
    return START_NOT_STICKY;
  }

  /**
   * Public entry for the user's pause button; synchronized so it cannot interleave with
   * onLocationChanged.
   */
  public synchronized void pause(boolean value) {
    // 사용자의 명시 버튼은 항상 자동 일시정지 상태를 해제한다.
    autoPaused = false;
    stopDetector.reset(SystemClock.elapsedRealtime() / 1000.0);
    setPaused(value);
  }

  /**
   * Pause time is added up, e.g. pausing at 100000 ms and resuming at 130000 ms adds 30000 ms to
   * pausedTotal, which seconds() subtracts.
   */
  private void setPaused(boolean value) {
    if (paused == value) { publish(); return; }
    long now = SystemClock.elapsedRealtime();
    if (value) pauseAt = now; else pausedTotal += now - pauseAt;
    paused = value;
    // 일시정지하면 진행 중인 음성을 바로 끊는다.
    if (value && speech != null) speech.stop();
    // Reads autoPaused, so callers must set that flag before calling, as pause() and
    // onLocationChanged do.
    lastCue = value ? (autoPaused ? "자동 일시정지 중" : "일시정지 중") : "GPS 페이스 확인 중";
    // Dropping the previous fix and the pace windows keeps any distance or pace from spanning the
    // paused stretch.
    last = null;
    elevation.gap();
    split200.gap();
    voicePace.clear();
    recent.clear();
    paceFilter.clear();
    recentPace = 0;
    publish();
  }

  /**
   * stopSelf leads to onDestroy, which sets end and publishes a final snapshot with finishedByUser
   * true.
   */
  public synchronized void finishRun() {
    finishedByUser = true;
    stopSelf();
  }

  private Notification notification() {
    // Request codes 0, 2 and 3 below are distinct, so the three PendingIntents stay separate;
    // UPDATE_CURRENT refreshes their extras.
    int pendingFlags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
    PendingIntent open = PendingIntent.getActivity(
      this, 0, new Intent(this, MainActivity.class), pendingFlags
    );
    PendingIntent act = PendingIntent.getService(
      this, 2, new Intent(this, RunService.class).setAction("toggle"), pendingFlags
    );
    // 알림의 종료는 활동을 깨워 종료 확인을 거친다.
    PendingIntent finish = PendingIntent.getActivity(this, 3,
      new Intent(this, MainActivity.class)
        .putExtra("confirmRunFinish", true)
        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), pendingFlags);
    // Moving time as m:ss, e.g. 754.9 s gives 12:34.
    String elapsed = String.format(Locale.KOREAN, "%d:%02d", (int) seconds() / 60, (int) seconds() % 60);
    // 마지막 GPS 수신이 12초 이내일 때만 페이스를 표시한다.
    boolean signalFresh = lastFix > 0 && System.currentTimeMillis() - lastFix <= 12000L;
    int freshHrValue = SensorsPlugin.freshHr();
    String detail = String.format(Locale.KOREAN,
      "%.2f km · %s · 페이스 %s · 심박 %s",
      meters / 1000.0,
      elapsed,
      !paused && signalFresh && recentPace > 0 ? RunMath.spokenPace(recentPace) : "—",
      freshHrValue > 0 ? freshHrValue + " bpm" : "—"
    );
    Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        ? new Notification.Builder(this, "running")
        : new Notification.Builder(this);
    return b
      .setContentTitle("런 · " + (paused ? (autoPaused ? "자동 일시정지" : "일시정지") : "측정 중"))
      .setContentText(detail)
      .setStyle(new Notification.BigTextStyle().bigText(detail))
      .setSmallIcon(android.R.drawable.ic_menu_mylocation)
      .setContentIntent(open)
      .setOngoing(true)
      .setOnlyAlertOnce(true)
      // 보안 잠금 화면에는 상세 내용을 공개하지 않는다.
      .setVisibility(Notification.VISIBILITY_PRIVATE)
      .addAction(android.R.drawable.ic_media_pause, paused ? "계속 달리기" : "일시정지", act)
      .addAction(android.R.drawable.ic_menu_save, "종료 · 저장", finish)
      .build();
  }

  /**
   * Moving time in seconds: the frozen goal time if set, otherwise end, pauseAt while paused or
   * now, minus start and pausedTotal; e.g. start 10000, now 70000 and 15000 ms paused give 45 s.
   */
  private double seconds() {
    if (finalSeconds >= 0) return finalSeconds;
    return start == 0 ? 0 : Math.max(0, ((end > 0 ? end : paused ? pauseAt : SystemClock.elapsedRealtime()) - start - pausedTotal) / 1000.0);
  }

  @Override public synchronized void onLocationChanged(Location loc) {
  if (end > 0 || !listening) return;
    // Accuracy is stored before any rejection, so snapshots show the quality of poor fixes too.
    accuracy = loc.getAccuracy();
    // Manual pause drops fixes, but auto pause lets them through so the stop detector can see
    // movement again.
    if (paused && !autoPaused) return;
    // 35m를 넘는 수평 오차 또는 15초를 넘은 오래된 샘플은 측정 거리나 구간 시계에 넣지 않는다.
    if (!loc.hasAccuracy() || !Double.isFinite(accuracy) || accuracy > 35
        || SystemClock.elapsedRealtimeNanos() - loc.getElapsedRealtimeNanos()
          > 15_000_000_000L) {
      split200.gap();
      voicePace.clear();
      publish();
      return;
    }
    // 첫 유효 위치에서 시계를 연다.
    if (start == 0) {
      // Opening the clock on the first good fix leaves GPS waiting time out of the run;
      // pausedTotal is reset so earlier pause time is not subtracted.
      start = SystemClock.elapsedRealtime();
      pausedTotal = 0;
    }
    if (autoPauseEnabled) {
      // Speed counts as trustworthy only with horizontal accuracy within 15 m and, where reported,
      // speed accuracy within 1 m/s.
      boolean runningFix = loc.hasSpeed() && accuracy <= 15
          && (Build.VERSION.SDK_INT < Build.VERSION_CODES.O
            || !loc.hasSpeedAccuracy() || loc.getSpeedAccuracyMetersPerSecond() <= 1.0f);
      boolean stationary = stopDetector.update(
          loc.getElapsedRealtimeNanos() / 1_000_000_000.0, loc.getSpeed(), runningFix);
      // Both transitions go through setPaused, which clears last, so the first moving fix after an
      // auto pause starts a new stretch.
      if (stationary != autoPaused) {
        autoPaused = stationary;
        setPaused(stationary);
      }
      if (autoPaused) {
        // 자동 일시정지 중에도 신호가 살아 있음을 알리되, 거리·구간 시계는 갱신하지 않는다.
        lastFix = System.currentTimeMillis();
        publish();
        return;
      }
    }
    // Moving time at this fix, read before distance changes; the goal interpolation below may pull
    // it back.
    double sampleSeconds = seconds();
    if (last != null) {
      // The gap uses receiver timestamps, not arrival time, so delivery delays do not distort
      // pace.
      double dtSeconds = (loc.getElapsedRealtimeNanos() - last.getElapsedRealtimeNanos()) / 1_000_000_000.0;
      double step = last.distanceTo(loc);
      // 수신기 시각이 뒤로 가는 샘플은 건너뛴다.
      if (dtSeconds <= 0) return;
      // 30초를 넘는 신호 공백은 이어 붙이지 않고 새 위치를 시작점으로 삼는다.
      if (dtSeconds > 30) {
        elevation.gap();
        split200.gap();
        voicePace.clear();
        last = loc;
        recent.clear();
        paceFilter.clear();
        recentPace = 0;
        lastFix = System.currentTimeMillis();
        publish();
        return;
      }
      // 비정상적인 이동은 거리에 넣지 않는다.
      if (!RunMath.validStep(step, dtSeconds)) {
        split200.gap();
        voicePace.clear();
        publish();
        return;
      }
      // 3m 미만은 전진이 아니라 정지 떨림으로 보고 거리에 넣지 않는다.
      if (step < 3) {
        // 8초 넘게 제자리면 표시 페이스만 비운다.
        if (dtSeconds > 8) {
          recentPace = 0;
          paceFilter.clear();
        }
        lastFix = System.currentTimeMillis();
        publish();
        return;
      }
      // A fraction below 1 means the goal line lies inside this step; the code treats 1.0 as no
      // crossing.
      double goalFraction = RunMath.goalFraction(meters, step, targetMeters);
      // 이번 이동이 목표를 지나면 거리와 시간을 목표 선에 맞춰 보간한다.
      if (goalFraction < 1.0) {
        Location crossing = new Location(loc);
        crossing.setLatitude(last.getLatitude() + (loc.getLatitude() - last.getLatitude()) * goalFraction);
        crossing.setLongitude(last.getLongitude() + (loc.getLongitude() - last.getLongitude()) * goalFraction);
        loc = crossing;
        // Example: a 40 m step that crosses the goal 10 m in gives goalFraction 0.25; with dtSeconds
        // 8, 6 s is removed from sampleSeconds, dtSeconds becomes 2 and step becomes 10.
        sampleSeconds -= (1.0 - goalFraction) * dtSeconds;
        dtSeconds *= goalFraction;
        step *= goalFraction;
      }
      meters = meters + step;
      // The 1e-6 tolerance absorbs rounding; distance is clamped to the target and the clock is
      // frozen at the crossing time.
      if (targetMeters > 0 && meters >= targetMeters - 1e-6) {
        meters = targetMeters;
        goalReached = true;
        finalSeconds = sampleSeconds;
      }
      // For a 12 to 30 s gap the distance still counts, but split and voice pace windows restart
      // instead of averaging over the hole.
      if (dtSeconds > 12) {
        split200.gap();
        voicePace.clear();
      }
      // 정확한 위치만 음성 페이스 창에 넣는다.
      if (accuracy <= 15) voicePace.add(sampleSeconds, meters);
      else voicePace.clear();
      // 완료된 200m 분할을 기록한다.
      for (double[] split : split200.add(meters, sampleSeconds, step, dtSeconds)) {
        JSObject item = new JSObject();
        item.put("endMeters", split[0]);
        item.put("seconds", split[1]);
        item.put("pace", split[2]);
        item.put("valid", split[3] == 1.0);
        splits200.put(item);
      }
      updateElevation(loc, sampleSeconds);
      int completedKm = (int) (meters / 1000);
      // A while loop so one step can close several kilometres; each boundary time is interpolated
      // by crossingTime, e.g. reaching 2005 m with one lap stored adds lap 2 at the 2000 m moment.
      while (laps.length() < completedKm) {
        double splitTime = RunMath.crossingTime(
          sampleSeconds, meters, (laps.length() + 1) * 1000, step, dtSeconds
        );
        JSObject lap = new JSObject();
        lap.put("km", laps.length() + 1);
        lap.put("seconds", splitTime - lastLapTime);
        lap.put("cumulative", splitTime);
        lap.put("hr", SensorsPlugin.freshHr());
        lap.put("ascent", elevation.ascent - lapAscent);
        lap.put("descent", elevation.descent - lapDescent);
        // True only when new altitude samples arrived during this lap.
        lap.put("elevationMeasured", elevation.samples > lapElevationSamples);
        lapElevationSamples = elevation.samples;
        lapAscent = elevation.ascent;
        lapDescent = elevation.descent;
        laps.put(lap);
        lastLapTime = splitTime;
      }
    }
    // The first fix adds no distance; it only seeds elevation and the voice pace window.
    if (last == null) {
      // 첫 위치는 고도와 음성 페이스 창의 시작점이 된다.
      updateElevation(loc, sampleSeconds);
      if (accuracy <= 15) voicePace.add(sampleSeconds, meters);
      else voicePace.clear();
    }
    last = loc;
    sharedLat = loc.getLatitude();
    sharedLon = loc.getLongitude();
    lastFix = System.currentTimeMillis();
    // The pace filter works on cumulative moving time and distance; 0 means no pace yet.
    recentPace = paceFilter.add(sampleSeconds, meters);
    // 지도용 경로는 지나치게 큰 브리지 페이로드를 만들지 않도록 제한한다.
    if (path.length() < 12000) {
      JSArray point = new JSArray();
      point.put(Double.valueOf(loc.getLatitude()));
      point.put(Double.valueOf(loc.getLongitude()));
      path.put(point);
    }
    // end is set before stopSelf so onDestroy keeps it; coach and publish are skipped because
    // onDestroy publishes the final state.
    if (goalReached) {
      lastCue = "목표 거리 달성 · 자동 종료 · 기록 저장";
      end = SystemClock.elapsedRealtime();
      stopSelf();
      return;
    }
    coach();
    publish();
  }

  private void updateElevation(Location loc, double sampleSeconds) {
    // Vertical accuracy exists only from Android O; otherwise NaN goes to Elevation.
    double verticalAccuracy = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        && loc.hasVerticalAccuracy() ? loc.getVerticalAccuracyMeters() : Double.NaN;
    elevation.add(loc.hasAltitude() ? loc.getAltitude() : Double.NaN,
        verticalAccuracy, meters, sampleSeconds);
    // Profile points are spaced at least 10 m of distance apart and capped at 12000.
    if (meters - lastElevationMeters >= 10 && elevationPoints.length() < 12000) {
      JSObject point = new JSObject();
      point.put("meters", meters);
      point.put("seconds", sampleSeconds);
      point.put("altitude", Double.isFinite(elevation.altitude) ? elevation.altitude : JSONObject.NULL);
      point.put("ascent", elevation.ascent);
      point.put("descent", elevation.descent);
      point.put("hr", SensorsPlugin.freshHr());
      elevationPoints.put(point);
      lastElevationMeters = meters;
    }
  }

  private synchronized void coach() {
    if (!voiceReady || !listening) return;
    // The loop keeps the first segment whose end is still ahead, or the last segment once all are
    // passed; e.g. ends 1000 and 3000 at 1500 m pick index 1.
    JSONObject goal = null; int goalIndex = -1;
    for (int i=0;i<segments.length();i++) {
      JSONObject item = segments.optJSONObject(i);
      if (item == null) continue;
      // 코치는 아직 끝나지 않은 현재 구간을 본다.
      goal = item; goalIndex = i;
      if (meters < item.optDouble("end")) break;
    }
    if (goal == null) return;
    boolean signalFresh = lastFix > 0 && System.currentTimeMillis() - lastFix <= 12000L;
    // Distance is rounded down to the cue interval, e.g. interval 200 at 730 m gives 600;
    // Math.max(1, ...) guards against a zero interval.
    double lastCompletedBoundary = Math.floor(meters / Math.max(1, paceCoach.interval))
        * Math.max(1, paceCoach.interval);
    double plannedTarget = plannedWindowPace(lastCompletedBoundary, voicePace.window);
    paceCoach.elapsedSeconds = seconds();
    // 마지막으로 완료된 안내 간격 경계의 창에서 페이스를 본다.
    paceCoach.distance(meters);
    String cue = paceCoach.cue(
      SystemClock.elapsedRealtime(), paused, signalFresh,
      voicePace.at(lastCompletedBoundary), SensorsPlugin.freshHr(),
      goal.optDouble("hrHigh"), goalIndex,
      paceCoach.strategyComparison ? plannedTarget : goal.optDouble("pace"),
      meters >= goal.optDouble("end") && goalIndex == segments.length() - 1
    );
    // An empty cue means there is nothing to say, and the previous status text stays.
    if (!cue.isEmpty()) { lastCue = cue; if (speech != null) speech.speak(cue); }
  }

  /** endMeters에서 끝나는 windowDistance 길이 창의 계획 페이스. 구간들이 창을 모두 덮지 못하면 0. */
  private double plannedWindowPace(double endMeters, double windowDistance) {
    // Example: segments 1000 m at 300 and 2000 m at 360 with a 200 m window ending at 1100 overlap
    // 100 m each, giving (30000 + 36000) / 200 = 330.
    if (endMeters < windowDistance || windowDistance <= 0) return 0;
    double startMeters = endMeters - windowDistance;
    double previousEnd = 0, seconds = 0, covered = 0;
    for (int i = 0; i < segments.length(); i++) {
      JSONObject item = segments.optJSONObject(i);
      if (item == null) continue;
      double segmentEnd = item.optDouble("end");
      double overlap = Math.max(0, Math.min(endMeters, segmentEnd) - Math.max(startMeters, previousEnd));
      seconds += item.optDouble("pace") * overlap;
      covered += overlap;
      previousEnd = segmentEnd;
    }
    // Any shortfall beyond 0.01 m, such as a plan shorter than the window's end, gives 0.
    return Math.abs(covered - windowDistance) < 0.01 ? seconds / windowDistance : 0;
  }

  /** 회복 안내는 계획 페이스와 실제 진행 거리·시간에서 파생한다. */
  private String recoveryCue() {
    // Needs a fix within the last 12 s; terrain cues take priority, then a heart rate over the
    // current segment's ceiling.
    if (!recoveryEnabled || paused || lastFix == 0
        || System.currentTimeMillis() - lastFix > 12000L) return "";
    if (!elevation.cue().isEmpty()) return elevation.cue();
    double previousEnd = 0, plannedSeconds = 0, plannedElapsed = 0;
    int currentHr = SensorsPlugin.freshHr();
    for (int i = 0; i < segments.length(); i++) {
      JSONObject item = segments.optJSONObject(i);
      if (item == null) continue;
      double end = item.optDouble("end"), pace = item.optDouble("pace"), hrHigh = item.optDouble("hrHigh");
      if (meters >= previousEnd && meters < end && currentHr > 0 && hrHigh > 0 && currentHr > hrHigh)
        return "심박 상한 초과 · 기록보다 회복을 우선하세요";
      plannedSeconds += (end - previousEnd) / 1000.0 * pace;
      // Planned time to the current distance, e.g. 1000 m at 300 and 2000 m at 360 with 1500 m run
      // give 300 + 180 = 480 s, against a 660 s total.
      plannedElapsed += Math.max(0, Math.min(meters, end) - previousEnd) / 1000.0 * pace;
      previousEnd = end;
    }
    return RunMath.recovery(meters, seconds(), previousEnd, plannedSeconds, plannedElapsed);
  }

  /** 워치로 보낼 현재 상태를 바이너리 패킷으로 직렬화한다. */
  public synchronized byte[] watchPacket() {
    // Picks the current segment the same way coach() does, so the watch and voice cues agree.
    JSONObject goal = null;
    int goalIndex = -1;
    for (int i = 0; i < segments.length(); i++) {
      goal = segments.optJSONObject(i);
      goalIndex = i;
      if (goal != null && meters < goal.optDouble("end")) break;
    }
    boolean gpsFresh = lastFix > 0
        && System.currentTimeMillis() - lastFix <= 12000L;
    return WatchPacket.encode(
        watchSequence, end == 0, paused, gpsFresh, goal != null && meters >= goal.optDouble("end")
          && goalIndex == segments.length() - 1, meters, seconds(), recentPace,
        goal == null ? 0 : goal.optDouble("pace"), SensorsPlugin.freshHr(), goalIndex,
        goal == null ? 0 : goal.optDouble("hrHigh"));
  }

  public synchronized JSObject snapshot() {
    JSObject o = new JSObject();
    o.put("runId", runId);
    o.put("latitude", Double.isFinite(sharedLat) ? sharedLat : JSONObject.NULL);
    o.put("longitude", Double.isFinite(sharedLon) ? sharedLon : JSONObject.NULL);
    o.put("runMeta", runMeta);
    o.put("savedAt", savedAt);
    o.put("active", end == 0);
    o.put("paused", paused);
    o.put("autoPaused", autoPaused);
    o.put("finishedByUser", finishedByUser);
    o.put("goalReached", goalReached);
    o.put("targetMeters", targetMeters);
    // Wall time since start, pauses included, unlike "seconds", which is moving time.
    o.put("elapsedSeconds", start == 0 ? 0
        : ((end > 0 ? end : SystemClock.elapsedRealtime()) - start) / 1000.0);
    double currentLapMeters = meters - laps.length() * 1000;
    // Lap pace appears only after 20 m into the lap, e.g. 2300 m with two laps uses 300 m and the
    // time since the last lap.
    o.put("lapPace", currentLapMeters >= 20 ? (seconds() - lastLapTime) * 1000 / currentLapMeters : 0.0);
    o.put("meters", meters);
    o.put("seconds", seconds());
    o.put("accuracy", accuracy);
    o.put("lastFix", lastFix);
    o.put("path", path);
    o.put("elevationPoints", elevationPoints);
    o.put("elevationSamples", elevation.samples);
    o.put("altitude", Double.isFinite(elevation.altitude) ? elevation.altitude : JSONObject.NULL);
    o.put("grade", Double.isFinite(elevation.grade) ? elevation.grade : JSONObject.NULL);
    o.put("ascent", elevation.ascent);
    o.put("descent", elevation.descent);
    o.put("terrainCue", elevation.cue());
    o.put("laps", laps);
    o.put("splits200", splits200);
    o.put("hr", SensorsPlugin.freshHr());
    o.put("hrTimestamp", SensorsPlugin.hrTimestamp());
    o.put("pace", recentPace);
    o.put("voice", voiceReady);
    o.put("coachCue", lastCue);
    o.put("recoveryCue", recoveryCue());
    // recentPace is seconds per km, so 300 becomes 12 km/h; a stale fix shows 0.
    o.put("speed", recentPace > 0 && lastFix > 0
        && System.currentTimeMillis() - lastFix <= 12000L
      ? 3600.0 / recentPace : 0.0);
    return o;
  }

  private void publish() {
    watchSequence += 1;
    long elapsed = SystemClock.elapsedRealtime();
    // 5초마다, 그리고 일시정지·종료 중에는 매번 기록을 저장한다.
    if (!runId.isEmpty() && (lastCheckpoint == 0 || elapsed - lastCheckpoint >= 5000
        || paused || end > 0)) {
      savedAt = System.currentTimeMillis();
      try {
        RunStore.write(this, snapshot());
        lastCheckpoint = elapsed;
        storageWarned = false;
      } catch (IOException exception) {
        // 저장 실패는 경고만 한 번 올리고 측정과 상태 방출은 계속한다.
        if (!storageWarned)
          SensorsPlugin.emitError("자동 저장 실패 · 저장 공간을 확인하세요.");
        storageWarned = true;
      }
    }
    // The static copy lets other code read the latest state without touching the service.
    lastState = snapshot();
    RunFriendsPlugin.publish(this, lastState);
    SensorsPlugin.emitState(lastState);
    // Skipped once onDestroy clears listening, so the final publish does not repost a notification
    // that is being removed.
    if (listening)
      getSystemService(NotificationManager.class).notify(4201, notification());
  }

  @Override public void onProviderDisabled(String provider) {
    elevation.gap();
    split200.gap();
    voicePace.clear();
    // lastFix 0 makes the signal stale everywhere it is checked, so pace, speed and recovery cues
    // go blank until fixes return.
    last = null; lastFix = 0;
    SensorsPlugin.emitError("GPS가 꺼졌습니다. 위치 설정을 켜세요.");
    publish();
  }
  @Override public void onProviderEnabled(String provider) {}
  @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
  /**
   * listening is cleared first so beat and late fixes stop; open pause time is folded in and end
   * is set only if the goal has not set it, so the final publish saves the correct moving time.
   */
  @Override public void onDestroy() { listening = false; heartbeat.removeCallbacksAndMessages(null); if (wake != null && wake.isHeld()) wake.release(); if (paused) pausedTotal += SystemClock.elapsedRealtime() - pauseAt; if (end == 0) end = SystemClock.elapsedRealtime(); paused = false; if (manager != null) manager.removeUpdates(this); if (speech != null) speech.stop(); if (voice != null) { voice.stop(); voice.shutdown(); } publish(); instance = null; WatchLinkPlugin.finishRun(); stopForeground(true); super.onDestroy(); }
  /**
   * Started only; binding is not supported.
   */
  @Override public IBinder onBind(Intent intent) { return null; }
}
