/*
 * Feeds altitude samples to Elevation and checks its smoothed altitude, grade, climb total and
 * spoken cue, and how bad input resets its baseline.
 */
package com.dalvavo.runcoach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ElevationTest {
    @Test
    public void smoothsCountsClimbAndMeasuresGrade() {
        Elevation elevation = new Elevation();
        elevation.add(100, 3, 0, 0);
        // Each sample moves the altitude a quarter of the way: 100 + 0.25 × (104 − 100) = 101.
        elevation.add(104, 3, 10, 2);
        assertEquals(101, elevation.altitude, 1e-9);
        elevation.add(108, 3, 50, 10);
        // 101 moves to 102.75: a 2.75 m rise over 50 m is 5.5 %, an uphill.
        assertEquals(5.5, elevation.grade, 1e-9);
        assertEquals("오르막 · 평지 목표보다 호흡과 심박을 우선하세요", elevation.cue());
        assertEquals(0, elevation.ascent, 0);
        elevation.add(110, 3, 60, 12);
        // 104.5625 is 102.75 + 0.25 × (110 − 102.75); the climb counts the whole 4.5625 m above
        // 100.
        assertEquals(4.5625, elevation.ascent, 1e-9);
        assertEquals(4, elevation.samples);
    }

    @Test
    public void dropsBaselinesOnBadSamplesOutliersAndGaps() {
        Elevation elevation = new Elevation();
        elevation.add(100, 3, 0, 0);
        elevation.add(90, 3, 50, 10);
        // The smoothed 97.5 is 2.5 m below 100 over 50 m, which gives −5 %.
        assertEquals(-5, elevation.grade, 1e-9);
        assertEquals("내리막 · 목표 시간을 만회하려고 급가속하지 마세요", elevation.cue());
        // A 30 m jump within 10 m clears the altitude, and the cue goes empty with it.
        elevation.add(120, 3, 60, 12);
        assertTrue(Double.isNaN(elevation.altitude));
        assertEquals("", elevation.cue());
        elevation.add(120, 11, 70, 14);
        assertTrue(Double.isNaN(elevation.altitude));
        elevation.add(120, 3, 80, 16);
        elevation.add(120, 3, 90, 60);
        assertEquals(120, elevation.altitude, 0);
        assertEquals(90, elevation.anchorMeters, 0);
    }
}
