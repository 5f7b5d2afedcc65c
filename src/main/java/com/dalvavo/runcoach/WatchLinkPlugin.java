/*
 * Turns the phone into a Bluetooth LE peripheral for one watch. After the nearby-device permission
 * check, it opens a GATT server with a single read-only, encryption-protected characteristic. Once
 * the stack confirms the service, it advertises the service UUID with a four-digit code in the
 * scan response. Reads from the connected, bonded watch return the current packet from RunService,
 * or an idle packet when no run exists. The link lives in static fields shared across plugin
 * instances, stopResources tears it down, and message carries progress to the JS status call.
 */
package com.dalvavo.runcoach;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.UUID;

@CapacitorPlugin(name = "WatchLink", permissions = @Permission(alias = "watchBle", strings = {Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT}))
public class WatchLinkPlugin extends Plugin {
  public static final UUID SERVICE = UUID.fromString("ad518a60-1d4e-48d8-9000-494e4e4f5301");
  public static final UUID DATA = UUID.fromString("ad518a61-1d4e-48d8-9000-494e4e4f5301");

  // The most recently loaded instance, used by finishRun to reach a handler. It is cleared on
  // destroy only when no run is active.
  private static volatile WatchLinkPlugin live;
  // The link is static too: it outlives the plugin during a run, so a newly loaded instance takes it over.
  private static volatile String message = "워치 전송 꺼짐";
  private static volatile boolean enabled = false;
  // GATT callbacks arrive off the main thread, so onServiceAdded posts its advertising or teardown
  // work through this main-looper handler.
  private final Handler handler = new Handler(Looper.getMainLooper());
  private static BluetoothLeAdvertiser advertiser;
  private static volatile BluetoothGattServer server;
  private static AdvertiseCallback callback;
  private static volatile BluetoothDevice peer;
  // The pairing code shown to the user, drawn fresh on each successful permission check.
  private static int code;

  @Override
  public void load() { live = this; }

  @PluginMethod
  public void start(PluginCall call) {
    // Android 12 (S) and later require runtime BLUETOOTH_ADVERTISE and CONNECT grants, while older
    // versions go straight to granted.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && getPermissionState("watchBle") != PermissionState.GRANTED) requestPermissionForAlias("watchBle", call, "granted"); else granted(call);
  }

