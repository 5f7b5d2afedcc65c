/*
 * Checks NavMath's pure functions: place-name fallback, coordinate limits, spherical distance,
 * matching a position to a path, fix quality rules, and the spoken headings and turn instructions.
 */
package com.dalvavo.runcoach;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NavMathTest {
    @Test
    public void placeNamesSkipBareNumbers() {
        // Names are trimmed, and a house-number name or a numeric address falls through to the
        // next candidate; when none is usable, a fixed label is returned.
        assertEquals("서울숲", NavMath.placeName(" 서울숲 ", "주소", "검색어"));
        assertEquals("서울특별시 성동구", NavMath.placeName("123-4번지", "대한민국 서울특별시 성동구", "검색어"));
        assertEquals("검색어", NavMath.placeName(null, "12", " 검색어 "));
        assertEquals("이름 없는 목적지 · 지도에서 위치 확인", NavMath.placeName("", "", "7호"));
    }

    @Test
    public void coordinatesDistancesAndProgress() {
        // Latitude is limited to ±85, longitude −180 still counts, and a NaN latitude fails.
        assertTrue(NavMath.coordinate(85, -180));
        assertFalse(NavMath.coordinate(85.1, 0));
        assertFalse(NavMath.coordinate(Double.NaN, 0));
        // One degree of latitude on a 6,371 km sphere.
        assertEquals(111_194.9, NavMath.distance(0, 0, 1, 0), 0.1);
        double[][] path = { { 0, 0 }, { 0.001, 0 }, { 0.001, 0.001 } };
        double[] offsets = NavMath.cumulative(path);
        // 0.001° of latitude is 111.19 m, and so is 0.001° of longitude at the equator.
        assertArrayEquals(new double[] { 0, 111.19, 222.39 }, offsets, 0.01);
        NavMath.Match match = NavMath.match(path, offsets, 0.0005, 0.0001, 0, 300);
        // The point projects 0.0005° along the first segment, which is 55.6 m, and lies 0.0001°
        // off it, which is 11.1 m.
        assertEquals(55.6, match.along, 0.1);
        assertEquals(11.1, match.gap, 0.1);
        assertEquals(0, match.segment);
        // Searching from 150 m, past where the point projects on either segment, finds no match,
        // so the gap is infinite.
        NavMath.Match outside = NavMath.match(path, offsets, 0.0005, 0.0001, 150, 300);
        assertEquals(Double.POSITIVE_INFINITY, outside.gap, 0);
        // For these arguments the wrong-way border lies between 180 and 181.
        assertTrue(NavMath.wrongWay(100, 181, 40));
        assertFalse(NavMath.wrongWay(100, 180, 40));
        assertTrue(NavMath.arrived(30, 25, 2));
        assertFalse(NavMath.arrived(30, 25, 1));
        assertFalse(NavMath.arrived(31, 0, 5));
    }

    @Test
    public void fixesGoodEnoughForThePreviewAndForGuidance() {
        // A true third argument tightens the rule: 5000 and 120_000_000_000 pass without it, 36
        // fails with it, and so does one past 15_000_000_000.
        assertTrue(NavMath.previewUsable(5000, 120_000_000_000L, false));
        assertFalse(NavMath.previewUsable(36, 0, true));
        assertFalse(NavMath.previewUsable(10, 15_000_000_001L, true));
        assertFalse(NavMath.previewUsable(10, -1, false));
        assertTrue(NavMath.usable(35, 15_000_000_000L));
        // 35 and 15_000_000_000 are the inclusive limits of usable, and a zero first argument
        // fails.
        assertFalse(NavMath.usable(0, 0));
    }

    @Test
    public void spokenHeadingsAndInstructions() {
        // Negative degrees are normalized, so −90 is west and 350 still rounds to north.
        assertEquals("서쪽", NavMath.heading(-90));
        assertEquals("북쪽", NavMath.heading(350));
        assertEquals("남동쪽", NavMath.heading(135));
        assertEquals("경로를 따라 출발하세요", NavMath.instruction("depart", "", " ", 0));
        assertEquals("목적지에 도착합니다", NavMath.instruction("arrive", "left", "길", 0));
        assertEquals("회전교차로에서 2번째 출구로 나가세요", NavMath.instruction("rotary", "", "", 2));
        assertEquals("회전교차로를 따라 이동하세요", NavMath.instruction("roundabout", "", "", 0));
        assertEquals("회전교차로에서 나가세요", NavMath.instruction("exit roundabout", "", "", 0));
        assertEquals("뚝섬로 방면으로 크게 좌회전하세요", NavMath.instruction("turn", "sharp left", "뚝섬로", 0));
        assertEquals("오른쪽 방향으로 이동하세요", NavMath.instruction("fork", "slight right", "", 0));
        assertEquals("돌아서 반대 방향으로 이동하세요", NavMath.instruction("continue", "uturn", "", 0));
        assertEquals("직진하세요", NavMath.instruction("new name", "straight", "", 0));
    }
}
