package com.dalvavo.runcoach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;

import com.getcapacitor.MessageHandler;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** "RunFriends" against the run-sharing stand-in; the friend is another phone calling it directly. */
@RunWith(RobolectricTestRunner.class)
public class FriendsTest {
    private final Session app = Session.launch(line -> {});
    /**
     * Set by requestFollow, so any test that reads it must call requestFollow first.
     */
    private String friendCode;

    @After
    public void close() {
        app.close();
    }

    private JSONObject api(String action, JSONObject data) throws Exception {
        // A null data argument becomes an empty object, so every api call carries both an action
        // and a data object.
        return app.call("RunFriends", "api", new JSONObject().put("action", action).put("data", data == null ? new JSONObject() : data));
    }

    private boolean sharing() throws Exception {
        // getJSONObject throws when the call was rejected and has no resolved object, so a refused
        // status fails the test here.
        return app.call("RunFriends", "status", null).getJSONObject("resolved").getBoolean("sharing");
    }

    /** Registers both phones, makes them friends and asks the friend to follow; returns the request id. */
    private String requestFollow() throws Exception {
        JSONObject registered = api("register", null).getJSONObject("resolved");
        // The server token is kept in the app's preferences and is not returned to the web layer;
        // only the six-digit code is.
        assertFalse(registered.has("token"));
        assertTrue(registered.getString("code").matches("[0-9]{6}"));
        assertFalse(RunFriendsPlugin.prefs(RuntimeEnvironment.getApplication()).getString("token", "").isEmpty());
        JSONObject other = app.friend("register", new JSONObject());
        friendCode = other.getString("code");
        api("friend", new JSONObject().put("code", friendCode));
        String id = api("request", new JSONObject().put("code", friendCode)).getJSONObject("resolved").getJSONObject("request").getString("id");
        assertTrue(sharing());
        return id;
    }

    @Test
    public void statusAndTheServersAnswers() throws Exception {
        JSONObject status = app.call("RunFriends", "status", null).getJSONObject("resolved");
        assertTrue(status.getBoolean("ready"));
        assertFalse(status.getBoolean("registered"));
        // Before register, state is rejected with the unregistered-user message.
        assertEquals("등록되지 않은 사용자입니다.", api("state", null).getString("rejected"));
        requestFollow();
        assertTrue(app.call("RunFriends", "status", null).getJSONObject("resolved").getBoolean("registered"));
        assertEquals("지원하지 않는 요청입니다.", api("point", null).getString("rejected"));
        assertEquals("코드에 맞는 친구가 없습니다.", api("friend", new JSONObject().put("code", "x")).getString("rejected"));
        JSONObject state = api("state", null).getJSONObject("resolved");
        assertEquals(new JSONArray().put(friendCode).toString(), state.getJSONArray("friends").toString());
        assertEquals("pending", state.getJSONArray("requests").getJSONObject(0).getString("status"));
        api("remove", new JSONObject().put("code", friendCode));
        // The request list comes back empty: sharing turns off.
        assertEquals(0, api("state", null).getJSONObject("resolved").getJSONArray("requests").length());
        assertFalse(sharing());
    }

    @Test
    public void aRunsPointsReachTheFriendUntilTheRunEnds() throws Exception {
        String id = requestFollow();
        assertEquals("accepted", app.friend("accept", new JSONObject().put("id", id)).getJSONObject("request").getString("status"));
        app.call("RunSensors", "startGps", null);
        for (int i = 0; i < 7; i++) {
            // Seven fixes 0.0001° of latitude apart, about 11 m each, sent one second apart.
            app.fix(new JSONObject().put("lat", 37.5 + i * 0.0001).put("lon", 127.0).put("accuracy", 10));
            app.waitSeconds(1);
        }
        JSONArray points = new JSONArray();
        // Points reach the friend asynchronously, so this polls the friend's state up to 100
        // times, 20 ms apart, until a point shows up.
        for (int i = 0; i < 100 && points.length() == 0; i++, Thread.sleep(20)) points = app.friend("state", new JSONObject()).getJSONArray("points");
        assertEquals(37.5, points.getJSONObject(0).getDouble("lat"), 0.001);
        assertEquals(10, points.getJSONObject(0).getDouble("accuracy"), 0);

        app.call("RunSensors", "stopGps", null);
        assertFalse(sharing());
        // Seeded with one element so the polling loop below runs at least once.
        JSONArray open = new JSONArray().put(0);
        // Closing the request on the server lags behind the stop call, hence the same polling.
        for (int i = 0; i < 100 && open.length() > 0; i++, Thread.sleep(20)) open = app.friend("state", new JSONObject()).getJSONArray("requests");
        assertEquals(0, open.length());
    }

    @Test
    public void aStopWhileARequestIsPendingStopsItAgain() throws Exception {
        requestFollow();
        api("stop", null);
        // Raw messages posted to the WebView's androidBridge interface bypass Session.call, so
        // both calls can be queued together.
        MessageHandler bridge = (MessageHandler) shadowOf(app.webView()).getJavascriptInterface("androidBridge");
        JSONObject request = new JSONObject().put("type", "message").put("pluginId", "RunFriends").put("methodName", "api");
        // Posting both inside one bridge task puts the stop right behind the request, while the
        // request is still pending.
        app.activity.get().getBridge().execute(() -> {
            try {
                // Each message copies the base request and gets its own callbackId and options.
                bridge.postMessage(new JSONObject(request.toString()).put("callbackId", "x-1")
                        .put("options", new JSONObject().put("action", "request").put("data", new JSONObject().put("code", friendCode))).toString());
                bridge.postMessage(new JSONObject(request.toString()).put("callbackId", "x-2")
                        .put("options", new JSONObject().put("action", "stop")).toString());
            } catch (Exception error) {
                throw new IllegalStateException(error);
            }
        });
        // No callbacks are awaited for these raw calls, so the loop settles the app for about a
        // second before the checks.
        for (int i = 0; i < 50; i++, Thread.sleep(20)) app.settle();
        assertFalse(sharing());
        assertEquals(0, app.friend("state", new JSONObject()).getJSONArray("requests").length());
    }

    @Test
    public void copyCodeTakesSixDigitsOnly() throws Exception {
        assertTrue(app.call("RunFriends", "copyCode", new JSONObject().put("code", "123456")).has("resolved"));
        ClipboardManager clipboard = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager.class);
        assertEquals("123456", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // A code with a non-digit, here a trailing letter, is refused with the six-digit message.
        assertEquals("숫자 6자리 코드가 필요합니다.", app.call("RunFriends", "copyCode", new JSONObject().put("code", "12345a")).getString("rejected"));
    }
}
