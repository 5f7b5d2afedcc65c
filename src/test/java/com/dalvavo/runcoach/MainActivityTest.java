/*
 * Checks MainActivity's own behavior in a launched Session. It covers what a back press does with
 * the map open, with nothing running, during a run and during navigation. It also checks how the
 * root view's padding follows the system bar and keyboard insets, including the InsetsMath cases
 * behind that.
 */
package com.dalvavo.runcoach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** MainActivity's own jobs: the back press and the insets. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Session app = Session.launch(line -> {});

    @After
    public void close() {
        app.close();
    }

    private JSONObject dialog() throws Exception {
        JSONObject shown = null;
        // Keeps the last dialog the Session printed, or null when none was shown.
        for (JSONObject line : app.lines) if (line.has("dialog")) shown = line.getJSONObject("dialog");
        return shown;
    }

    @Test
    public void backClosesTheMapFirstThenAsksBeforeLeaving() throws Exception {
        // With the map open (true), the press goes to the map and no exit dialog appears.
        app.back(true);
        assertNull(dialog());
        app.back(false);
        assertEquals("종료하시겠습니까?", dialog().getString("title"));
        assertEquals("런을 종료합니다.", dialog().getString("message"));
        // Declining keeps the activity alive.
        app.tap("아니요");
        assertFalse(app.activity.get().isFinishing());

        app.call("RunSensors", "startGps", null);
        app.back(false);
        // During a run the dialog says only the screen closes and the running measurement carries
        // on.
        assertEquals("앱 화면을 종료합니다. 진행 중인 러닝 측정은 계속됩니다.", dialog().getString("message"));
        int shown = app.lines.size();
        app.back(false);
        // A second press while the dialog is up prints nothing new.
        assertEquals(shown, app.lines.size());
        app.tap("아니요");
        app.call("RunSensors", "stopGps", null);

        JSONObject route = app.call("Navigation", "route", new JSONObject()
                .put("from", new JSONObject().put("lat", 37.5444).put("lon", 127.03))
                .put("to", new JSONObject().put("lat", 37.547).put("lon", 127.0374))).getJSONObject("resolved");
        app.call("Navigation", "start", new JSONObject().put("route", route));
        app.back(false);
        assertEquals("길 안내를 종료하고 이동 기록을 저장합니다.", dialog().getString("message"));
        // Confirming ends navigation, saves one history entry and closes the activity.
        app.tap("네");
        assertNull(NavService.instance);
        assertEquals(1, NavStore.read(RuntimeEnvironment.getApplication(), "history").getJSONArray("items").length());
        assertEquals("MainActivity", app.lines.get(app.lines.size() - 1).optString("closed"));
    }

    @Test
    public void rootPaddingFollowsTheBarsAndTheKeyboard() {
        View root = app.activity.get().findViewById(android.R.id.content);
        int height = app.activity.get().getWindowManager().getCurrentWindowMetrics().getBounds().height();
        int[] location = new int[2];
        root.getLocationInWindow(location);
        // The system bars alone become the top and bottom padding.
        ViewCompat.dispatchApplyWindowInsets(root, new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 24, 0, 48)).build());
        assertEquals(24, root.getPaddingTop());
        assertEquals(48, root.getPaddingBottom());
        // When the keyboard is taller than the bottom bar, its inset replaces the bar's.
        ViewCompat.dispatchApplyWindowInsets(root, new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 24, 0, 48))
                .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 200)).build());
        // The root reaches the window's bottom, so all of the keyboard covers it.
        assertEquals(height, location[1] + root.getHeight());
        assertEquals(200, root.getPaddingBottom());
    }

    @Test
    public void keyboardOverlapCases() {
        // With bars 48, keyboard 800 and the heights 2000 and 1900, the padding is 1900 − (2000 −
        // 800) = 700, the part of the keyboard that overlaps the root.
        assertEquals(700, InsetsMath.bottom(48, 800, 2000, 1900));
        // A 40 keyboard under a 48 bar leaves the bar's 48.
        assertEquals(48, InsetsMath.bottom(48, 40, 2000, 1900));
        assertEquals(800, InsetsMath.bottom(48, 800, 2000, 2000));
        // Ending at 1100, above 2000 − 800 = 1200, the root overlaps none of the keyboard, so the
        // padding is 0.
        assertEquals(0, InsetsMath.bottom(48, 800, 2000, 1100));
    }
}
