/*
 * Checks RunMath's pure calculations with worked numbers. They cover how far into a step a goal
 * falls, which steps count, and how heart-rate byte arrays are read. They also cover pace and
 * recovery phrases, the Coach's timing of spoken cues, and the 200 m splits.
 */
package com.dalvavo.runcoach;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

public class RunMathTest {
    @Test
    public void goalFractionCrossingTimeAndSteps() {
        // A 20 m step from 990 m reaches the 1000 m goal halfway, so the fraction is 0.5.
        assertEquals(0.5, RunMath.goalFraction(990, 20, 1000), 1e-12);
        assertEquals(1, RunMath.goalFraction(1000, 20, 1000), 0);
        // A goal of zero, or a NaN start, falls back to the whole step, fraction 1.
        assertEquals(1, RunMath.goalFraction(990, 20, 0), 0);
        assertEquals(1, RunMath.goalFraction(Double.NaN, 20, 1000), 0);
        assertEquals(98, RunMath.crossingTime(100, 210, 200, 20, 4), 1e-12);
        // The cases take metres then seconds. Seconds must be above 0 and at most 30, and speed at
        // most 12 m/s: 360 m in 30 s passes, 361 m fails, and 31 s fails even at 1 m/s.
        assertTrue(RunMath.validStep(0, 1));
        assertTrue(RunMath.validStep(360, 30));
        assertFalse(RunMath.validStep(361, 30));
        assertFalse(RunMath.validStep(31, 31));
        assertFalse(RunMath.validStep(5, 0));
    }

    @Test
    public void heartRateBytes() {
        // A flag byte of 0x00 reads one value byte, 0x48 = 72. Flag 0x01 reads two bytes low
        // first, so 0xf0, 0x00 is 240, and 0x00, 0x01 is 256, out of range and returned as 0.
        assertEquals(72, RunMath.heartRate(new byte[] { 0x00, 0x48 }));
        assertEquals(72, RunMath.heartRate(new byte[] { 0x01, 0x48, 0x00 }));
        assertEquals(240, RunMath.heartRate(new byte[] { 0x01, (byte) 0xf0, 0x00 }));
        assertEquals(0, RunMath.heartRate(new byte[] { 0x01, 0x00, 0x01 }));
        // Flag 0x01 with only one value byte, or a lone flag byte, gives 0.
        assertEquals(0, RunMath.heartRate(new byte[] { 0x01, 0x48 }));
        // Flag 0x04 gives 0, while 0x06 with the same byte gives the reading.
        assertEquals(0, RunMath.heartRate(new byte[] { 0x04, 0x48 }));
        assertEquals(72, RunMath.heartRate(new byte[] { 0x06, 0x48 }));
        // 24 is below the accepted range and 0xfb, 251, is above it; both give 0.
        assertEquals(0, RunMath.heartRate(new byte[] { 0x00, 24 }));
        assertEquals(0, RunMath.heartRate(new byte[] { 0x01, (byte) 0xfb, 0x00 }));
        assertEquals(0, RunMath.heartRate(new byte[] { 0x00 }));
    }

    @Test
    public void spokenPaceAndRecovery() {
        // 359.6 s rounds to 360 s and is said as 6 minutes 0 seconds, not 5 minutes 60.
        assertEquals("6분 0초", RunMath.spokenPace(359.6));
        // No recovery phrase at 99 m in or once the goal distance is reached.
        assertEquals("", RunMath.recovery(99, 30, 10000, 3000, 30));
        assertEquals("", RunMath.recovery(10000, 3000, 10000, 3000, 3000));
        // 6000 m remain with 1800 s left, so the required pace is 300 s/km. Being 5 s behind the
        // plan's 1195 s still counts as on plan, while 20 s behind is called late.
        assertEquals("계획대로 달리고 있습니다. 남은 거리의 필요 평균 페이스는 5분 0초입니다. 무리한 가속은 피하세요.",
                RunMath.recovery(4000, 1200, 10000, 3000, 1195));
        assertEquals("계획보다 20초 늦습니다. 남은 거리의 필요 평균 페이스는 5분 0초입니다. 무리한 가속은 피하세요.",
                RunMath.recovery(4000, 1200, 10000, 3000, 1180));
        // Elapsed 3100 s already passes the 3000 s target, so only the 6 s lead over the plan is
        // given, with advice to reset the target.
        assertEquals("계획보다 6초 빠릅니다. 목표 시간을 다시 조정하세요.", RunMath.recovery(4000, 3100, 10000, 3000, 3106));
    }

