/*
 * Static helpers for a run coach. They cover the fraction of a distance step that reaches a goal,
 * reading a heart-rate byte packet, rejecting implausible GPS steps and back-dating a boundary
 * crossing. They also build spoken Korean cues for the remaining-distance pace. Coach keeps flags
 * that distance() raises when the runner passes interval and kilometer boundaries, and cue()
 * consumes one flag per call in a fixed priority order. Split200 uses crossingTime to time each
 * 200 m boundary.
 */
package com.dalvavo.runcoach;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class RunMath {
  /**
   * Gives the part of step that was needed to reach target from before. For example, before 4950,
   * step 100 and target 5000 give 0.5. Summing the three inputs catches NaN or infinity in any one
   * of them. Any invalid input, or an athlete already at or past the target, yields 1, meaning the
   * whole step counts.
   */
  static double goalFraction(double before, double step, double target) {
    if (!Double.isFinite(before + step + target) || step <= 0 || target <= 0 || before >= target) {
      return 1d;
    }
    return Math.min(1d, (target - before) / step);
  }

  static int heartRate(byte[] data) {
    if (data == null || data.length < 2) return 0;
    // Bit 0 of the flags byte selects a two-byte value. Bits 1 and 2 describe sensor contact.
    int flags = data[0] & 0xff, offset = 1;
    if ((flags & 4) != 0 && (flags & 2) == 0) return 0; // Contact supported but not detected.
    if ((flags & 1) != 0) {
      if (data.length < 3) return 0;
      offset = 3;
    }
    // The two-byte form is little-endian. For example, {1, 0x2C, 0x01} reads 44 + 256 = 300, and
    // the range check then rejects it. {0, 150} reads 150.
    int value = (data[1] & 0xff) + (offset == 3 ? (data[2] & 0xff) * 256 : 0);
    return value >= 25 && value <= 250 ? value : 0; // Ignore sensor invalid/out-of-range sample.
  }

  /**
   * Accepts a GPS step only if it spans more than 0 and at most 30 seconds, covers non-negative
   * distance, and averages no more than 12 m/s.
   */
  static boolean validStep(double distance, double seconds) {
    return Double.isFinite(distance) && Double.isFinite(seconds) && seconds > 0 &&
      seconds <= 30 && distance >= 0 && distance / seconds <= 12;
  }

  /**
   * Interpolates linearly back from the event to the moment the target was passed. For example, an
   * event at 100 s landing at 205 m after a 10 m, 4 s step passes 200 m at 100 - 5/10 × 4 = 98 s.
   */
  static double crossingTime(double eventTime, double landedDistance, double target, double distance, double seconds) {
    return eventTime - (landedDistance - target) / distance * seconds;
  }

  static String spokenPace(double secondsPerKm) {
    // Rounds before splitting, so 359.6 s becomes 360 and is spoken as 6 minutes 0 seconds, never
    // 5 minutes 60 seconds.
    int total = (int) Math.round(secondsPerKm);
    return (total / 60) + "분 " + (total % 60) + "초";
  }

  /**
   * Returns an empty string before 100 m or once the target is reached. Otherwise it compares
   * elapsed seconds with the planned seconds, where ±5 s counts as on plan, and adds the average
   * pace needed for the rest.
   */
  static String recovery(double meters, double seconds, double target, double totalSeconds, double plannedSeconds) {
    if (!Double.isFinite(meters + seconds + target + totalSeconds + plannedSeconds) ||
      meters < 100 || meters >= target) return "";
    long diff = Math.round(seconds - plannedSeconds);
    String status = Math.abs(diff) <= 5 ? "계획대로 달리고 있습니다." :
      "계획보다 " + Math.abs(diff) + "초 " + (diff > 0 ? "늦습니다." : "빠릅니다.");
    // Remaining time per remaining kilometer. For example, 2000 m of 5000 m done in 620 s of a
    // 1800 s plan gives 1180 × 1000 / 3000 ≈ 393 s/km, or 6:33.
    double secondsPerKm = (totalSeconds - seconds) * 1000 / (target - meters);
    if (secondsPerKm < 120 || secondsPerKm > 1800) return status + " 목표 시간을 다시 조정하세요.";
    return status + " 남은 거리의 필요 평균 페이스는 " + spokenPace(secondsPerKm) + "입니다. 무리한 가속은 피하세요.";
  }

  /** Pure cue decisions; GPS freshness is supplied by the caller. */
  static final class Coach {
    /**
     * interval is the spoken pace distance in meters, and 0 turns interval cues off. lastStep and
     * lastKm hold the highest boundaries already flagged, so each boundary fires once.
     */
    int interval = 200, lastKm = 0, lastStep = 0;
    boolean paceDue = false, kmDue = false, gpsWarned = false, done = false;
    boolean details = false, strategyComparison = false;
    double elapsedSeconds = 0, totalMeters = 0;
    /**
     * A negative lastRegular marks that no cue has run yet. The lastHeart start value lets the
     * first heart warning fire as soon as now reaches 0.
     */
    long lastRegular = -1, lastHeart = -300000;

    void configure(int value) {
      // Any value other than 0, 500 or 1000 falls back to 200.
      interval = value == 0 ? 0 : value == 500 ? 500 : value == 1000 ? 1000 : 200;
    }

    void distance(double meters) {
      totalMeters = meters;
      // When interval cues are off, steps are still counted per 1000 m so lastStep stays
      // meaningful. For example, 650 m at 200 m gives step 3.
      int interval = this.interval > 0 ? this.interval : 1000;
      int step = (int) (meters / interval);
      if (step > lastStep) {
        paceDue = true;
        lastStep = step;
      }
      int km = (int) (meters / 1000);
      if (km > lastKm) {
        kmDue = true;
        lastKm = km;
      }
    }

    /** Cumulative average pace suffix, or empty when it is undefined. */
    String averageCue() {
      // Pace is computed before the guard. A zero distance gives infinity or NaN here, which the
      // guard below turns into an empty suffix.
      double pace = elapsedSeconds * 1000 / totalMeters;
      return totalMeters <= 0 || elapsedSeconds <= 0
        || !Double.isFinite(pace) ? "" :
        " 누적 평균 페이스, 킬로미터당 " + spokenPace(pace) + "입니다.";
    }

    /**
     * Checks run in priority order: paused, completion, heart limit, GPS loss, kilometer summary,
     * then interval pace. Each call returns at most one cue, and an empty string means silence.
     */
    String cue(long now, boolean paused, boolean freshGps, double pace, int heartRate, double maxHeartRate,
      int segment, double targetPace, boolean completed) {
      if (paused) return "";
      if (lastRegular < 0) lastRegular = now;
      // The done latch makes the arrival cue play once, and only while GPS is fresh.
      if (completed && freshGps) {
        if (done) return "";
        done = true;
        return "목표 거리에 도착했습니다." + averageCue();
      }
      // Safety outranks the regular cadence but still respects its own five-minute cooldown.
      if (heartRate > 0 && maxHeartRate > 0 && heartRate > maxHeartRate && now - lastHeart >= 300000) {
        lastHeart = now;
        lastRegular = now;
        return "심박 상한 초과입니다. 속도를 낮춰 주세요.";
      }
      if (!freshGps) {
        // gpsWarned speaks the GPS warning once per outage. The flag is cleared below as soon as a
        // fresh fix arrives.
        if (gpsWarned) return "";
        gpsWarned = true;
        return "GPS 신호를 확인 중입니다.";
      }
      gpsWarned = false;
      boolean validPace = pace > 0 && Double.isFinite(pace);
      // Kilometer summaries always speak their own average; distance intervals
      // may compare against the plan strategy or speak plain moving pace.
      if (kmDue) {
        kmDue = false;
        // Clearing paceDue here means a kilometer that falls on an interval boundary gives one
        // cue, not two.
        paceDue = false;
        lastRegular = now;
        return lastKm + "킬로미터 완료." +
          (details ? " 운동 시간 " + spokenPace(elapsedSeconds) + "입니다." : "") + averageCue();
      }
      if (validPace && interval != 0 && paceDue) {
        paceDue = false;
        if (strategyComparison) {
          lastRegular = now;
          // In comparison mode, a pending interval with no usable target pace is used up silently.
          if (targetPace <= 0 || !Double.isFinite(targetPace)) return "";
          // For example, a pace of 372 against a target of 360 rounds to +12, which is spoken as
          // 12 seconds slower.
          long delta = Math.round(pace - targetPace);
          return Math.abs(delta) <= 5 ? "목표 페이스와 비슷합니다." :
            "목표 페이스보다 " + Math.abs(delta) + "초 " + (delta > 0 ? "느립니다." : "빠릅니다.");
        }
        lastRegular = now;
        String distance = details ?
          String.format(Locale.KOREAN, "%.1f킬로미터. 운동 시간 %s입니다. ",
            lastStep * interval / 1000d, spokenPace(elapsedSeconds)) : "";
        return distance + "최근 구간 페이스 " + spokenPace(pace) + "입니다.";
      }
      // An interval crossed without a valid pace is dropped rather than deferred to the next call.
      if (!validPace) paceDue = false;
      return "";
    }
  }

  /** Event-driven completion splits independent of the spoken distance interval. */
  static final class Split200 {
    int count = 0;
    /**
     * boundaryTime is the crossing time of the previous split and starts at 0, so the first split
     * is timed from time zero.
     */
    double boundaryTime = 0, latestPace = 0;
    boolean interrupted = false;

    /**
     * Marks only the next completed split as invalid, because add() clears the flag after one
     * record.
     */
    void gap() {
      interrupted = true;
      latestPace = 0;
    }

    /** Returns [targetMeters, seconds, secondsPerKilometer, valid] records. */
    List<double[]> add(double meters, double eventTime, double distance, double seconds) {
      List<double[]> result = new ArrayList<>();
      while (meters >= (count + 1) * 200.0) {
        double target = (count + 1) * 200.0;
        double crossing = crossingTime(eventTime, meters, target, distance, seconds);
        double duration = crossing - boundaryTime;
        boolean valid = !interrupted && duration > 0 && Double.isFinite(duration);
        // A 200 m duration times 5 gives seconds per kilometer. For example, 60 s gives 300 s/km.
        latestPace = valid ? duration * 5 : 0;
        result.add(new double[]{target, duration, latestPace, valid ? 1 : 0});
        boundaryTime = crossing;
        count++;
        interrupted = false;
      }
      return result;
    }
  }
}
