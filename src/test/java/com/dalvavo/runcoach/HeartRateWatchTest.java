package com.dalvavo.runcoach;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The heart-rate strap and the watch link, with Robolectric's Bluetooth shadows as the devices. */
@RunWith(RobolectricTestRunner.class)
public class HeartRateWatchTest {
    private static final UUID HEART_RATE = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");
    private static final UUID MEASUREMENT = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private final Session app = Session.launch(line -> {});
    private final BluetoothManager bluetooth = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class);
    private final BluetoothAdapter adapter = bluetooth.getAdapter();

    @Before
    public void listen() throws Exception {
        for (String event : new String[] { "device", "bleStatus", "heartRate", "gps" }) app.listen("RunSensors", event);
    }

    @After
    public void close() {
        app.close();
    }

    private List<JSONObject> events(String name) {
        List<JSONObject> events = new ArrayList<>();
        for (JSONObject line : app.lines) if (name.equals(line.optString("event"))) events.add(line.optJSONObject("data"));
        return events;
    }

    private String lastStatus() {
        List<JSONObject> status = events("bleStatus");
        return status.get(status.size() - 1).optString("message");
    }

    /** An advertisement: the 16-bit service UUIDs (if any) and the local name (if any). */
    private static ScanRecord advertisement(boolean heartRate, String name) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.writeBytes(new byte[] { 2, 0x01, 0x06 });
        if (heartRate) bytes.writeBytes(new byte[] { 3, 0x03, 0x0d, 0x18 });
        if (name != null) {
            byte[] text = name.getBytes(StandardCharsets.UTF_8);
            bytes.write(text.length + 1);
            bytes.write(0x09);
            bytes.writeBytes(text);
        }
        return ScanRecord.parseFromBytes(bytes.toByteArray());
    }

    private void advertise(ScanCallback scan, String address, boolean heartRate, String name) {
        scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(adapter.getRemoteDevice(address), advertisement(heartRate, name), -60, 0));
        app.settle();
    }

    private ScanCallback scan() throws Exception {
        assertTrue(app.call("RunSensors", "scanHr", null).has("resolved"));
        return shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
    }

    /** Scans, connects to the strap and lets it accept the subscription; returns its measurement characteristic. */
    private BluetoothGattCharacteristic connectStrap(BluetoothGatt[] connection) throws Exception {
        advertise(scan(), "AA:00:00:00:00:01", true, null);
        assertTrue(app.call("RunSensors", "connectHr", new JSONObject().put("id", "AA:00:00:00:00:01")).has("resolved"));
        BluetoothDevice strap = adapter.getRemoteDevice("AA:00:00:00:00:01");
        BluetoothGatt gatt = shadowOf(strap).getBluetoothGatts().get(0);
        BluetoothGattService service = new BluetoothGattService(HEART_RATE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic measurement = new BluetoothGattCharacteristic(MEASUREMENT, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        measurement.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(measurement);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(measurement);
        shadowOf(strap).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        app.settle();
        connection[0] = gatt;
        return measurement;
    }

    private void beat(BluetoothGatt gatt, BluetoothGattCharacteristic measurement, byte... value) {
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, measurement, value);
        app.settle();
    }

    @Test
    public void scanFindsStrapsAndNamedDevicesThenStops() throws Exception {
        ScanCallback scan = scan();
        advertise(scan, "AA:00:00:00:00:01", true, null);
        advertise(scan, "AA:00:00:00:00:02", false, "Watch");
        advertise(scan, "AA:00:00:00:00:03", false, null);
        List<JSONObject> found = events("device");
        assertEquals(2, found.size());
        assertEquals("심박계 (이름 없음)", found.get(0).getString("name"));
        assertTrue(found.get(0).getBoolean("verifiedAdvertisement"));
        assertEquals("Watch", found.get(1).getString("name"));
        assertEquals(false, found.get(1).getBoolean("verifiedAdvertisement"));
        app.waitSeconds(20);
        assertTrue(lastStatus().startsWith("검색 완료"));
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());

        shadowOf(adapter).setEnabled(false);
        assertEquals("블루투스를 켜세요.", app.call("RunSensors", "scanHr", null).getString("rejected"));
    }

    @Test
    public void connectHrSubscribesAndFeedsTheRun() throws Exception {
        BluetoothGatt[] gatt = new BluetoothGatt[1];
        BluetoothGattCharacteristic measurement = connectStrap(gatt);
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt[0]).getLatestWrittenBytes());
        assertEquals("연결됨 · 심박수 신호 대기", lastStatus());
        beat(gatt[0], measurement, (byte) 0x00, (byte) 72);
        beat(gatt[0], measurement, (byte) 0x01, (byte) 150, (byte) 0);
        List<JSONObject> rates = events("heartRate");
        assertEquals(72, rates.get(rates.size() - 2).getInt("bpm"));
        assertEquals(150, rates.get(rates.size() - 1).getInt("bpm"));

        assertTrue(app.call("RunSensors", "startGps", new JSONObject().put("segments", "[{\"end\":5000,\"pace\":300,\"hrHigh\":140}]")).has("resolved"));
        double lat = 37.5;
        for (int i = 0; i <= 25; i++) {
            app.fix(new JSONObject().put("lat", lat).put("lon", 127.0).put("accuracy", 5));
            beat(gatt[0], measurement, (byte) 0x00, (byte) 150);
            app.waitSeconds(8);
            lat += 40 / 110_987.0;
        }
        JSONObject run = app.call("RunSensors", "getState", null).getJSONObject("resolved");
        assertEquals(150, run.getInt("hr"));
        assertEquals(150, run.getJSONArray("laps").getJSONObject(0).getInt("hr"));
        JSONObject shown = null;
        for (JSONObject line : app.lines) if (line.has("notification")) shown = line.getJSONObject("notification");
        assertTrue(shown.getString("text").endsWith("심박 150 bpm"));
        byte[] packet = RunService.instance.watchPacket();
        assertEquals(150, packet[16] & 0xff);
        assertEquals(0x10, packet[1] & 0x10);

        beat(gatt[0], measurement, (byte) 0x04, (byte) 150);
        assertEquals(0, app.call("RunSensors", "getState", null).getJSONObject("resolved").getInt("hr"));
        assertEquals("센서 접촉을 확인하세요", lastStatus());
        app.call("RunSensors", "stopGps", null);
    }

    @Test
    public void connectHrGivesUpOnAStrapWithoutTheServiceOrSilenceAndDisconnects() throws Exception {
        advertise(scan(), "AA:00:00:00:00:02", false, "Watch");
        assertEquals("기기를 다시 검색하세요.", app.call("RunSensors", "connectHr", new JSONObject().put("id", "AA:00:00:00:00:09")).getString("rejected"));
        app.call("RunSensors", "connectHr", new JSONObject().put("id", "AA:00:00:00:00:02"));
        BluetoothDevice watch = adapter.getRemoteDevice("AA:00:00:00:00:02");
        BluetoothGatt gatt = shadowOf(watch).getBluetoothGatts().get(0);
        shadowOf(gatt).addDiscoverableService(new BluetoothGattService(UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb"), 0));
        shadowOf(watch).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        app.settle();
        assertTrue(lastStatus().startsWith("워치에는 연결됐지만 심박수 전송 서비스가 없습니다."));
        assertTrue(shadowOf(gatt).isClosed());

        app.call("RunSensors", "connectHr", new JSONObject().put("id", "AA:00:00:00:00:02"));
        app.waitSeconds(20);
        assertTrue(lastStatus().startsWith("연결 시간 초과"));
        assertTrue(shadowOf(shadowOf(watch).getBluetoothGatts().get(1)).isClosed());
    }

    @Test
    public void disconnectHrClosesAndClearsTheHeartRate() throws Exception {
        BluetoothGatt[] gatt = new BluetoothGatt[1];
        BluetoothGattCharacteristic measurement = connectStrap(gatt);
        beat(gatt[0], measurement, (byte) 0x00, (byte) 72);
        assertEquals(72, SensorsPlugin.freshHr());
        app.call("RunSensors", "disconnectHr", null);
        assertTrue(shadowOf(gatt[0]).isClosed());
        assertEquals(0, SensorsPlugin.freshHr());
        assertEquals("심박계 연결 해제", lastStatus());
    }

    @Test
    public void watchLinkServesThePacketToItsBondedWatchOnly() throws Exception {
        JSONObject started = app.call("WatchLink", "start", null).getJSONObject("resolved");
        int code = started.getInt("code");
        assertTrue(code >= 1000 && code <= 9999);
        BluetoothGattServer server = ReflectionHelpers.getField(app.activity.get().getBridge().getPlugin("WatchLink").getInstance(), "server");
        BluetoothGattService service = server.getService(WatchLinkPlugin.SERVICE);
        BluetoothGattCharacteristic data = service.getCharacteristic(WatchLinkPlugin.DATA);
        shadowOf(server).getGattServerCallback().onServiceAdded(BluetoothGatt.GATT_SUCCESS, service);
        app.settle();
        assertEquals(1, shadowOf(adapter.getBluetoothLeAdvertiser()).getAdvertisementRequestCount());
        assertEquals("워치에서 연결 코드 " + code + " 선택", app.call("WatchLink", "status", null).getJSONObject("resolved").getString("message"));

        BluetoothDevice watch = adapter.getRemoteDevice("BB:00:00:00:00:01");
        shadowOf(server).notifyConnection(watch);
        shadowOf(server).getGattServerCallback().onCharacteristicReadRequest(watch, 1, 0, data);
        assertNull(shadowOf(server).getResponses().get(0));
        shadowOf(watch).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(server).getGattServerCallback().onCharacteristicReadRequest(watch, 2, 0, data);
        assertArrayEquals(WatchPacket.encode(0, false, false, false, false, 0, 0, 0, 0, 0, -1, 0), shadowOf(server).getResponses().get(1));
        shadowOf(server).getGattServerCallback().onCharacteristicReadRequest(watch, 3, 16, data);
        assertEquals(4, shadowOf(server).getResponses().get(2).length);

        BluetoothDevice second = adapter.getRemoteDevice("BB:00:00:00:00:02");
        shadowOf(server).notifyConnection(second);
        assertTrue(shadowOf(server).isConnectionCancelled(second));

        JSONObject stopped = app.call("WatchLink", "stop", null).getJSONObject("resolved");
        assertEquals(false, stopped.getBoolean("enabled"));
        assertTrue(shadowOf(server).isClosed());
    }

    @Test
    public void watchLinkEndsTenSecondsAfterTheRun() throws Exception {
        app.call("WatchLink", "start", null);
        app.call("RunSensors", "startGps", null);
        byte[] packet = RunService.instance.watchPacket();
        assertEquals(1, packet[1] & 1);
        app.call("RunSensors", "stopGps", null);
        app.waitSeconds(9);
        assertTrue(app.call("WatchLink", "status", null).getJSONObject("resolved").getBoolean("enabled"));
        app.waitSeconds(1);
        assertEquals(false, app.call("WatchLink", "status", null).getJSONObject("resolved").getBoolean("enabled"));
    }

    @Test
    public void watchPacketLayout() {
        byte[] packet = WatchPacket.encode(0x1_0002, true, true, true, false, 2_000_000, 1234.9, 312.6, 300, 180, 2, 170);
        ByteBuffer read = ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(20, packet.length);
        assertEquals(1, read.get());
        assertEquals(1 | 2 | 4 | 0x10, read.get());
        assertEquals(2, read.getShort());
        assertEquals(1_000_000, read.getInt());
        assertEquals(1234, read.getInt());
        // Paused: no current pace; the target pace rounds.
        assertEquals(0, read.getShort());
        assertEquals(300, read.getShort());
        assertEquals(180, read.get() & 0xff);
        assertEquals(3, read.get());
        assertEquals(0, WatchPacket.bounded(Double.NaN));
        assertEquals(313, WatchPacket.bounded(312.6));
        assertEquals(65535, WatchPacket.bounded(1e9));
    }
}
