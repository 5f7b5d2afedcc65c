/*
 * Stateful filters fed with elapsed seconds and cumulative meters. Pace gives a median of recent
 * time-window paces, DistancePace gives the time over the last 50, 100 or 200 m, and AutoPause
 * toggles a stopped state from speed with hysteresis. Each one drops its history when time or
 * distance runs backwards, so values are never measured across a reset.
 */
package com.dalvavo.runcoach;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;

/** Android-free pure tracking algorithms. */
final class RunTracking {
  /** Median of the last five pace estimates over a ~20 s window needing at least 8 s and 10 m. */
  static final class Pace {
    final ArrayDeque<double[]> points = new ArrayDeque<>(); // elapsed, meter
    final ArrayDeque<Double> values = new ArrayDeque<>();

    void clear() { points.clear(); values.clear(); }

    double add(double elapsed, double meters) {
      if (!Double.isFinite(elapsed + meters)) return 0;
      // History is dropped when time does not advance, when the gap exceeds 30 s, or when meters
      // decrease.
      if (!points.isEmpty() && (elapsed <= points.peekLast()[0] || elapsed - points.peekLast()[0] > 30 ||
        meters < points.peekLast()[1])) clear();
      points.add(new double[]{elapsed, meters});
      while (points.size() > 2 && elapsed - points.peekFirst()[0] > 20) points.removeFirst();
      double[] oldest = points.peekFirst();
      double time = elapsed - oldest[0], distance = meters - oldest[1];
      // A window under 8 s or 10 m returns 0 and stores no estimate. For example, 10 s over 30 m
      // gives 333.3 s/km.
      if (time < 8 || distance < 10) return 0;
      double pace = 1000 * time / distance;
      values.add(pace);
      while (values.size() > 5) values.removeFirst();
      ArrayList<Double> sorted = new ArrayList<>(values);
      Collections.sort(sorted);
      // The median of up to five values. With an even count, the upper middle is used, so four
      // values give index 2.
      return sorted.get(sorted.size() / 2);
    }
  }

  /** Continuous-track pace near a distance, never across one reconnect's discontinuity. */
  static final class DistancePace {
    final ArrayList<double[]> points = new ArrayList<>(); // elapsed, meter
    int window = 200;

    /**
     * The history is cleared because old points may not cover the new window.
     */
    void configure(int meters) { window = meters == 50 || meters == 100 ? meters : 200; clear(); }
    void clear() { points.clear(); }

    void add(double elapsed, double meters) {
      if (!Double.isFinite(elapsed + meters) || elapsed < 0 || meters < 0) return;
      if (!points.isEmpty()) {
        double[] last = points.get(points.size() - 1);
        if (elapsed <= last[0] || meters < last[1]) clear(); // reset, reconnect, or retake
        else if (meters == last[1]) return; // pause increments time but not distance
      }
      points.add(new double[]{elapsed, meters});
      while (points.size() > 2 && points.get(1)[1] < meters - 1250) points.remove(0);
    }

    double at(double endMeters) {
      // Returns 0 unless the stored points span the whole range from endMeters - window to
      // endMeters.
      if (points.size() < 2 || endMeters < window || points.get(0)[1] > endMeters - window ||
        points.get(points.size() - 1)[1] < endMeters) return 0;
      double begin = timeAt(endMeters - window), end = timeAt(endMeters);
      // For example, with a 200 m window and end 1000, times 240 s at 800 m and 300 s at 1000 m
      // give 60 × 1000 / 200 = 300 s/km.
      return Double.isFinite(begin + end) && end > begin ? (end - begin) * 1000 / window : 0;
    }

    double timeAt(double metersTarget) {
      for (int i = 1; i < points.size(); i++) {
        double[] before = points.get(i - 1), after = points.get(i);
        // add() keeps the stored meters strictly increasing, so the divisor is never zero.
        if (metersTarget >= before[1] && metersTarget <= after[1])
          return before[0] + (after[0] - before[0]) * (metersTarget - before[1]) / (after[1] - before[1]);
      }
      return Double.NaN;
    }
  }

  /** 0.7/1.0 m/s hysteresis with 8/3 s confirmation, clock-gap checks, and 15 s cooldown. */
  static final class AutoPause {
    boolean stopped = false;
    double candidate = -1, last = -1, cooldown = 0;

    /**
     * Blocks any toggle for 15 s after a reset.
     */
    void reset(double now) { stopped = false; candidate = -1; last = now; cooldown = now + 15; }

    boolean update(double now, double speed, boolean accuracyValid) {
      if (!accuracyValid || !Double.isFinite(speed) || speed < 0 ||
        (last >= 0 && (now <= last || now - last > 5))) { candidate = -1; last = now; return stopped; }
      last = now;
      if (now < cooldown) return stopped;
      // A pause needs at least 8 s at 0.7 m/s or slower, and a resume needs at least 3 s at 1.0
      // m/s or faster. For example, samples at 0.5 m/s from 100 s stop the run at 108 s. Speeds in
      // between cancel the candidate.
      boolean eligible = stopped ? speed >= 1.0 : speed <= 0.7;
      if (!eligible) { candidate = -1; return stopped; }
      if (candidate < 0) candidate = now;
      if (now - candidate >= (stopped ? 3 : 8)) { stopped = !stopped; candidate = -1; }
      return stopped;
    }
  }
}
