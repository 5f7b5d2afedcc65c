/*
 * Bridges the web layer to Android location, the run-tracking service and a Bluetooth LE
 * heart-rate sensor, all as one Capacitor plugin. A one-shot location preview goes from locate
 * through a permission callback to beginPreview on the main thread. It uses the newest usable
 * cached fix or waits up to 20 seconds for live updates, and clearPreview always ends it. Run
 * control starts RunService as a foreground service and polls its static fields until it is
 * listening, then pauses, stops, reads and acknowledges runs through those same fields. For heart
 * rate, scanHr fills the found map during a 20-second scan. connectHr then connects, discovers
 * services and subscribes, and readHr stores each sample in static fields that freshHr and other
 * classes read.
 */
package com.dalvavo.runcoach;

import android.Manifest;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Registers the plugin under the JavaScript name "RunSensors" and defines three permission
 * aliases; every requestPermissionForAlias and getPermissionState call below refers to one of
 * these alias strings.
 */
@CapacitorPlugin(
    name = "RunSensors",
    permissions = {
        @Permission(alias = "location", strings = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION }),
        @Permission(alias = "notifications", strings = Manifest.permission.POST_NOTIFICATIONS),
        @Permission(alias = "ble", strings = { Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT })
    }
)
public class SensorsPlugin extends Plugin {
    // Lets static callers such as emitState and emitError reach the loaded plugin instance; it is
    // set in load and cleared on destroy, and while it is null those helpers send nothing.
    private static SensorsPlugin live;
    // Latest heart-rate sample in bpm, kept static so freshHr can read it without an instance;
    // disconnect, lost sensor contact and any failed connection reset it to 0.
    private static volatile int hr = 0;
    // Wall-clock milliseconds of the latest accepted sample, or 0 when there is none; freshHr
    // measures the sample's age against this value.
    private static volatile long hrTime = 0;
    // Bluetooth SIG UUIDs for the heart-rate service, its measurement characteristic and the
    // client-configuration descriptor that is written to turn on notifications.
    private static final UUID SERVICE = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");
    private static final UUID MEASUREMENT = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    // Main-looper handler; every timeout, the preview start and the stop flow are posted here, so
    // plugin state changes from those paths happen on one thread.
    private final Handler handler = new Handler(Looper.getMainLooper());
    // Devices seen in the current or most recent scan, keyed by address. connectHr can only
    // connect to an id found here, and each new scan clears the map.
    private final Map<String, BluetoothDevice> found = new HashMap<>();
    private LocationListener previewListener;
    // When non-null, a preview is in flight, and this value also serves as the token that the
    // listener and the timeout compare against their captured call.
    private PluginCall previewCall;
    private BluetoothLeScanner scanner;
    private ScanCallback scan;
    // Incremented by every stopScan; a scan's 20-second timeout captures the value and does
    // nothing if it has changed, so an old timeout cannot end a newer scan.
    private int scanGeneration = 0;
    // Current connection; each GATT callback compares its argument with this field and ignores
    // events from connections that have since been replaced or dropped.
    private BluetoothGatt gatt;
    // True only after the notification descriptor write succeeds; the 20-second connect timeout
    // disconnects while it is still false.
    private boolean hrSubscribed = false;

    @Override
    public void load() {
        live = this;
    }

    public static int freshHr() {
        // Returns the sample only while it is under 15 seconds old. For example, a sample stored
        // at time t is returned at t+14999 ms but reads as 0 from t+15000 ms; after a reset,
        // hrTime 0 makes the age huge, so the result is 0.
        return System.currentTimeMillis() - hrTime < 15000 ? hr : 0;
    }

    public static long hrTimestamp() {
        return hrTime;
    }

    // Forwards run state pushed from elsewhere as the "gps" event; the call is silently dropped
    // when no plugin instance is loaded.
    public static void emitState(JSObject state) {
        if (live != null) live.notifyListeners("gps", state);
    }

