/*
 * Runs the app under Robolectric from a stream of JSON requests and reports what it does as JSON
 * lines. launch builds a Session, which grants permissions, turns on location and Bluetooth, then
 * sets up MainActivity; handle sends each request to a method that feeds one input in (a plugin
 * message, a GPS fix, a tap, a scan result, a GATT read, an HTTP call) and then settles. settle
 * alternates the bridge's plugin thread and the main looper and calls observe, which plays
 * Android's part for started services and activities, strap connections, speech, dialogs and
 * notifications, turning each change into a line through emit. callbacks ties each posted
 * callbackId to its plugin and method so answers found in evaluated JavaScript can be matched, and
 * the static clock carries the wall clock from one session to the next in the same JVM.
 */
package com.dalvavo.runcoach;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Button;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginHandle;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWebView;

/**
 * The app as Android starts it under Robolectric, with the web layer's part played from outside:
 * plugin calls through Capacitor's own message entry, listeners, GPS fixes, time, taps and back
 * presses. It also does Android's part for the app's own services and activity, and answers for
 * the text-to-speech engine and the other parties: other apps opened for a result, heart-rate straps,
 * a watch and a friend's phone. Everything that comes back, or shows outside the web view, becomes
 * one JSON line.
 */
public final class Session {
    /**
     * Full 128-bit UUIDs that answerStraps builds into the service it offers a connecting device;
     * CCCD is the descriptor hung on the MEASUREMENT characteristic.
     */
    private static final UUID HEART_RATE = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");
    private static final UUID MEASUREMENT = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final UUID GENERIC_ACCESS = UUID.fromString("00001800-0000-1000-8000-00805f9b34fb");
    /** The app's clock when the last session ended. */
    private static long clock;
    /**
     * The session's one MainActivity; once it is destroyed, by close or by finishing in observe,
     * only the closed flag keeps later calls off its bridge and web view.
     */
    public final ActivityController<MainActivity> activity;
    /** Every line so far, in order. */
    public final List<JSONObject> lines = new ArrayList<>();
    /** Every activity the app started other than its own. */
    public final List<Intent> started = new ArrayList<>();
    /** The devices that advertised to the app's scan, by address: true for a heart-rate strap. */
    public final Map<String, Boolean> straps = new HashMap<>();
    /** Each connection that a device answered, with its measurement (null without the Heart Rate service). */
    private final Map<BluetoothGatt, BluetoothGattCharacteristic> connections = new HashMap<>();
    /** Other apps opened for a result and not yet answered, the newest last. */
    private final List<Intent> awaiting = new ArrayList<>();
    /**
     * Receives each line as emit also appends it to lines.
     */
    private final Consumer<JSONObject> out;
    private final Application app = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
    /**
     * settle runs this looper's tasks one at a time, and waitSeconds reads its next scheduled time
     * to move the clock in steps.
     */
    private final ShadowLooper main = shadowOf(Looper.getMainLooper());
    /**
     * By callbackId: plugin, method, and the event name for a listener or null for a plain call. A
     * call's entry is removed when its answer is read, which is what call's wait loop watches for;
     * a listener's entry stays so every later event matches it.
     */
    private final Map<String, String[]> callbacks = new HashMap<>();
    /**
     * One controller per Service class, created on its first start and reused for later starts;
     * removed when the service is stopped or stops itself.
     */
    private final Map<Class<?>, ServiceController<?>> services = new HashMap<>();
    /**
     * Identity map from each engine seen to how many of its spoken texts were already emitted.
     */
    private final Map<TextToSpeech, Integer> speech = new IdentityHashMap<>();
    /**
     * By notification id, the JSON text last emitted for it, so only new, changed or removed
     * notifications become lines.
     */
    private final Map<Integer, String> notifications = new HashMap<>();
    /**
     * nextCallback numbers callbackIds from cb-1, nextStart gives each startCommand a rising
     * startId across all services, and nextRequest gives each watch read a rising requestId.
     */
    private int nextCallback = 0, nextStart = 0, nextRequest = 0;
    /**
     * Taken from any friend answer that carries "token" and sent as a Bearer header on every later
     * friend request.
     */
    private String friendToken;
    /**
     * script and scriptCallback hold the last evaluation already answered, so answerScript handles
     * each evaluation once.
     */
    private String script;
    private ValueCallback<String> scriptCallback;
    /**
     * The value handed to the callback of each newly evaluated script; back sets it to "true" or
     * "false".
     */
    private String answer = "null";
    /**
     * The last dialog emitted; tap looks for buttons only on this one.
     */
    private AlertDialog dialog;
    /**
     * Set once the activity is destroyed; from then on nothing touches its bridge or web view.
     */
    private boolean closed = false;