  // This runs both directly and as the permission callback, so it re-checks the grant before doing
  // anything.
  @PermissionCallback private void granted(PluginCall call) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && getPermissionState("watchBle") != PermissionState.GRANTED) { call.reject("워치 전송을 위해 주변 기기 권한이 필요합니다."); return; }
    // Closing any previous server and advertising first keeps a repeated start from leaving a
    // second server open.
    stopLink();
    try {
      BluetoothManager manager = (BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE);
      BluetoothAdapter adapter = manager.getAdapter();
      // The message of the exception thrown here becomes both the rejection text and the status
      // message in the catch block.
      if (adapter == null || !adapter.isEnabled() || !adapter.isMultipleAdvertisementSupported()) throw new Exception("블루투스 전송을 지원하지 않거나 꺼져 있습니다.");
      advertiser = adapter.getBluetoothLeAdvertiser();
      // nextInt(9000) gives 0..8999, so the code is always 1000..9999 and fits in the two
      // service-data bytes.
      code = new SecureRandom().nextInt(9000) + 1000;
      server = manager.openGattServer(getContext(), new BluetoothGattServerCallback() {
        // Advertising starts only after the service is registered; the server/enabled check drops
        // a callback that lands after stop.
        @Override public void onServiceAdded(int status, BluetoothGattService service) { handler.post(() -> { if (server == null || !enabled) return; if (status == BluetoothGatt.GATT_SUCCESS) advertise(); else { message = "워치 서비스 등록 실패: " + status; stopResources(); } }); }
        @Override public void onConnectionStateChange(BluetoothDevice device, int status, int state) {
          BluetoothGattServer gatt = server;
          if (gatt == null) return;
          // Only one watch at a time; other devices are dropped while a peer is connected.
          if (state == BluetoothGattServer.STATE_CONNECTED) { if (peer != null && !peer.equals(device)) { gatt.cancelConnection(device); return; } peer = device; message = "워치 접속 · 휴대폰 페어링 요청을 확인하세요"; }
          else if (device.equals(peer)) { peer = null; message = "워치 연결 끊김 · 워치에서 다시 검색"; }
        }
        @Override public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattCharacteristic characteristic) {
          BluetoothGattServer gatt = server;
          if (gatt == null) return;
          // Data is served only to the connected, bonded peer.
          if (!device.equals(peer) || device.getBondState() != BluetoothDevice.BOND_BONDED) { gatt.sendResponse(device, requestId, BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION, offset, null); return; }
          if (!DATA.equals(characteristic.getUuid())) { gatt.sendResponse(device, requestId, BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED, offset, null); return; }
          // With no RunService, an idle packet is served with all flags clear and segment -1,
          // which encodes as segment byte 0.
          RunService service = RunService.instance; byte[] value = service == null ? WatchPacket.encode(0, false, false, false, false, 0, 0, 0, 0, 0, -1, 0) : service.watchPacket();
          // An offset equal to the length is accepted and returns an empty array, which is how a
          // long read ends.
          if (offset < 0 || offset > value.length) { gatt.sendResponse(device, requestId, BluetoothGatt.GATT_INVALID_OFFSET, offset, null); return; }
          // For example, a follow-up read at offset 18 of the 20-byte packet receives the last 2
          // bytes.
          gatt.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, Arrays.copyOfRange(value, offset, value.length)); message = "워치 데이터 전송 중 · " + code;
        }
      });
      if (server == null) throw new Exception("워치 전송 서버를 열지 못했습니다.");
      BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
      // PERMISSION_READ_ENCRYPTED makes the stack demand an encrypted link for reads, which is
      // what prompts pairing on the phone.
      service.addCharacteristic(new BluetoothGattCharacteristic(DATA, BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED));
      // This must be set before addService, because onServiceAdded checks enabled and would
      // otherwise skip advertising.
      enabled = true;
      if (!server.addService(service)) throw new Exception("워치 서비스를 등록하지 못했습니다.");
      // The call resolves before advertising has started, so later progress is visible only
      // through status.
      message = "워치 연결 준비 중"; call.resolve(state());
    } catch (Exception e) { stopLink(); message = e.getMessage(); call.reject(message); }
  }

  private void advertise() {
    callback = new AdvertiseCallback() {
      @Override public void onStartSuccess(AdvertiseSettings settings) { message = "워치에서 연결 코드 " + code + " 선택"; }
      // A failed advertisement also closes the server, so status then reports enabled as false.
      @Override public void onStartFailure(int error) { message = "워치 검색 신호 시작 실패: " + error; stopResources(); }
    };
    // The pairing code goes out little-endian as service data in the scan response.
    byte[] codeBytes = new byte[]{(byte) (code & 0xff), (byte) ((code >> 8) & 0xff)};
    AdvertiseSettings settings = new AdvertiseSettings.Builder().setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY).setConnectable(true).build();
    // The main advertisement carries only the service UUID, and the code rides in the scan
    // response. For example, code 4660 (0x1234) is sent as bytes 0x34, 0x12.
    advertiser.startAdvertising(settings, new AdvertiseData.Builder().addServiceUuid(new ParcelUuid(SERVICE)).build(), new AdvertiseData.Builder().addServiceData(new ParcelUuid(SERVICE), codeBytes).build(), callback);
  }

  private JSObject state() { JSObject value = new JSObject(); value.put("enabled", enabled); value.put("code", code); value.put("message", message); return value; }
  @PluginMethod public void status(PluginCall call) { call.resolve(state()); }
  @PluginMethod public void stop(PluginCall call) { stopLink(); call.resolve(state()); }

  // The message is left as is, so a failure text set just before this call stays visible; stopLink
  // is what resets it.
  private void stopResources() {
    enabled = false;
    // Exceptions are swallowed so the server is still closed and the fields reset even if stopping
    // advertising fails.
    if (advertiser != null && callback != null) try { advertiser.stopAdvertising(callback); } catch (Exception ignored) {}
    callback = null;
    if (server != null) try { server.close(); } catch (Exception ignored) {}
    server = null; peer = null;
  }

  private void stopLink() { stopResources(); message = "워치 전송 꺼짐"; }
  // While a run is active the link is kept up for the next plugin instance, whose load sets live
  // again.
  @Override protected void handleOnDestroy() { if (RunService.instance == null) { stopLink(); live = null; } super.handleOnDestroy(); }

  // Waits 10 seconds after a run ends, during which the watch can still read the final packet. It
  // then stops the link only if no new run has started by then.
  public static void finishRun() {
    WatchLinkPlugin plugin = live;
    if (plugin != null) plugin.handler.postDelayed(() -> {
      if (RunService.instance == null) plugin.stopLink();
    }, 10_000);
  }
}