    public static void emitError(String message) {
        if (live != null) {
            JSObject error = new JSObject();
            error.put("message", message);
            live.notifyListeners("sensorError", error);
        }
    }

    @PluginMethod
    public void statusGps(PluginCall call) {
        JSObject status = new JSObject();
        status.put("version", "0.29.0");
        // "precise" reflects only whether fine location is granted, "enabled" whether the GPS
        // provider is on, and "active" whether a RunService instance exists.
        status.put("precise", getContext().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
        status.put("enabled", ((LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER));
        status.put("active", RunService.instance != null);
        call.resolve(status);
    }

    @PluginMethod
    public void requestRunNotifications(PluginCall call) {
        // Below Android 13 there is no runtime notification permission, so the callback runs
        // directly; the callback is named by string and must match the method name.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || getPermissionState("notifications") == PermissionState.GRANTED) notificationGranted(call);
        else requestPermissionForAlias("notifications", call, "notificationGranted");
    }

    @PermissionCallback
    private void notificationGranted(PluginCall call) {
        JSObject status = new JSObject();
        // Resolves with the system notification switch rather than the request result, so a denial
        // resolves with enabled false instead of rejecting.
        status.put("enabled", getContext().getSystemService(NotificationManager.class).areNotificationsEnabled());
        call.resolve(status);
    }

    @PluginMethod
    public void openLocationSettings(PluginCall call) {
        getActivity().startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        call.resolve();
    }

    @PluginMethod
    public void openAppSettings(PluginCall call) {
        // The "package:" URI opens the details page of this app in system settings.
        getActivity().startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getContext().getPackageName())));
        call.resolve();
    }

    @PluginMethod
    public void locate(PluginCall call) {
        boolean precise = call.getBoolean("precise", false);
        // Checks only the permission that matches the requested precision, so coarse permission
        // alone is enough when precise is false.
        String required = precise ? Manifest.permission.ACCESS_FINE_LOCATION : Manifest.permission.ACCESS_COARSE_LOCATION;
        if (getContext().checkSelfPermission(required) != PackageManager.PERMISSION_GRANTED) {
            requestPermissionForAlias("location", call, "previewGranted");
            return;
        }
        previewGranted(call);
    }

    @PermissionCallback
    private void previewGranted(PluginCall call) {
        // Posted to the main handler so that previewCall, the listener and its timeout are all set
        // and checked on the main looper.
        handler.post(() -> beginPreview(call));
    }

    private void beginPreview(PluginCall call) {
        boolean precise = call.getBoolean("precise", false);
        boolean preciseGranted = getContext().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean approxGranted = getContext().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        // Reads as !approxGranted || (precise && !preciseGranted). For example, with precise
        // false, coarse granted and fine denied, the preview still continues, only without the GPS
        // cache and GPS updates.
        if (!approxGranted || precise && !preciseGranted) {
            call.reject(precise ? "실제 길 안내에는 정확한 위치 권한이 필요합니다. 앱 권한에서 정확한 위치를 켜세요." : "위치 권한을 허용하거나 지도에서 출발지를 선택하세요.");
            return;
        }
        LocationManager manager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        boolean gpsEnabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean networkEnabled = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        // Precise previews need the GPS provider, while others accept either provider. With
        // precise false, GPS off and network on, the preview goes ahead on network updates only.
        if ((precise && !gpsEnabled) || (!gpsEnabled && !networkEnabled)) {
            call.reject("휴대폰 위치 설정을 켜거나 지도에서 출발지를 선택하세요.");
            return;
        }
        // Only one preview may run at a time; a second call is rejected while the first is pending
        // and does not replace it.
        if (previewCall != null) {
            call.reject("위치를 확인 중입니다. 잠시 기다려 주세요.");
            return;
        }
        previewCall = call;
        previewListener = new LocationListener() {
            @Override public void onLocationChanged(Location location) {
                // Drops fixes meant for a finished or replaced preview; after clearPreview sets
                // previewCall to null, late updates end here.
                if (previewCall != call) return;
                // Age of the fix in nanoseconds, taken from the elapsed-realtime clock on both
                // sides, so changes to the wall clock do not affect it.
                long freshness = SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos();
                // A fix that has no accuracy or fails NavMath.previewUsable is ignored, and the
                // listener keeps waiting until a better fix or the timeout arrives.
                if (location.hasAccuracy() && NavMath.previewUsable(location.getAccuracy(), freshness, precise)) {
                    JSObject point = new JSObject();
                    point.put("latitude", location.getLatitude());
                    point.put("longitude", location.getLongitude());
                    point.put("accuracy", location.getAccuracy());
                    point.put("time", location.getTime());
                    call.resolve(point);
                    // Removes the updates and frees the single preview slot right after resolving,
                    // so later fixes fail the guard above.
                    clearPreview(manager);
                }
            }
            @Override public void onProviderEnabled(String provider) {}
            @Override public void onProviderDisabled(String provider) {}
            @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
        };
        try {
            // Newest usable cached fix wins; GPS cache is only read with fine permission.
            Location best = null;
            // Network is checked before GPS, and a later candidate replaces the best one only when
            // it is strictly newer, so on equal timestamps the network fix is kept.
            for (String provider : new String[] { LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER }) {
                if (provider.equals(LocationManager.GPS_PROVIDER) && !preciseGranted) continue;
                try {
                    Location candidate = manager.getLastKnownLocation(provider);
                    if (candidate != null && candidate.hasAccuracy() && NavMath.previewUsable(candidate.getAccuracy(), SystemClock.elapsedRealtimeNanos() - candidate.getElapsedRealtimeNanos(), precise)
                            && (best == null || candidate.getElapsedRealtimeNanos() > best.getElapsedRealtimeNanos())) best = candidate;
                } catch (SecurityException ignore) {}
            }
            if (best != null) {
                // Delivers the cached fix through the same listener, so it resolves and clears the
                // preview; returning here registers no updates and no timeout.
                previewListener.onLocationChanged(best);
                return;
            }
            // GPS updates require both the provider and fine permission, while network updates
            // need only the provider; both request a fix at most every second with no minimum
            // distance.
            if (gpsEnabled && preciseGranted) {
                manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, previewListener, Looper.getMainLooper());
            }
            if (networkEnabled) {
                manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, previewListener, Looper.getMainLooper());
            }
            // After 20 seconds, rejects only if this call still owns the preview. If it was
            // resolved earlier, or a newer preview took the slot, previewCall differs and nothing
            // happens.
            handler.postDelayed(() -> {
                if (previewCall != call) return;
                call.reject(precise ? "경로는 준비됐습니다. 정확한 위치가 잡히면 음성 안내를 시작할 수 있습니다. 실외에서 다시 시작을 눌러 주세요."
                    : "현재 위치를 받지 못했습니다. 지도에서 출발지를 선택하면 실내에서도 경로를 찾을 수 있습니다.");
                clearPreview(manager);
            }, 20000);
        } catch (Exception error) {
            // Any failure while registering updates frees the slot before rejecting, so a later
            // locate call is not refused as busy.
            clearPreview(manager);
            call.reject("위치 확인 실패. 지도에서 출발지를 선택해 경로를 준비하세요.");
        }
    }

    // Tolerates a missing listener and always resets both fields, which is what the guards in the
    // listener and the timeout depend on.
    private void clearPreview(LocationManager manager) {
        if (previewListener != null) {
            try { manager.removeUpdates(previewListener); } catch (SecurityException ignore) {}
        }
        previewListener = null;
        previewCall = null;
    }

    @PluginMethod
    public void startGps(PluginCall call) {
        if (getPermissionState("location") != PermissionState.GRANTED) requestPermissionForAlias("location", call, "gpsGranted");
        else gpsGranted(call);
    }

    @PermissionCallback
    private void gpsGranted(PluginCall call) {
        // Re-checks fine permission directly, because GPS pace needs it whatever the alias state
        // reported.
        if (getContext().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            call.reject("정확한 위치 권한을 허용해야 GPS 페이스를 측정할 수 있습니다.");
            return;
        }
        if (!((LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            call.reject("휴대폰의 GPS 위치 설정을 켜세요.");
            return;
        }
        // Refuses while a run or navigation service exists or navigation is starting, so at most
        // one of them is started from here.
        if (RunService.instance != null || NavService.instance != null || NavPlugin.starting) {
            call.reject("진행 중인 러닝 또는 길 안내를 먼저 종료하세요.");
            return;
        }
        // A stored record with a non-empty runId is a run not yet acknowledged; acknowledgeRun
        // must clear it before a new run may start.
        if (!RunStore.read(getContext()).optString("runId").isEmpty()) {
            call.reject("이전 러닝의 자동 저장 기록을 먼저 복구해 주세요. 앱을 다시 열어 주세요.");
            return;
        }
        try {
            // Cleared before launch so that checkStarted reacts only to an error from this start
            // attempt.
            RunService.startError = "";
            Intent intent = new Intent(getContext(), RunService.class);
            // Options missing from the call fall back to "{}", "[]", 200, 200 and false for the
            // flags.
            intent.putExtra("runMeta", call.getString("runMeta", "{}"));
            intent.putExtra("segments", call.getString("segments", "[]"));
            intent.putExtra("voiceInterval", call.getInt("voiceInterval", 200));
            intent.putExtra("paceWindow", call.getInt("paceWindow", 200));
            intent.putExtra("autoPause", call.getBoolean("autoPause", false));
            intent.putExtra("voiceDetails", call.getBoolean("voiceDetails", false));
            intent.putExtra("strategyComparison", call.getBoolean("strategyComparison", false));
            intent.putExtra("recovery", call.getBoolean("recovery", false));
            // From Android 8, a service that will run in the foreground must be started with
            // startForegroundService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) getContext().startForegroundService(intent);
            else getContext().startService(intent);
            checkStarted(call, 0);
        } catch (Exception error) {
            call.reject("GPS 서비스 시작 실패: " + error.getClass().getSimpleName());
        }
    }

    // Polls every 100 ms. A start error wins over a listening instance. The first check uses tries
    // 0 and the check with tries 30 gives up, so the call waits about 3.1 seconds before rejecting
    // and stopping the service.
    private void checkStarted(PluginCall call, int tries) {
        handler.postDelayed(() -> {
            if (!RunService.startError.isEmpty()) call.reject(RunService.startError);
            else if (RunService.instance != null && RunService.instance.listening) call.resolve(RunService.instance.snapshot());
            else if (tries >= 30) {
                call.reject("GPS 서비스를 시작하지 못했습니다. 다시 시도하세요.");
                getContext().stopService(new Intent(getContext(), RunService.class));
            } else checkStarted(call, tries + 1);
        }, 100);
    }

    @PluginMethod
    public void pauseGps(PluginCall call) {
        // A missing "paused" option counts as false; the call resolves even when no service is
        // running.
        if (RunService.instance != null) RunService.instance.pause(call.getBoolean("paused", false));
        call.resolve();
    }

    @PluginMethod
    public void stopGps(PluginCall call) {
        // Posted so that finishRun runs on the main thread; the resolve is posted a further 100 ms
        // later and sends whatever lastState holds at that moment.
        handler.post(() -> {
            if (RunService.instance != null) RunService.instance.finishRun();
            // Resolve with the final state a moment after the run is finished.
            handler.postDelayed(() -> call.resolve(RunService.lastState), 100);
        });
    }

    @PluginMethod
    public void getState(PluginCall call) {
        // Active service first, then the last finished run until acknowledged, then the stored record.
        JSObject response = RunService.instance != null ? RunService.instance.snapshot()
            : !RunService.lastState.optString("runId").isEmpty() ? RunService.lastState : RunStore.read(getContext());
        call.resolve(response);
    }

    @PluginMethod
    public void acknowledgeRun(PluginCall call) {
        // An empty runId is passed on to RunStore.acknowledge, and it clears lastState only when
        // lastState's own runId is also empty.
        String runId = call.getString("runId", "");
        RunStore.acknowledge(getContext(), runId);
        // Clears the in-memory finished run only when it matches, after which getState falls
        // through to the stored record.
        if (runId.equals(RunService.lastState.optString("runId"))) RunService.lastState = new JSObject();
        call.resolve();
    }

    @PluginMethod
    public void scanHr(PluginCall call) {
        // From Android 12 scanning needs the Bluetooth scan and connect permissions; before that,
        // BLE scanning depends on location permission.
        String alias = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? "ble" : "location";
        if (getPermissionState(alias) != PermissionState.GRANTED) requestPermissionForAlias(alias, call, "bleGranted");
        else bleGranted(call);
    }

    @PermissionCallback
    private void bleGranted(PluginCall call) {
        String alias = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? "ble" : "location";
        if (getPermissionState(alias) != PermissionState.GRANTED) {
            call.reject("블루투스 검색 권한이 필요합니다.");
            return;
        }
        try {
            BluetoothManager manager = (BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter adapter = manager.getAdapter();
            if (adapter == null || !adapter.isEnabled()) {
                call.reject("블루투스를 켜세요.");
                return;
            }
            // Stopping first bumps the generation so that a previous scan's timeout becomes a
            // no-op, and found is cleared so only results from this scan can be connected.
            stopScan();
            found.clear();
            scanner = adapter.getBluetoothLeScanner();
            scan = new ScanCallback() {
                @Override public void onScanResult(int callbackType, ScanResult result) {
                    BluetoothDevice device = result.getDevice();
                    ScanRecord record = result.getScanRecord();
                    String name = record == null ? null : record.getDeviceName();
                    if (name == null) name = device.getName();
                    boolean hrAdvertisement = record != null
                        && record.getServiceUuids() != null
                        && record.getServiceUuids().contains(new ParcelUuid(SERVICE));
                    // Every HR-Service advertiser is kept; otherwise only devices with a name are candidates.
                    if (!hrAdvertisement && (name == null || name.trim().isEmpty())) return;
                    // Each advertisement re-adds the device and emits another "device" event, so
                    // the web side receives repeated events for the same id.
                    found.put(device.getAddress(), device);
                    JSObject item = new JSObject();
                    item.put("id", device.getAddress());
                    item.put("name", name == null ? "심박계 (이름 없음)" : name);
                    item.put("verifiedAdvertisement", hrAdvertisement);
                    item.put("rssi", result.getRssi());
                    notifyListeners("device", item);
                }

                @Override public void onScanFailed(int errorCode) {
                    status("블루투스 검색 실패 (코드 " + errorCode + ") · 잠시 후 다시 검색하세요.");
                }
            };
            // Captured after stopScan has incremented the counter, so this value identifies this
            // scan alone.
            int generation = scanGeneration;
            ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
            // No filters are passed, so every nearby advertiser is reported and filtering happens
            // in onScanResult.
            scanner.startScan(null, settings, scan);
            handler.postDelayed(() -> {
                if (generation != scanGeneration) return;
                stopScan();
                JSObject done = new JSObject();
                done.put("message", found.isEmpty() ? "검색된 기기가 없습니다. 워치의 심박수 전송과 휴대폰의 주변 기기 권한을 확인하세요." : "검색 완료 · 워치를 선택하세요. 일반 블루투스 기기는 심박 연결이 안 될 수 있습니다.");
                notifyListeners("bleStatus", done);
                // When no sample is held after the scan, an empty heartRate event tells the web
                // side there is no reading.
                if (hr == 0) {
                    JSObject empty = new JSObject();
                    empty.put("bpm", 0);
                    empty.put("timestamp", 0);
                    notifyListeners("heartRate", empty);
                }
            }, 20000);
            // Resolves as soon as the scan starts; devices and the final status arrive later as
            // events.
            call.resolve();
        } catch (Exception error) {
            call.reject("블루투스 검색을 시작하지 못했습니다.");
        }
    }

    private void stopScan() {
        // Incremented even when no scan is running, which is enough to void any pending scan
        // timeout.
        scanGeneration++;
        if (scanner != null && scan != null) {
            try { scanner.stopScan(scan); } catch (Exception ignore) {}
            scan = null;
        }
    }

    @PluginMethod
    public void connectHr(PluginCall call) {
        // The id must be an address from the latest scan; ids from an earlier scan fail once a new
        // scan has cleared the map.
        BluetoothDevice device = found.get(call.getString("id", ""));
        if (device == null) {
            call.reject("기기를 다시 검색하세요.");
            return;
        }
        stopScan();
        // Drops any previous connection first; disconnect nulls gatt, so callbacks from the old
        // connection fail their identity checks.
        disconnect();
        try {
            gatt = device.connectGatt(getContext(), false, new BluetoothGattCallback() {
                @Override public void onConnectionStateChange(BluetoothGatt current, int code, int newState) {
                    if (current != gatt) return;
                    if (code == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                        status("서비스 확인 중");
                        // A false return means discovery could not start, so no
                        // onServicesDiscovered call will follow and the connection is dropped.
                        if (!current.discoverServices()) {
                            disconnect();
                            status("심박 서비스 조회를 시작하지 못했습니다. 다시 연결하세요.");
                        }
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED || code != BluetoothGatt.GATT_SUCCESS) {
                        // Any disconnection or failed status clears the sample, closes this
                        // connection and forgets it, so a new connectHr call is needed.
                        hr = 0; hrTime = 0; status("심박계 연결 실패/끊김 (코드 " + code + ") · 워치의 심박수 전송을 켜고 다시 연결하세요.");
                        current.close(); gatt = null;
                    }
                }

                @Override public void onServicesDiscovered(BluetoothGatt current, int statusCode) {
                    if (current != gatt) return;
                    BluetoothGattService service = current.getService(SERVICE);
                    BluetoothGattCharacteristic measurement = service == null ? null : service.getCharacteristic(MEASUREMENT);
                    // A failed discovery, a missing service and a missing measurement
                    // characteristic all end here; the status code decides which message is shown.
                    if (statusCode != BluetoothGatt.GATT_SUCCESS || measurement == null) {
                        disconnect();
                        status(statusCode == BluetoothGatt.GATT_SUCCESS ? "워치에는 연결됐지만 심박수 전송 서비스가 없습니다. 워치에서 Heart Rate Push를 켜고 다시 검색하세요." : "심박 서비스 조회 실패 (코드 " + statusCode + ")");
                        return;
                    }
                    BluetoothGattDescriptor descriptor = measurement.getDescriptor(CCCD);
                    // Notifications need both the local setCharacteristicNotification and the
                    // descriptor write below; the sensor only starts sending after the descriptor
                    // write.
                    if (descriptor == null || !current.setCharacteristicNotification(measurement, true)) {
                        status("심박수 알림 설정 실패");
                        disconnect();
                        return;
                    }
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    if (!current.writeDescriptor(descriptor)) {
                        status("심박수 구독 실패");
                        disconnect();
                    }
                }

                @Override public void onDescriptorWrite(BluetoothGatt current, BluetoothGattDescriptor descriptor, int statusCode) {
                    if (current != gatt) return;
                    // A successful write keeps the 20-second connect timeout from disconnecting; a
                    // failed write drops the connection.
                    hrSubscribed = statusCode == BluetoothGatt.GATT_SUCCESS;
                    status(hrSubscribed ? "연결됨 · 심박수 신호 대기" : "심박수 구독 실패 (코드 " + statusCode + ")");
                    if (statusCode != BluetoothGatt.GATT_SUCCESS) disconnect();
                }

                @Override public void onCharacteristicChanged(BluetoothGatt current, BluetoothGattCharacteristic characteristic) {
                    // Older Android versions deliver the value through the characteristic, while
                    // the three-argument overload passes it directly; both paths go to readHr.
                    readHr(current, characteristic, characteristic.getValue());
                }

                @Override public void onCharacteristicChanged(BluetoothGatt current, BluetoothGattCharacteristic characteristic, byte[] value) {
                    readHr(current, characteristic, value);
                }
            }, BluetoothDevice.TRANSPORT_LE);
            // Captured so that the timeout acts only when this same connection is still current
            // and has not subscribed after 20 seconds.
            BluetoothGatt pending = gatt;
            handler.postDelayed(() -> {
                if (gatt == pending && !hrSubscribed) {
                    disconnect();
                    status("연결 시간 초과 · 워치의 Heart Rate Push를 켜고 다른 심박 수신 앱의 연결을 해제한 뒤 다시 시도하세요.");
                }
            }, 20000);
            // Resolves right away; progress and failures reach the web side as bleStatus events.
            status("연결 중 · 심박수 서비스 확인 예정");
            call.resolve();
        } catch (Exception error) {
            call.reject("심박계 연결 실패");
        }
    }

    private void readHr(BluetoothGatt current, BluetoothGattCharacteristic characteristic, byte[] value) {
        // Needs at least a flags byte and an 8-bit value, and ignores data from a replaced
        // connection or from any other characteristic.
        if (current != gatt || !MEASUREMENT.equals(characteristic.getUuid()) || value == null || value.length < 2) return;
        int flags = value[0] & 0xff;
        // Sensor contact is supported but not detected.
        if ((flags & 0x04) != 0 && (flags & 0x02) == 0) {
            hr = 0; hrTime = 0; status("센서 접촉을 확인하세요");
            return;
        }
        // 16-bit heart rate value needs a third byte.
        if ((flags & 0x01) != 0 && value.length < 3) return;
        // A parsed value of 0 is dropped and leaves the previous sample and its timestamp
        // unchanged.
        int sample = RunMath.heartRate(value);
        if (sample == 0) return;
        hr = sample;
        // Stored on the wall clock because freshHr compares it with System.currentTimeMillis.
        hrTime = System.currentTimeMillis();
        JSObject state = new JSObject();
        state.put("bpm", hr);
        state.put("timestamp", hrTime);
        state.put("deviceId", current.getDevice().getAddress());
        notifyListeners("heartRate", state);
    }

    private void status(String message) {
        JSObject state = new JSObject();
        state.put("message", message);
        notifyListeners("bleStatus", state);
        // Every status message is followed by an empty heartRate event while no sample is held, so
        // the web side clears a stale reading.
        if (hr == 0) {
            JSObject empty = new JSObject();
            empty.put("bpm", 0);
            empty.put("timestamp", 0);
            notifyListeners("heartRate", empty);
        }
    }

    private void disconnect() {
        hrSubscribed = false;
        BluetoothGatt current = gatt;
        // gatt is set to null before tearing down, so any callback raised by disconnect or close
        // fails the identity check.
        gatt = null;
        if (current != null) {
            try { current.disconnect(); current.close(); } catch (Exception ignore) {}
        }
        hr = 0; hrTime = 0;
    }

    @PluginMethod
    public void disconnectHr(PluginCall call) {
        stopScan();
        disconnect();
        status("심박계 연결 해제");
        call.resolve();
    }

    @Override
    protected void handleOnDestroy() {
        // A pending preview is rejected before its listener is removed, so the caller always gets
        // an answer.
        if (previewCall != null) {
            previewCall.reject("위치 확인이 취소되었습니다.");
            clearPreview((LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE));
        }
        stopScan();
        disconnect();
        // Cleared only when still pointing at this instance, so a newer loaded instance is not
        // detached.
        if (live == this) live = null;
        super.handleOnDestroy();
    }
}
