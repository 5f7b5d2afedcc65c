/*
 * Launches the app in a Session and checks, through the Capacitor bridge, that all six plugins
 * load. It also checks that each call comes back as either a resolved or a rejected JSON object.
 */
package com.dalvavo.runcoach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private final Session app = Session.launch(line -> {});

    @After
    public void close() {
        app.close();
    }

    @Test
    public void startsWithEveryPluginAndAnswersThroughTheBridge() throws Exception {
        for (String plugin : new String[] { "RunSensors", "Navigation", "RecordShare", "RunFiles", "RunFriends", "WatchLink" }) {
            assertNotNull(plugin, app.activity.get().getBridge().getPlugin(plugin));
        }
        assertEquals(100, app.webView().getSettings().getTextZoom());
        // Before any startGps call the run is not active, while GPS already reports precise and
        // enabled.
        JSONObject status = app.call("RunSensors", "statusGps", null).getJSONObject("resolved");
        assertEquals("0.29.0", status.getString("version"));
        assertTrue(status.getBoolean("precise"));
        assertTrue(status.getBoolean("enabled"));
        assertEquals(false, status.getBoolean("active"));
    }

    @Test
    public void rejectsAMethodThatDoesNotExist() throws Exception {
        // An unknown method name yields a rejected answer rather than an exception.
        assertTrue(app.call("RunSensors", "noSuchMethod", null).has("rejected"));
    }
}
