/*
 * Smooths altitude readings, totals climb and descent with a hysteresis threshold, and computes
 * grade over stretches of at least 50 m; cue turns that grade into an uphill or downhill hint. gap
 * drops the current baseline, so the next accepted reading restarts smoothing, while ascent,
 * descent and samples keep accumulating.
 */
package com.dalvavo.runcoach;

final class Elevation {
    double altitude = Double.NaN;
    double grade = Double.NaN;
    double ascent = 0;
    double descent = 0;
    double anchor = Double.NaN;
    double anchorMeters = 0;
    double anchorSeconds = 0;
    double totalAnchor = Double.NaN;
    int samples = 0;

    void gap() {
        totalAnchor = Double.NaN;
        anchor = Double.NaN;
        grade = Double.NaN;
        altitude = Double.NaN;
    }

    void add(double value, double accuracy, double meters, double seconds) {
        // Readings whose accuracy falls outside (0, 10] break the series.
        if (!Double.isFinite(value) || !Double.isFinite(accuracy) || accuracy <= 0 || accuracy > 10) {
            gap();
            return;
        }
        if (Double.isFinite(anchor) && seconds - anchorSeconds > 30) gap();
        if (!Double.isFinite(altitude)) {
            altitude = totalAnchor = anchor = value;
            anchorMeters = meters;
            anchorSeconds = seconds;
            samples++;
            return;
        }
        // A jump larger than max(15, 2 × accuracy) counts as a spike; at accuracy 10 a 21 m jump
        // resets.
        if (Math.abs(value - altitude) > Math.max(15, accuracy * 2)) {
            gap();
            return;
        }
        // Each reading moves the smoothed altitude a quarter of the way toward the new value.
        altitude += (value - altitude) * 0.25;
        samples++;
        double delta = altitude - totalAnchor;
        // Climb counts only after moving max(3, accuracy) from the last counted level; at accuracy
        // 5, a 4 m rise waits.
        if (Math.abs(delta) >= Math.max(3, accuracy)) {
            if (delta > 0) ascent += delta;
            else descent -= delta;
            totalAnchor = altitude;
        }
        double distance = meters - anchorMeters;
        if (distance >= 50) {
            // Grade in percent; for example, a 2 m rise over 50 m gives 4.
            grade = (altitude - anchor) * 100 / distance;
            anchor = altitude;
            anchorMeters = meters;
            anchorSeconds = seconds;
        }
    }

    String cue() {
        if (!Double.isFinite(grade)) return "";
        if (grade >= 3) return "오르막 · 평지 목표보다 호흡과 심박을 우선하세요";
        if (grade <= -3) return "내리막 · 목표 시간을 만회하려고 급가속하지 마세요";
        return "";
    }
}