    private Session(Consumer<JSONObject> out) {
        this.out = out;
        StandIns.start();
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.android.webview";
        webView.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        try {
            // The user allowed every permission that the manifest asks for.
            shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                    PackageManager.GET_PERMISSIONS).requestedPermissions);
        } catch (PackageManager.NameNotFoundException error) {
            // The app's own package missing from the package manager leaves no way to start, so it
            // fails at once.
            throw new IllegalStateException(error);
        }
        LocationManager location = app.getSystemService(LocationManager.class);
        shadowOf(location).setLocationEnabled(true);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(adapter).setEnabled(true);
        // Korean is registered as an available language on the shadowed engine; other locales are
        // left as ShadowTextToSpeech reports them.
        ShadowTextToSpeech.addLanguageAvailability(Locale.KOREAN);
        // A new process: nothing of an earlier run is left in memory.
        RunService.lastState = new JSObject();
        // The app's wall clock starts at today's date, as a phone's does, and never runs back behind an
        // earlier session in this JVM.
        SystemClock.setCurrentTimeMillis(Math.max(Instant.now().toEpochMilli(), clock + 60_000));
        // setup() carries the activity through create, start and resume; settle then runs what
        // those posted, so the first request meets a ready app.
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
    }

    /** Starts the app as Android does; each line goes to out as well as into lines. */
    public static Session launch(Consumer<JSONObject> out) {
        return new Session(out);
    }

    /** One request of the start's input. */
    public void handle(JSONObject request) throws Exception {
        // Keys are tried in this order and the first match wins, so a request with both "method"
        // and "listen" is treated as a call.
        if (request.has("plugin") && request.has("method")) {
            call(request.getString("plugin"), request.getString("method"), request.optJSONObject("options"));
        } else if (request.has("plugin") && request.has("listen")) {
            listen(request.getString("plugin"), request.getString("listen"));
        } else if (request.has("fix")) {
            fix(request.getJSONObject("fix"));
        } else if (request.has("wait")) {
            waitSeconds(request.getDouble("wait"));
        } else if (request.has("tap")) {
            tap(request.getString("tap"));
        } else if (request.has("back")) {
            back(request.getJSONObject("back").optBoolean("mapClosed"));
        } else if (request.has("answer")) {
            answer(request.getJSONObject("answer"));
        } else if (request.has("strap")) {
            strap(request.getJSONObject("strap"));
        } else if (request.has("beat")) {
            // Each JSON int is cast to a byte, keeping only its low 8 bits: 200 becomes -56, 256
            // becomes 0.
            JSONArray value = request.getJSONObject("beat").getJSONArray("value");
            byte[] bytes = new byte[value.length()];
            for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) value.getInt(i);
            beat(request.getJSONObject("beat").getString("id"), bytes);
        } else if (request.has("watch")) {
            watch(request.getJSONObject("watch"));
        } else if (request.has("friend")) {
            friend(request.getJSONObject("friend").getString("action"), request.getJSONObject("friend").optJSONObject("data"));
        } else {
            // Any other request fails as a whole; nothing is sent to the app.
            throw new IllegalArgumentException("unknown request: " + request);
        }
    }

    /** Calls a plugin method as the web layer does; returns its answer line, or null while it is pending. */
    public JSONObject call(String plugin, String method, JSONObject options) throws Exception {
        // After close the handle is null, so the method check is skipped and post throws for the
        // closed screen.
        PluginHandle handle = closed ? null : activity.get().getBridge().getPlugin(plugin);
        // A method name is matched against the plugin's declared methods by name only.
        if (handle != null && handle.getMethods().stream().noneMatch(known -> known.getName().equals(method))) {
            // Capacitor's JavaScript rejects a method that the plugin does not declare; it never reaches Android.
            JSONObject line = new JSONObject().put("plugin", plugin).put("method", method)
                    .put("rejected", "\"" + plugin + "." + method + "()\" is not implemented on android");
            emit(line);
            return line;
        }
        // Missing options are sent as an empty object rather than null.
        String id = post(plugin, method, options == null ? new JSONObject() : options);
        // The null third slot marks a plain call, so answerScript removes the entry when the
        // answer arrives.
        callbacks.put(id, new String[] { plugin, method, null });
        // While the web layer awaits the answer the app's clock runs on, for up to a second; an answer
        // from a server comes on another thread, so a pending call is given a little real time too.
        for (int round = 0; round < 110 && callbacks.containsKey(id); round++) {
            // Example: the first 10 rounds advance the app clock 0.1 s each, 1 s in all; the
            // remaining 100 rounds each sleep 20 ms of real time and settle without moving the
            // clock. The loop stops as soon as the callbackId leaves callbacks.
            if (round < 10) {
                waitSeconds(0.1);
            } else {
                pause(20);
                settle();
            }
        }
        // Searches from the end for the newest line carrying this callbackId; none means still
        // pending, and the entry stays in callbacks so a late answer still becomes a line.
        for (int index = lines.size() - 1; index >= 0; index--) {
            if (id.equals(lines.get(index).opt("callbackId"))) return lines.get(index);
        }
        return null;
    }

    /**
     * Unlike call, does not wait for an answer; the entry keeps the event name, so it is never
     * removed and each later fromNative for this id becomes an event line.
     */
    public void listen(String plugin, String event) throws Exception {
        String id = post(plugin, "addListener", new JSONObject().put("eventName", event));
        callbacks.put(id, new String[] { plugin, "addListener", event });
        settle();
    }

    /**
     * Builds the message Capacitor's JavaScript posts and hands it to the bridge through the
     * interface the web view holds under androidBridge.
     */
    private String post(String plugin, String method, JSONObject options) throws Exception {
        if (closed) throw new IllegalStateException("the app's screen is closed");
        String id = "cb-" + (++nextCallback);
        JSONObject message = new JSONObject().put("type", "message").put("callbackId", id)
                .put("pluginId", plugin).put("methodName", method).put("options", options);
        MessageHandler handler = (MessageHandler) shadowOf(webView()).getJavascriptInterface("androidBridge");
        handler.postMessage(message.toString());
        return id;
    }

    /** Hands a fix to the GPS provider; "age" (seconds) makes it an older one. */
    public void fix(JSONObject fix) {
        // A missing lat or lon becomes NaN through optDouble; the optional fields are only set
        // when present, so Location's has-flags stay false otherwise.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(fix.optDouble("lat"));
        location.setLongitude(fix.optDouble("lon"));
        if (fix.has("accuracy")) location.setAccuracy((float) fix.optDouble("accuracy"));
        if (fix.has("speed")) location.setSpeed((float) fix.optDouble("speed"));
        if (fix.has("bearing")) location.setBearing((float) fix.optDouble("bearing"));
        if (fix.has("altitude")) location.setAltitude(fix.optDouble("altitude"));
        if (fix.has("verticalAccuracy")) location.setVerticalAccuracyMeters((float) fix.optDouble("verticalAccuracy"));
        // Example: age 2.5 gives 2500 ms, so the fix time is 2500 ms before now and its
        // elapsed-realtime stamp 2,500,000,000 ns before the current value.
        long age = Math.round(fix.optDouble("age", 0) * 1000);
        location.setTime(System.currentTimeMillis() - age);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() - age * 1_000_000L);
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
        settle();
    }

    /** Advances the app's clock, running what comes due on the way. */
    public void waitSeconds(double seconds) {
        // The end is fixed from the clock at the start; settle itself never moves the clock.
        long end = SystemClock.uptimeMillis() + Math.round(seconds * 1000);
        settle();
        // Each round rereads the next task time, so tasks posted inside the window are also met.
        // Example: a 1 s wait at uptime 1000 with tasks at 1300 and 1800 steps to 1300, settles,
        // steps to 1800, settles, then goes to 2000. A next time of 0 or less means nothing is
        // scheduled; Math.max keeps a task already due from moving the clock back.
        for (long next; (next = main.getNextScheduledTaskTime().toMillis()) > 0 && next <= end; settle()) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(Math.max(0, next - SystemClock.uptimeMillis())));
        }
        // Reaches the full end even when no task is due in the window.
        ShadowSystemClock.advanceBy(Duration.ofMillis(Math.max(0, end - SystemClock.uptimeMillis())));
        settle();
    }

    /** Taps a button of the showing dialog, else a notification action, by its text. */
    public void tap(String text) throws Exception {
        // Dialog buttons come first, checked positive, negative, neutral; the text must match
        // exactly.
        if (dialog != null && dialog.isShowing()) {
            for (int which : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL }) {
                Button button = dialog.getButton(which);
                if (button != null && text.contentEquals(button.getText())) {
                    button.performClick();
                    settle();
                    return;
                }
            }
        }
        // Then the actions of every active notification in the order returned; the first exact
        // title match has its PendingIntent sent.
        for (StatusBarNotification posted : notificationManager().getActiveNotifications()) {
            Notification.Action[] actions = posted.getNotification().actions;
            for (int i = 0; actions != null && i < actions.length; i++) {
                if (text.contentEquals(actions[i].title)) {
                    actions[i].actionIntent.send();
                    settle();
                    return;
                }
            }
        }
        throw new IllegalArgumentException("nothing to tap: " + text);
    }

    /** Presses back; the web layer answers the app's script with mapClosed. */
    public void back(boolean mapClosed) {
        if (closed) throw new IllegalStateException("the app's screen is closed");
        // Set before the press, so the script evaluation the press leads to is answered with this
        // value by answerScript.
        answer = String.valueOf(mapClosed);
        activity.get().getOnBackPressedDispatcher().onBackPressed();
        settle();
    }

    /** Answers the other app most recently opened for a result: the text it heard, the file picked, or backing out. */
    public void answer(JSONObject answer) throws Exception {
        // Answers are given newest first, as a stack.
        if (awaiting.isEmpty()) throw new IllegalStateException("no other app awaits an answer");
        Intent asked = awaiting.remove(awaiting.size() - 1), data = null;
        // "text" gives a one-item results list and "file" a file Uri of the absolute path; with
        // both, file wins as it is set last, and with neither the data is null. cancel gives
        // RESULT_CANCELED whatever the data.
        if (answer.has("text")) data = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(List.of(answer.getString("text"))));
        if (answer.has("file")) data = new Intent().setData(Uri.fromFile(new File(answer.getString("file")).getAbsoluteFile()));
        shadowOf(activity.get()).receiveResult(asked, answer.optBoolean("cancel") ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
        settle();
    }

    /** A device advertises to the app's running scan: the Heart Rate service (if heartRate) and its name (if any). */
    public void strap(JSONObject strap) throws Exception {
        // Copied so the loop walks a fixed list even if a callback changes the scanner's own.
        List<ScanCallback> scans = new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks());
        if (scans.isEmpty()) throw new IllegalStateException("no scan is running");
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        // Each advertising entry is a length, a type and data, the length counting the type byte
        // plus the data; the name "HR" is written as 3, 0x09, 'H', 'R'.
        record.writeBytes(new byte[] { 2, 0x01, 0x06 });
        // Lists the Heart Rate service in its 16-bit form, low byte first.
        if (strap.optBoolean("heartRate")) record.writeBytes(new byte[] { 3, 0x03, 0x0d, 0x18 });
        if (strap.has("name")) {
            byte[] name = strap.getString("name").getBytes(StandardCharsets.UTF_8);
            record.write(name.length + 1);
            record.write(0x09);
            record.writeBytes(name);
        }
        // Recorded before delivery so answerStraps can serve the connection the app opens from
        // this result; the same id again replaces its flag.
        straps.put(strap.getString("id"), strap.optBoolean("heartRate"));
        // getRemoteDevice throws IllegalArgumentException for an id that is not a valid Bluetooth
        // address.
        ScanResult result = new ScanResult(adapter.getRemoteDevice(strap.getString("id")), ScanRecord.parseFromBytes(record.toByteArray()), -60, 0);
        for (ScanCallback scan : scans) scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        settle();
    }

    /** The strap sends one Heart Rate Measurement notification on its open connection. */
    public void beat(String id, byte... value) {
        // Only open connections with a measurement, that is to a heart-rate strap, count; if
        // several match, the last one in map order is used.
        BluetoothGatt connection = null;
        for (Map.Entry<BluetoothGatt, BluetoothGattCharacteristic> open : connections.entrySet()) {
            if (open.getKey().getDevice().getAddress().equals(id) && open.getValue() != null && !shadowOf(open.getKey()).isClosed()) connection = open.getKey();
        }
        if (connection == null) throw new IllegalStateException("no strap " + id + " is connected");
        shadowOf(connection).getGattCallback().onCharacteristicChanged(connection, connections.get(connection), value);
        settle();
    }

    /** A watch connects to the app's link if not yet connected, bonded or not, and reads DATA from an offset. */
    public void watch(JSONObject watch) throws Exception {
        // Set by BluetoothStack whenever the app adds a service to its GATT server.
        BluetoothGattServer server = BluetoothStack.server;
        if (server == null || shadowOf(server).isClosed()) throw new IllegalStateException("no watch link is started");
        BluetoothDevice device = adapter.getRemoteDevice(watch.getString("id"));
        JSONObject line = new JSONObject().put("id", device.getAddress());
        // Connects only the first time; if the app cancels that connection, a refused line is
        // emitted and no read takes place.
        if (!shadowOf(server).isConnectedToDevice(device)) shadowOf(server).notifyConnection(device);
        if (shadowOf(server).isConnectionCancelled(device)) {
            emit(new JSONObject().put("watch", line.put("refused", true)));
            return;
        }
        // The bond state is set on every read, so one watch can be bonded on one read and unbonded
        // on the next.
        shadowOf(device).setBondState(watch.optBoolean("bonded") ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_NONE);
        // Reads the DATA characteristic at the "read" offset, default 0. The line below reports
        // the latest response and status the stack recorded, which belong to this read when the
        // app answers inside the callback.
        shadowOf(server).getGattServerCallback().onCharacteristicReadRequest(device, ++nextRequest, watch.optInt("read"),
                server.getService(WatchLinkPlugin.SERVICE).getCharacteristic(WatchLinkPlugin.DATA));
        List<byte[]> responses = shadowOf(server).getResponses();
        List<Integer> statuses = ((BluetoothStack) shadowOf(server)).statuses;
        StringBuilder hex = new StringBuilder();
        byte[] value = responses.get(responses.size() - 1);
        // Two lower-case hex digits per byte, so {0x0a, -1} gives "0aff"; a null value gives an
        // empty string.
        for (int i = 0; value != null && i < value.length; i++) hex.append(String.format("%02x", value[i]));
        emit(new JSONObject().put("watch", line.put("status", statuses.get(statuses.size() - 1)).put("value", hex)));
    }

    /** A friend's phone calls the run-sharing stand-in directly, as the app does, with its own token once registered. */
    public JSONObject friend(String action, JSONObject data) throws Exception {
        // The base URL comes from the system property runcoach.friends with the action appended;
        // the body is data, or {} without it.
        HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("runcoach.friends") + action).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        if (friendToken != null) connection.setRequestProperty("Authorization", "Bearer " + friendToken);
        connection.getOutputStream().write((data == null ? "{}" : data.toString()).getBytes(StandardCharsets.UTF_8));
        JSONObject answer;
        // A non-200 reply is read from the error stream; either way the body must be a JSON
        // object.
        try (InputStream input = connection.getResponseCode() == 200 ? connection.getInputStream() : connection.getErrorStream()) {
            answer = new JSONObject(new String(input.readAllBytes(), StandardCharsets.UTF_8));
        }
        // Any answer with a token replaces the earlier one.
        if (answer.has("token")) friendToken = answer.getString("token");
        emit(new JSONObject().put("friend", answer));
        return answer;
    }

    /** Ends the app: its screen and every service that still runs. */
    public void close() {
        // Skipped when observe already destroyed a finishing activity.
        if (!closed) activity.pause().stop().destroy();
        closed = true;
        // Iterates a copy, then clears the map in one step.
        for (ServiceController<?> service : new ArrayList<>(services.values())) service.destroy();
        services.clear();
        settle();
        // Saved so the next session's wall clock starts at least one minute later.
        clock = System.currentTimeMillis();
    }

    public WebView webView() {
        return activity.get().getBridge().getWebView();
    }

    /** Runs the main thread, the plugin thread and Android's part until nothing is left to do now. */
    public void settle() {
        // Needs 10 quiet rounds in a row; any main-looper task run or any change seen by observe
        // resets the count. Each round posts a no-op to the bridge's plugin thread and waits up to
        // 10 s for it, so work queued there earlier is done first, then runs at most one
        // main-looper task.
        for (int quiet = 0; quiet < 10; ) {
            CountDownLatch plugins = new CountDownLatch(1);
            // With the screen closed there is no bridge to wait for, so the latch is released at
            // once.
            if (!closed) activity.get().getBridge().execute(plugins::countDown);
            else plugins.countDown();
            try {
                // A timeout is not reported; the round goes on as if the plugin thread had
                // finished.
                plugins.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException error) {
                Thread.currentThread().interrupt();
            }
            boolean worked = !main.isIdle();
            if (worked) main.runOneTask();
            if (observe() || worked) {
                quiet = 0;
            } else {
                quiet++;
                // Quiet rounds each sleep 2 ms, about 20 ms in all before settle returns, leaving
                // other threads real time to post work.
                pause(2);
            }
        }
    }

    /**
     * An interruption is re-flagged on the thread rather than thrown, so the caller carries on.
     */
    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException error) {
            Thread.currentThread().interrupt();
        }
    }

    private boolean observe() {
        // Non-short-circuit | so every observer runs each round even after one reports work;
        // notification changes are emitted but do not count as work.
        boolean worked = answerScript() | runServices() | runActivities() | answerStraps() | speak() | showDialog();
        showNotifications();
        // closed is set before the destroy, so the closed line is emitted only once.
        if (!closed && activity.get().isFinishing()) {
            closed = true;
            activity.pause().stop().destroy();
            emit(new JSONObject(Map.of("closed", "MainActivity")));
            worked = true;
        }
        return worked;
    }

    private boolean answerScript() {
        if (closed) return false;
        ShadowWebView web = shadowOf(webView());
        String last = web.getLastEvaluatedJavascript();
        ValueCallback<String> callback = web.getLastEvaluatedJavascriptCallback();
        // Compared by reference: the same string object with the same callback means this
        // evaluation was already handled.
        if (last == null || last == script && callback == scriptCallback) return false;
        script = last;
        scriptCallback = callback;
        // Every new evaluation with a callback gets the current answer, including fromNative ones.
        if (callback != null) callback.onReceiveValue(answer);
        String prefix = "window.Capacitor.fromNative(";
        // Other scripts count as work but produce no line.
        if (!last.startsWith(prefix)) return true;
        try {
            // Strips the prefix and the final ")" to leave the JSON object passed to fromNative.
            JSONObject result = new JSONObject(last.substring(prefix.length(), last.length() - 1));
            String id = result.getString("callbackId");
            String[] call = callbacks.get(id);
            // Ids not posted by this session produce no line.
            if (call == null) return true;
            JSONObject line = new JSONObject().put("plugin", call[0]).put("callbackId", id);
            if (call[2] != null) {
                line.put("event", call[2]).put("data", result.opt("data"));
            } else {
                callbacks.remove(id);
                line.put("method", call[1]);
                // Data that is missing or not an object resolves as {}; a rejection carries the
                // error's message, or an empty string without one.
                if (result.optBoolean("success")) line.put("resolved", result.optJSONObject("data") == null ? new JSONObject() : result.get("data"));
                else line.put("rejected", result.getJSONObject("error").optString("message"));
            }
            emit(line);
        } catch (Exception error) {
            // A fromNative argument that does not parse is reported as a line instead of stopping
            // the settle.
            emit(new JSONObject(Map.of("error", "unreadable answer: " + error.getMessage())));
        }
        return true;
    }

    @SuppressWarnings("unchecked")
    private boolean runServices() {
        boolean worked = false;
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; worked = true) {
            try {
                // The service class comes from the intent's component; a name not on the classpath
                // becomes an error line and that intent is dropped.
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                ServiceController<?> service = services.get(type);
                if (service == null) services.put(type, service = Robolectric.buildService(type, intent).create());
                service.withIntent(intent).startCommand(0, ++nextStart);
            } catch (ClassNotFoundException error) {
                emit(new JSONObject(Map.of("error", "no such service: " + intent)));
            }
        }
        for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null; worked = true) {
            // A stop for a service not running, or without a component, is ignored.
            ServiceController<?> service = intent.getComponent() == null ? null : services.get(typeOf(intent.getComponent().getClassName()));
            if (service != null) destroy(service);
        }
        for (ServiceController<?> service : new ArrayList<>(services.values())) {
            if (shadowOf(service.get()).isStoppedBySelf()) {
                destroy(service);
                worked = true;
            }
        }
        return worked;
    }

    /**
     * Linear search among running services; null when none of them has this name.
     */
    private Class<?> typeOf(String name) {
        for (Class<?> type : services.keySet()) if (type.getName().equals(name)) return type;
        return null;
    }

    /**
     * Taken out of the map before destroying, so later loops and close do not destroy it again.
     */
    private void destroy(ServiceController<?> service) {
        services.values().remove(service);
        service.destroy();
    }

    /**
     * Intents started for a result are queued in awaiting for answer; other started intents to
     * MainActivity are delivered to the running activity, and the rest are recorded and emitted
     * with action, data, type and any nested EXTRA_INTENT's action and type.
     */
    private boolean runActivities() {
        boolean worked = false;
        // Queuing a for-result intent alone does not count as work.
        for (ShadowActivity.IntentForResult asked; !closed && (asked = shadowOf(activity.get()).getNextStartedActivityForResult()) != null; ) {
            awaiting.add(asked.intent);
        }
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; worked = true) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(MainActivity.class.getName())) {
                // After close such an intent is dropped, but still counts as work.
                if (!closed) activity.newIntent(intent);
                continue;
            }
            started.add(intent);
            JSONObject shown = new JSONObject();
            try {
                shown.put("action", intent.getAction()).putOpt("data", intent.getDataString()).putOpt("type", intent.getType());
                Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
                if (inner != null) shown.put("intent", new JSONObject().put("action", inner.getAction()).putOpt("type", inner.getType()));
                emit(new JSONObject().put("activity", shown));
            } catch (Exception ignored) {}
        }
        return worked;
    }

    /** A device accepts each new connection of the app; a strap offers the Heart Rate service and its subscription. */
    private boolean answerStraps() {
        boolean worked = false;
        for (Map.Entry<String, Boolean> strap : straps.entrySet()) {
            for (BluetoothGatt gatt : shadowOf(adapter.getRemoteDevice(strap.getKey())).getBluetoothGatts()) {
                if (connections.containsKey(gatt) || shadowOf(gatt).isClosed()) continue;
                BluetoothGattCharacteristic measurement = null;
                BluetoothGattService service = new BluetoothGattService(strap.getValue() ? HEART_RATE : GENERIC_ACCESS, BluetoothGattService.SERVICE_TYPE_PRIMARY);
                if (strap.getValue()) {
                    measurement = new BluetoothGattCharacteristic(MEASUREMENT, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
                    measurement.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
                    service.addCharacteristic(measurement);
                    // Lets the app enable notifications on this characteristic through the shadow.
                    shadowOf(gatt).allowCharacteristicNotification(measurement);
                }
                shadowOf(gatt).addDiscoverableService(service);
                // Recording the connection, with null for a non-strap, keeps it from being
                // answered again on later rounds.
                connections.put(gatt, measurement);
                // The connected callback comes after the service is made discoverable, so a
                // discovery started from inside it finds the service.
                shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
                worked = true;
            }
        }
        return worked;
    }

    /**
     * Only the newest engine is checked for first sight, when it gets onInit SUCCESS once; every
     * engine seen is checked for new speech. Example: a stored count of 2 with 4 spoken texts
     * emits texts 2 and 3 and stores 4.
     */
    private boolean speak() {
        boolean worked = false;
        TextToSpeech newest = ShadowTextToSpeech.getLastTextToSpeechInstance();
        if (newest != null && !speech.containsKey(newest)) {
            // The engine has bound: it tells the app so, as a real one does.
            speech.put(newest, 0);
            shadowOf(newest).getOnInitListener().onInit(TextToSpeech.SUCCESS);
            worked = true;
        }
        for (Map.Entry<TextToSpeech, Integer> entry : speech.entrySet()) {
            List<String> said = shadowOf(entry.getKey()).getSpokenTextList();
            for (int i = entry.getValue(); i < said.size(); i++) emit(new JSONObject(Map.of("spoken", said.get(i))));
            worked |= said.size() > entry.getValue();
            entry.setValue(said.size());
        }
        return worked;
    }

    /**
     * Emits only the latest dialog, once, while it shows; buttons with empty text are left out,
     * and an empty title or message is left out.
     */
    private boolean showDialog() {
        AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
        if (latest == null || latest == dialog || !latest.isShowing()) return false;
        dialog = latest;
        JSONArray buttons = new JSONArray();
        for (int which : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL }) {
            Button button = latest.getButton(which);
            if (button != null && button.getText().length() > 0) buttons.put(button.getText().toString());
        }
        JSONObject shown = new JSONObject();
        try {
            shown.putOpt("title", text(shadowOf(latest).getTitle())).putOpt("message", text(shadowOf(latest).getMessage())).put("buttons", buttons);
            emit(new JSONObject().put("dialog", shown));
        } catch (Exception ignored) {}
        // Counts as work even if building the line failed.
        return true;
    }

    /**
     * Compares each active notification's JSON text with the last round's: new or changed ones are
     * emitted, ids no longer active are emitted as removed, then the map is replaced by this
     * round's.
     */
    private void showNotifications() {
        Map<Integer, String> now = new HashMap<>();
        for (StatusBarNotification posted : notificationManager().getActiveNotifications()) {
            Notification notification = posted.getNotification();
            JSONObject shown = new JSONObject();
            try {
                JSONArray actions = new JSONArray();
                for (int i = 0; notification.actions != null && i < notification.actions.length; i++) actions.put(text(notification.actions[i].title));
                shown.put("id", posted.getId())
                        .putOpt("title", text(notification.extras.getCharSequence(Notification.EXTRA_TITLE)))
                        .putOpt("text", text(notification.extras.getCharSequence(Notification.EXTRA_TEXT)))
                        .put("actions", actions);
            } catch (Exception ignored) {}
            now.put(posted.getId(), shown.toString());
            if (!shown.toString().equals(notifications.get(posted.getId()))) emit(new JSONObject(Map.of("notification", shown)));
        }
        for (Integer id : notifications.keySet()) {
            if (!now.containsKey(id)) emit(new JSONObject(Map.of("notification", new JSONObject(Map.of("id", id, "removed", true)))));
        }
        notifications.clear();
        notifications.putAll(now);
    }

    private NotificationManager notificationManager() {
        return app.getSystemService(NotificationManager.class);
    }

    /**
     * Null for null or empty text, so putOpt leaves the key out.
     */
    private static String text(CharSequence value) {
        return value == null || value.length() == 0 ? null : value.toString();
    }

    /**
     * Added to lines before out sees it, so call's search finds any answer emitted during its
     * wait.
     */
    private void emit(JSONObject line) {
        lines.add(line);
        out.accept(line);
    }
}
