/*
 * Bridges the web layer to a remote friend-sharing service over HTTPS and streams live location
 * points while sharing is on. All network work runs on one single-thread executor, so requests
 * reach the server in submission order. Shared static state ties it together: enabled records
 * whether sharing is on, generation is bumped by every stop so an in-flight request cannot switch
 * sharing back on, and sending plus lastSend allow at most one queued point and one attempt per
 * five seconds.
 */
package com.dalvavo.runcoach;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

@CapacitorPlugin(name = "RunFriends")
public class RunFriendsPlugin extends Plugin {
    // The runcoach.friends setting may point at another server, such as a stand-in on this machine.
    static final String API = System.getProperty("runcoach.friends", "https://maker.example/run-sharing/api/");
    private static final ExecutorService queue = Executors.newSingleThreadExecutor();
    private static final AtomicBoolean sending = new AtomicBoolean(false);
    private static final AtomicLong generation = new AtomicLong();
    private static volatile long lastSend = 0L;
    private static volatile boolean enabled = false;

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("run-friends", Context.MODE_PRIVATE);
    }

    static JSONObject request(Context context, String action, JSONObject body) throws Exception {
        if (API.isEmpty()) throw new IOException("친구 공유 서버 연결 준비 중입니다.");
        URL url = new URL(API + action);
        if (!url.getProtocol().equals("https")) throw new IOException("보안 연결이 필요합니다.");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // Redirects are not followed, so the request only goes to the URL built here.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        String token = prefs(context).getString("token", "");
        if (!token.isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + token);
        try {
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            connection.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream output = connection.getOutputStream()) { output.write(bytes); }
            int code = connection.getResponseCode();
            // A non-200 reply is still parsed as JSON so the server's error field becomes the
            // exception message; a body that is not JSON throws a parse error instead, and replies
            // over 262,144 bytes are refused.
            try (InputStream input = code == 200 ? connection.getInputStream() : connection.getErrorStream()) {
                if (input == null) throw new IOException("공유 서버 연결 실패");
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[4096];
                int count;
                while ((count = input.read(chunk)) != -1) {
                    if (buffer.size() + count > 262_144) throw new IOException("응답 크기 초과");
                    buffer.write(chunk, 0, count);
                }
                JSONObject response = new JSONObject(buffer.toString("UTF-8"));
                if (code != 200) throw new IOException(response.optString("error", "공유 요청 실패"));
                return response;
            }
        } finally {
            connection.disconnect();
        }
    }

    @PluginMethod
    public void copyCode(PluginCall call) {
        String code = call.getString("code", "");
        // The whole string must be six ASCII digits: "012345" passes, "12345" and "1234567" do
        // not.
        if (!code.matches("[0-9]{6}")) { call.reject("숫자 6자리 코드가 필요합니다."); return; }
        getActivity().runOnUiThread(() -> {
        ClipboardManager manager = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        manager.setPrimaryClip(ClipData.newPlainText("내 등록 코드", code));
        call.resolve();
        });
    }

    @PluginMethod
    public void status(PluginCall call) {
        JSObject value = new JSObject();
        value.put("ready", !API.isEmpty());
        value.put("registered", !prefs(getContext()).getString("token", "").isEmpty());
        value.put("sharing", enabled);
        call.resolve(value);
    }

    @PluginMethod
    public void api(PluginCall call) {
        String action = call.getString("action", "");
        if (!Arrays.asList("register", "code", "friend", "remove", "request", "accept", "reject", "end", "stop", "state").contains(action)) {
            call.reject("지원하지 않는 요청입니다.");
            return;
        }
        // Stop is applied locally first, bumping generation and clearing enabled at once, and is
        // then still sent to the server like any other action.
        if (action.equals("stop")) {
            generation.incrementAndGet();
            enabled = false;
        }
        // Read on the calling thread before queueing; an accept or request compares it once its
        // response returns.
        long epoch = generation.get();
        queue.execute(() -> {
            try {
                JSONObject value = request(getContext(), action, call.getObject("data", new JSObject()));
                if (action.equals("register")) {
                    // The token is kept only in preferences and stripped from the result handed to
                    // the web layer.
                    prefs(getContext()).edit().putString("token", value.getString("token")).apply();
                    value.remove("token");
                }
                if (action.equals("accept") || action.equals("request")) {
                    // A stop issued while this request was running cancels the sharing it would start
                    if (epoch == generation.get()) enabled = true;
                    else {
                        // Sends a stop so the server matches the local state; enabled stays false.
                        request(getContext(), "stop", new JSONObject());
                    }
                }
                if (action.equals("state")) {
                    boolean accepted = false;
                    JSONArray requests = value.optJSONArray("requests");
                    if (requests != null) {
                        for (int index = 0; index < requests.length(); index += 1)
                            if (requests.getJSONObject(index).optString("status").equals("accepted")) accepted = true;
                    }
                    // Sharing is cleared only when the reply holds a requests array that is empty;
                    // a missing array leaves enabled as it was.
                    if (!accepted && requests != null && requests.length() == 0) enabled = false;
                }
                call.resolve(JSObject.fromJSONObject(value));
            } catch (Exception error) {
                // For server errors this message is the reply's error field.
                call.reject(error.getMessage());
            }
        });
    }

    static void publish(Context context, JSObject point) {
        if (API.isEmpty()) return;
        if (!point.optBoolean("active")) { stop(context); return; }
        if (!enabled || System.currentTimeMillis() - lastSend < 5000) return;
        // lastSend moves before the fix is checked, so a refused fix still uses up the five-second
        // window.
        lastSend = System.currentTimeMillis();
        long fix = point.optLong("lastFix");
        double fixAge = (System.currentTimeMillis() - fix) / 1000.0;
        double lat = point.optDouble("latitude");
        double lon = point.optDouble("longitude");
        // A fix is sent only if 0 to 15 seconds old, with finite coordinates and accuracy of at
        // most 35; a missing accuracy defaults to 100 and is refused, and missing coordinates read
        // as NaN.
        if (fixAge < 0 || fixAge > 15 || !Double.isFinite(lat) || !Double.isFinite(lon) || point.optDouble("accuracy", 100) > 35) return;
        JSONObject body = new JSONObject();
        try {
            body.put("lat", lat); body.put("lon", lon); body.put("accuracy", point.optDouble("accuracy")); body.put("fixAge", fixAge);
            body.put("meters", point.optDouble("meters")); body.put("paused", point.optBoolean("paused"));
            // Pace outside 120 to 3600 is sent as null: 300 passes, 90 becomes null.
            double pace = point.optDouble("pace"); body.put("pace", pace >= 120 && pace <= 3600 ? pace : JSONObject.NULL);
        } catch (Exception ignored) { return; }
        // Only one point may wait in the queue; while one is pending, new points are dropped.
        if (!sending.compareAndSet(false, true)) return;
        queue.execute(() -> {
            try {
                // Rechecked on the worker because a stop or queue delay may have come since;
                // fixAge is then recomputed to reflect the time of sending.
                if (!enabled || System.currentTimeMillis() - fix > 15000) return;
                body.put("fixAge", (System.currentTimeMillis() - fix) / 1000.0);
                request(context, "point", body);
            } catch (Exception ignored) {
            } finally { sending.set(false); }
        });
    }

    static void stop(Context context) {
        // Bumped even when sharing is already off, so an accept or request still in flight sends a
        // stop instead of enabling sharing.
        generation.incrementAndGet();
        if (!enabled) return;
        enabled = false;
        queue.execute(() -> { try { request(context, "stop", new JSONObject()); } catch (Exception ignored) {} });
    }
}
