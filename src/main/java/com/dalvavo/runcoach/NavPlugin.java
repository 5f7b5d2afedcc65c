/*
 * Exposes navigation to the web layer as a Capacitor plugin. Place search turns voice or typed
 * text into coordinates, and route asks NavRouting for a path on a worker thread. start hands the
 * chosen route to NavService after a permission chain: location first, then notifications on API
 * 33+. Starting is blocked by the static starting flag and by any live NavService or RunService
 * instance, and the call only settles once polling sees an error, a ready service, or its limit.
 * getState, stop, setVoice and repeat use the live NavService instance when one exists; getState
 * and stop otherwise fall back to what NavStore saved.
 */
package com.dalvavo.runcoach;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognizerIntent;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

// 길 안내 브리지 — 장소 검색(음성·Geocoder), 경로 조회, NavService 시작/종료와
// 상태 조회를 하나의 JS 플러그인으로 제공한다.
@CapacitorPlugin(
    name = "Navigation",
    permissions = {
        @Permission(alias = "location", strings = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}),
        @Permission(alias = "notifications", strings = {Manifest.permission.POST_NOTIFICATIONS})
    }
)
public class NavPlugin extends Plugin {
    // 서비스 시작을 기다리는 동안 중복 시작을 막는 잠금.
    public static volatile boolean starting = false;

    // Most recently loaded plugin, used as the target of the static emit. It is cleared on destroy
    // only if it still points at that instance, so a newer plugin is kept.
    private static NavPlugin live;
    // voiceSearch checks and sets speechPending inside posts to this main-looper handler, and the
    // start sequence and its polling also run here.
    private final Handler main = new Handler(Looper.getMainLooper());
    // 경로 조회와 Geocoder 검색용 백그라운드 스레드 2개.
    private final ExecutorService worker = Executors.newFixedThreadPool(2);
    // True from launching the recognizer until voiceResult runs, so a second voiceSearch in that
    // window is rejected instead of opening another recognizer.
    private boolean speechPending = false;

    @Override
    public void load() {
        // Registers this instance so that emit can reach it.
        live = this;
    }

    // Sends the payload to JS listeners of the navigation event by copying it through its string
    // form into a JSObject. It does nothing when no plugin is loaded, and a failed conversion is
    // swallowed so the caller never sees an exception.
    static void emit(JSONObject payload) {
        if (live == null) return;
        try {
            live.notifyListeners("navigation", new JSObject(payload.toString()));
        } catch (Exception ignored) {}
    }

