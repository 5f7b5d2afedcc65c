/*
 * Checks three classes nested in RunTracking by feeding each a hand-made run of timed samples and
 * asserting what comes back after each one: Pace returns seconds per kilometre from seconds and
 * metres, DistancePace is filled with samples and then asked for the pace at a distance, and
 * AutoPause returns a flag from timed readings.
 */
package com.dalvavo.runcoach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RunTrackingTest {
    @Test
    public void paceNeedsEightSecondsAndTenMetresAndTakesTheMedian() {
        RunTracking.Pace pace = new RunTracking.Pace();
        assertEquals(0, pace.add(0, 0), 0);
        // 20 m is past the ten metres in the test's name, but 5 s is short of eight, so the result
        // is still 0.
        assertEquals(0, pace.add(5, 20), 0);
        // 10 s over 33.34 m is 10 / 0.03334 ≈ 299.94 s/km, which is why this check has a 0.1
        // tolerance.
        assertEquals(300, pace.add(10, 33.34), 0.1);
        assertEquals(300, pace.add(15, 50), 0);
        // 200 s/km over the whole window; the median of 299.9, 300 and 200 is 299.9.
        assertEquals(300, pace.add(20, 100), 0.1);
        // A clock that does not advance starts a fresh window.
        assertEquals(0, pace.add(15, 50), 0);
        assertEquals(0, pace.values.size());
    }

    @Test
    public void distancePaceOverItsWindow() {
        RunTracking.DistancePace pace = new RunTracking.DistancePace();
        pace.configure(75);
        assertEquals(200, pace.window);
        pace.add(100, 0);
        pace.add(160, 200);
        // The two samples are 60 s apart over the 200 m window, so 60 / 0.2 = 300 s/km.
        assertEquals(300, pace.at(200), 1e-9);
        // No sample reaches 250 m, and the answer is 0.
        assertEquals(0, pace.at(250), 0);
        // A shorter distance is a reconnect: the history restarts.
        pace.add(170, 150);
        assertEquals(0, pace.at(200), 0);
        pace.configure(100);
        pace.add(0, 0);
        pace.add(30, 100);
        assertEquals(300, pace.at(100), 1e-9);
    }

    @Test
    public void autoPauseWaitsOutItsCooldownAndConfirmsBothWays() {
        RunTracking.AutoPause detector = new RunTracking.AutoPause();
        detector.reset(0);
        // Standing still for the first 14 s after reset(0) never returns true; the test's name
        // calls this the cooldown.
        for (int t = 1; t < 15; t++) assertFalse(detector.update(t, 0, true));
        for (int t = 15; t < 23; t++) assertFalse(detector.update(t, 0.7, true));
        assertTrue(detector.update(23, 0.5, true));
        assertTrue(detector.update(24, 1.0, true));
        assertTrue(detector.update(26, 1.2, true));
        assertFalse(detector.update(27, 1.2, true));
        // A clock jump over 5 s cancels a pending switch.
        assertFalse(detector.update(28, 0, true));
        assertFalse(detector.update(34, 0, true));
        for (int t = 35; t < 43; t++) assertFalse(detector.update(t, 0, true));
        // After the jump, true comes only at 43. That is nine seconds after 34, one more than the
        // 8 s from 15 to 23 above.
        assertTrue(detector.update(43, 0, true));
        // With false as the last argument, even a reading of 5 still returns true.
        assertTrue(detector.update(44, 5, false));
    }
}