    @Test
    public void coachCues() {
        RunMath.Coach coach = new RunMath.Coach();
        coach.configure(300);
        // An interval of 300 is not kept as given; it becomes 200, while 0 stays 0.
        assertEquals(200, coach.interval);
        coach.configure(0);
        assertEquals(0, coach.interval);
        coach.configure(500);
        coach.elapsedSeconds = 600;
        coach.distance(1010);
        // The kilometre cue absorbs the pace cue due at the same mark.
        assertEquals("1킬로미터 완료. 누적 평균 페이스, 킬로미터당 9분 54초입니다.", coach.cue(0, false, true, 300, 0, 0, 0, 0, false));
        assertEquals("", coach.cue(1, false, true, 300, 0, 0, 0, 0, false));
        coach.distance(1500);
        // The second argument set true silences the cue due at 1500 m. With the third argument
        // false the GPS check is spoken once, not again on the next call.
        assertEquals("", coach.cue(2, true, true, 300, 0, 0, 0, 0, false));
        assertEquals("GPS 신호를 확인 중입니다.", coach.cue(3, false, false, 300, 0, 0, 0, 0, false));
        assertEquals("", coach.cue(4, false, false, 300, 0, 0, 0, 0, false));
        // When the third argument turns true again, the pending pace cue comes out.
        assertEquals("최근 구간 페이스 5분 0초입니다.", coach.cue(5, false, true, 300, 0, 0, 0, 0, false));
        // Heart rate 181 over the 180 limit warns once, then stays quiet until 300000 units after
        // the first warning.
        assertEquals("심박 상한 초과입니다. 속도를 낮춰 주세요.", coach.cue(6, false, true, 300, 181, 180, 0, 0, false));
        assertEquals("", coach.cue(7, false, true, 300, 181, 180, 0, 0, false));
        assertEquals("심박 상한 초과입니다. 속도를 낮춰 주세요.", coach.cue(300006, false, true, 300, 181, 180, 0, 0, false));
        coach.strategyComparison = true;
        coach.distance(2000);
        // Clearing kmDue leaves only the pace cue due at 2000 m, now compared with the target pace
        // of 300: 312 is 12 s slower and 305 counts as similar.
        coach.kmDue = false;
        assertEquals("목표 페이스보다 12초 느립니다.", coach.cue(300007, false, true, 312, 0, 0, 0, 300, false));
        coach.distance(2500);
        assertEquals("목표 페이스와 비슷합니다.", coach.cue(300008, false, true, 305, 0, 0, 0, 300, false));
        coach.distance(3000);
        coach.kmDue = false;
        // A due pace cue is dropped while the pace is invalid.
        assertEquals("", coach.cue(300009, false, true, 0, 0, 0, 0, 300, false));
        // The invalid pace clears paceDue instead of keeping the cue for later.
        assertFalse(coach.paceDue);
        // 600 s over 3 km is 200 s/km, 3:20, and the goal cue is given only once.
        assertEquals("목표 거리에 도착했습니다. 누적 평균 페이스, 킬로미터당 3분 20초입니다.", coach.cue(300010, false, true, 300, 0, 0, 0, 300, true));
        assertEquals("", coach.cue(300011, false, true, 300, 0, 0, 0, 300, true));
    }

    @Test
    public void splitsOf200Metres() {
        RunMath.Split200 split = new RunMath.Split200();
        List<double[]> first = split.add(210, 63, 20, 6);
        assertEquals(1, first.size());
        // The step runs from 20 m at 6 s to 210 m at 63 s, 3.33 m/s. Interpolated, 200 m falls at
        // 60 s, and 200 m in 60 s is 300 s/km.
        assertArrayEquals(new double[] { 200, 60, 300, 1 }, first.get(0), 1e-9);
        split.gap();
        // One step closes two splits; only the first after the gap is invalid.
        List<double[]> next = split.add(610, 183, 400, 120);
        assertEquals(2, next.size());
        assertEquals(0, next.get(0)[3], 0);
        assertEquals(1, next.get(1)[3], 0);
        // From 400 m at 120 s to 610 m at 183 s is again 3.33 m/s, so the valid split takes 60 s.
        assertEquals(60, next.get(1)[1], 1e-9);
    }
}