    @PluginMethod
    public void voiceSearch(PluginCall call) {
        // 기기 기본 음성 인식 앱(RecognizerIntent)을 사용한다.
        main.post(() -> {
            if (speechPending) {
                call.reject("음성 검색이 이미 진행 중입니다.");
                return;
            }
            try {
                Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ko-KR");
                intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "목적지 이름이나 주소를 말씀하세요");
                intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
                // Raised before launching, so both catch branches below must clear it again when
                // the activity cannot start.
                speechPending = true;
                startActivityForResult(call, intent, "voiceResult");
            } catch (ActivityNotFoundException e) {
                speechPending = false;
                call.reject("사용 가능한 음성 입력 앱이 없습니다. 휴대폰의 음성 입력 서비스를 확인하세요.");
            } catch (Exception e) {
                speechPending = false;
                call.reject("음성 입력을 시작하지 못했습니다. 음성 서비스의 마이크 권한을 확인하세요.");
            }
        });
    }

    @ActivityCallback
    private void voiceResult(PluginCall call, androidx.activity.result.ActivityResult result) {
        speechPending = false;
        // speechPending is cleared first, so even a lost call does not block later voice searches.
        if (call == null) return;
        JSObject out = new JSObject();
        // Any result other than RESULT_OK, such as the user backing out, resolves with cancelled
        // instead of rejecting, so JS can tell cancellation from failure.
        if (result.getResultCode() != Activity.RESULT_OK) {
            out.put("cancelled", true);
            call.resolve(out);
            return;
        }
        Intent data = result.getData();
        java.util.ArrayList<String> matches = data == null ? null : data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
        // Only the first match is used, and EXTRA_MAX_RESULTS asks for one.
        String text = (matches == null || matches.isEmpty()) ? "" : matches.get(0).trim();
        if (text.isEmpty()) {
            call.reject("음성을 인식하지 못했습니다. 다시 말씀해 주세요.");
            return;
        }
        // Clipped to 150 characters, the same upper bound search accepts; a 180-character
        // transcript keeps its first 150.
        out.put("text", text.length() > 150 ? text.substring(0, 150) : text);
        call.resolve(out);
    }

    @PluginMethod
    public void search(PluginCall call) {
        String query = call.getString("query", "").trim();
        // Length is checked after trimming, so " a " counts as one character and is rejected.
        if (query.length() < 2 || query.length() > 150) {
            call.reject("장소명 또는 주소를 2자 이상 입력하세요.");
            return;
        }
        // The timeout, finish and fail all share this flag, so the call settles exactly once: the
        // first compareAndSet to win resolves or rejects, and later ones do nothing.
        AtomicBoolean settled = new AtomicBoolean();
        // 15초 안에 결과가 없으면 시간 초과로 거절한다 — 먼저 끝난 쪽만 호출을 처리한다.
        main.postDelayed(() -> {
            if (settled.compareAndSet(false, true)) {
                call.reject("장소 검색 시간이 초과됐습니다. 상세 주소 또는 지도 선택을 사용하세요.");
            }
        }, 15000);
        java.util.function.Consumer<List<Address>> finish = found -> {
            if (!settled.compareAndSet(false, true)) return;
            JSArray results = new JSArray();
            if (found != null) {
                for (Address address : found) {
                    // Addresses without coordinates are dropped, so results can be empty even when
                    // the geocoder returned entries. A null list also resolves with an empty
                    // array.
                    if (!address.hasLatitude() || !address.hasLongitude()) continue;
                    JSObject place = new JSObject();
                    place.put("lat", address.getLatitude());
                    place.put("lon", address.getLongitude());
                    place.put("name", NavMath.placeName(address.getFeatureName(), address.getAddressLine(0), query));
                    // Falls back to the raw query when the address has no first line.
                    place.put("address", address.getAddressLine(0) == null ? query : address.getAddressLine(0));
                    results.put(place);
                }
            }
            JSObject out = new JSObject();
            out.put("results", results);
            call.resolve(out);
        };
        Runnable fail = () -> {
            if (settled.compareAndSet(false, true)) {
                call.reject("장소 검색에 실패했습니다. 상세 주소 또는 지도 선택을 사용하세요.");
            }
        };
        try {
            if (!Geocoder.isPresent()) {
                fail.run();
                return;
            }
            Geocoder geocoder = new Geocoder(getContext(), Locale.KOREAN);
            // API 33+ uses the listener-based lookup, so no worker thread is involved there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                geocoder.getFromLocationName(query, 5, new Geocoder.GeocodeListener() {
                    @Override public void onGeocode(List<Address> addresses) { finish.accept(addresses); }
                    @Override public void onError(String errorMessage) { fail.run(); }
                });
            } else {
                worker.execute(() -> {
                    try {
                        // API 33 미만은 동기 호출이라 백그라운드 스레드에서 실행한다.
                        finish.accept(geocoder.getFromLocationName(query, 5));
                    } catch (Exception e) {
                        fail.run();
                    }
                });
            }
        } catch (Exception e) {
            // Failures thrown synchronously, such as from the constructor or the lookup call, also
            // go through fail, which does nothing if the call was already settled.
            fail.run();
        }
    }

    @PluginMethod
    public void route(PluginCall call) {
        JSObject from = call.getObject("from");
        JSObject to = call.getObject("to");
        if (from == null || to == null) {
            call.reject("출발지와 목적지를 선택하세요.");
            return;
        }
        // Runs on the worker pool. NavRouting.fetch is synchronized and may sleep to space
        // requests, so concurrent route calls queue behind each other.
        worker.execute(() -> {
            try {
                // A missing lat or lon makes getDouble throw, which rejects with that exception's
                // message. The destination title is chosen by NavMath.placeName from name, address
                // and query.
                JSONObject r = NavRouting.fetch(from.getDouble("lat"), from.getDouble("lon"),
                    to.getDouble("lat"), to.getDouble("lon"), call.getString("mode", "foot"),
                    NavMath.placeName(to.optString("name"), to.optString("address"), to.optString("query")));
                r.put("destAddress", to.optString("address"));
                call.resolve(new JSObject(r.toString()));
            } catch (Exception e) {
                // The user-facing IOException messages from NavRouting are passed through as they
                // are; an exception without a message gets the connectivity hint.
                call.reject(e.getMessage() == null ? "인터넷 연결을 확인하고 다시 시도하세요." : e.getMessage());
            }
        });
    }

    @PluginMethod
    public void start(PluginCall call) {
        // 위치 권한 → (API 33+) 알림 권한 → 서비스 시작 순서로 진행한다.
        if (getPermissionState("location") != PermissionState.GRANTED) {
            // The callback name must match a @PermissionCallback method, which is then invoked
            // with the same call after the dialog.
            requestPermissionForAlias("location", call, "locationGranted");
            return;
        }
        locationGranted(call);
    }

    @PermissionCallback
    private void locationGranted(PluginCall call) {
        // Checked directly because the location alias also covers coarse location; granting only
        // approximate location still ends in a reject here.
        if (getContext().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED) {
            call.reject("정확한 위치 권한을 허용하세요.");
            return;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
            || getPermissionState("notifications") == PermissionState.GRANTED) {
            // 알림 권한은 거부해도 시작을 막지 않는다.
            startGranted(call);
            return;
        }
        // startGranted does not look at the notification result, so it runs after the dialog
        // whatever the answer.
        requestPermissionForAlias("notifications", call, "startGranted");
    }

    @PermissionCallback
    private void startGranted(PluginCall call) {
        main.post(() -> {
            try {
                // Only one run or navigation may be active at a time. starting covers the gap
                // between starting the service and the service reporting ready.
                if (starting || NavService.instance != null || RunService.instance != null) {
                    throw new Exception("이미 진행 중인 러닝 또는 길 안내를 먼저 종료하세요.");
                }
                LocationManager lm = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
                if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    throw new Exception("휴대폰 위치 설정을 켜세요.");
                }
                JSObject routeObj = call.getObject("route");
                if (routeObj == null) throw new Exception("경로를 먼저 찾으세요.");
                // The route is validated before it is stored under route. The intent itself
                // carries only the voice flag.
                NavService.validate(routeObj);
                NavStore.write(getContext(), "route", routeObj);
                // starting is raised only after every check passes. startError is reset so that a
                // message left from an earlier attempt is not read by waitStarted as this one's.
                starting = true;
                NavService.startError = "";
                // 음성 안내 여부는 요청별로 서비스에 전달한다.
                Intent intent = new Intent(getContext(), NavService.class);
                intent.putExtra("voice", call.getBoolean("voice", true));
                // From API 26 the service is started with startForegroundService, older versions
                // use startService.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) getContext().startForegroundService(intent);
                else getContext().startService(intent);
                waitStarted(call, 0);
            } catch (Exception e) {
                // Every failed check, including one thrown by validate, lands here; its message
                // becomes the rejection text.
                starting = false;
                call.reject(e.getMessage());
            }
        });
    }

    // 100ms 간격으로 정해진 횟수만큼 서비스 준비 여부를 확인한다.
    private void waitStarted(PluginCall call, int tries) {
        // Each poll checks in order: a reported startError wins, then a ready instance resolves
        // with its snapshot, then the limit. tries runs from 0 to 36, so about 37 polls or roughly
        // 3.7 s pass before the service is stopped and the call rejected.
        main.postDelayed(() -> {
            if (!NavService.startError.isEmpty()) {
                starting = false;
                call.reject(NavService.startError);
                return;
            }
            if (NavService.instance != null && NavService.instance.ready) {
                starting = false;
                try {
                    call.resolve(new JSObject(NavService.instance.snapshot().toString()));
                } catch (Exception e) {
                    call.reject(e.getMessage());
                }
                return;
            }
            if (tries > 35) {
                starting = false;
                getContext().stopService(new Intent(getContext(), NavService.class));
                call.reject("길 안내 서비스를 시작하지 못했습니다.");
                return;
            }
            waitStarted(call, tries + 1);
        }, 100);
    }

    @PluginMethod
    public void getState(PluginCall call) {
        try {
            // The live snapshot is used while the service runs, otherwise the last saved state.
            JSONObject state = NavService.instance != null ? NavService.instance.snapshot() : NavStore.read(getContext(), "state");
            if (NavService.instance == null) {
                // 서비스가 없는데 저장된 상태가 active면 중단된 안내로 기록하고 저장한다.
                if (state.optBoolean("active")) {
                    state.put("interrupted", true);
                    state.put("active", false);
                    NavStore.history(getContext(), state);
                    NavStore.write(getContext(), "state", state);
                }
                // Always reported as inactive when no service is running.
                state.put("active", false);
            }
            // includeRoute=false면 경로와 기록을 싣지 않는다.
            if (call.getBoolean("includeRoute", true)) {
                state.put("route", NavService.instance != null ? NavService.instance.route : NavStore.read(getContext(), "route"));
                // Taken from the items array of the saved history; when that array is absent,
                // optJSONArray gives null and put leaves history out of the state.
                state.put("history", NavStore.read(getContext(), "history").optJSONArray("items"));
            }
            call.resolve(new JSObject(state.toString()));
        } catch (Exception e) {
            call.reject(e.getMessage());
        }
    }

    @PluginMethod
    public void stop(PluginCall call) {
        main.post(() -> {
            // finish(false) lets the running service end itself. Without a service, only the saved
            // state is marked inactive and not interrupted, so getState will not log it as
            // interrupted later.
            if (NavService.instance != null) NavService.instance.finish(false);
            else {
                try {
                    JSONObject state = NavStore.read(getContext(), "state");
                    state.put("active", false);
                    state.put("interrupted", false);
                    NavStore.write(getContext(), "state", state);
                } catch (Exception e) { call.reject("종료 상태 저장 실패"); return; }
            }
            call.resolve();
        });
    }

    @PluginMethod
    public void setVoice(PluginCall call) {
        main.post(() -> {
            // Does nothing without a running service, but the call still resolves; repeat below
            // behaves the same.
            if (NavService.instance != null) NavService.instance.setVoice(call.getBoolean("enabled", true));
            call.resolve();
        });
    }

    @PluginMethod
    public void repeat(PluginCall call) {
        main.post(() -> {
            if (NavService.instance != null) NavService.instance.repeat();
            call.resolve();
        });
    }

    @Override
    protected void handleOnDestroy() {
        // Stops the worker threads and interrupts any route fetch or pre-33 geocoder lookup still
        // running on them.
        worker.shutdownNow();
        if (live == this) live = null;
        super.handleOnDestroy();
    }
}
