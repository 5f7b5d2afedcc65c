/*
 * Exercises the heart-rate strap side of RunSensors and the WatchLink plugin, with Robolectric's
 * Bluetooth shadows standing in for the strap and the watch. Each test gets a fresh Session, with
 * the device, bleStatus, heartRate and gps events subscribed first. The Session records events and
 * other output as JSON lines in app.lines, which the helpers filter. Scans and connections go
 * through plugin calls, while app.strap, app.beat and app.watch stand for the devices advertising,
 * notifying and reading. The last tests check the 20-byte watch packet and how long the GATT
 * server outlives a run.
 */
package com.dalvavo.runcoach;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The heart-rate strap and the watch link, with Robolectric's Bluetooth shadows as the devices. */
@RunWith(RobolectricTestRunner.class)
public class HeartRateWatchTest {
    private final Session app = Session.launch(line -> {});
    private final BluetoothManager bluetooth = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class);
    private final BluetoothAdapter adapter = bluetooth.getAdapter();

    @Before
    public void listen() throws Exception {
        // Subscribed before each test so scan and connection events land in app.lines from the
        // start.
        for (String event : new String[] { "device", "bleStatus", "heartRate", "gps" }) app.listen("RunSensors", event);
    }

    @After
    public void close() {
        app.close();
    }

    private List<JSONObject> events(String name) {
        List<JSONObject> events = new ArrayList<>();
        // Keeps only the data objects of lines whose event name matches, in arrival order.
        for (JSONObject line : app.lines) if (name.equals(line.optString("event"))) events.add(line.optJSONObject("data"));
        return events;
    }

    private String lastStatus() {
        List<JSONObject> status = events("bleStatus");
        // Throws if no bleStatus event has arrived yet.
        return status.get(status.size() - 1).optString("message");
    }

    private void strap(String address, boolean heartRate, String name) throws Exception {
        // putOpt leaves the name key out when name is null, which is how an unnamed device
        // advertises here.
        app.strap(new JSONObject().put("id", address).put("heartRate", heartRate).putOpt("name", name));
    }

    private void scan() throws Exception {
        assertTrue(app.call("RunSensors", "scanHr", null).has("resolved"));
    }

    /** Scans and connects to the strap, which accepts the subscription; returns the connection. */
    private BluetoothGatt connectStrap() throws Exception {
        scan();
        strap("AA:00:00:00:00:01", true, null);
        assertTrue(app.call("RunSensors", "connectHr", new JSONObject().put("id", "AA:00:00:00:00:01")).has("resolved"));
        // Returns the first GATT connection the shadow recorded for that address.
        return shadowOf(adapter.getRemoteDevice("AA:00:00:00:00:01")).getBluetoothGatts().get(0);
    }

    private void beat(byte... value) {
        app.beat("AA:00:00:00:00:01", value);
    }

    private JSONObject watch(String address, boolean bonded, int offset) throws Exception {
        app.watch(new JSONObject().put("id", address).put("bonded", bonded).put("read", offset));
        // Reads back the watch result that the Session printed as its last line.
        return app.lines.get(app.lines.size() - 1).getJSONObject("watch");
    }

    @Test
    public void scanFindsStrapsAndNamedDevicesThenStops() throws Exception {
        scan();
        strap("AA:00:00:00:00:01", true, null);
        strap("AA:00:00:00:00:02", false, "Watch");
        strap("AA:00:00:00:00:03", false, null);
        // The unnamed device without the heart-rate flag is left out, so only two of the three
        // show up.
        List<JSONObject> found = events("device");
        assertEquals(2, found.size());
        // An unnamed strap gets the fallback name, and only the heart-rate advertisement counts as
        // verified.
        assertEquals("심박계 (이름 없음)", found.get(0).getString("name"));
        assertTrue(found.get(0).getBoolean("verifiedAdvertisement"));
        assertEquals("Watch", found.get(1).getString("name"));
        assertEquals(false, found.get(1).getBoolean("verifiedAdvertisement"));
        // Twenty seconds of fake time end the scan and unregister its callback.
        app.waitSeconds(20);
        assertTrue(lastStatus().startsWith("검색 완료"));
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());

        shadowOf(adapter).setEnabled(false);
        // With the adapter off, scanHr is rejected instead of starting.
        assertEquals("블루투스를 켜세요.", app.call("RunSensors", "scanHr", null).getString("rejected"));
    }

    @Test
    public void connectHrSubscribesAndFeedsTheRun() throws Exception {
        BluetoothGatt gatt = connectStrap();
        // Connecting writes the standard notification-enable value to the heart-rate descriptor.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());
        assertEquals("연결됨 · 심박수 신호 대기", lastStatus());
        // In the Heart Rate Measurement format, a clear flag bit 0 means one byte of bpm, so 0x00,
        // 72 reads as 72.
        beat((byte) 0x00, (byte) 72);
        // A set bit 0 means a 16-bit little-endian value, so 150, 0 reads as 150.
        beat((byte) 0x01, (byte) 150, (byte) 0);
        List<JSONObject> rates = events("heartRate");
        assertEquals(72, rates.get(rates.size() - 2).getInt("bpm"));
        assertEquals(150, rates.get(rates.size() - 1).getInt("bpm"));

        // segments is passed as a JSON string, here one 5000 m segment with a target pace of 300
        // and an hrHigh of 140.
        assertTrue(app.call("RunSensors", "startGps", new JSONObject().put("segments", "[{\"end\":5000,\"pace\":300,\"hrHigh\":140}]")).has("resolved"));
        double lat = 37.5;
        // Twenty-six fixes 8 s apart, each about 40 m further north, cover a little over 1 km in
        // 200 s while the strap keeps sending 150.
        for (int i = 0; i <= 25; i++) {
            app.fix(new JSONObject().put("lat", lat).put("lon", 127.0).put("accuracy", 5));
            beat((byte) 0x00, (byte) 150);
            app.waitSeconds(8);
            lat += 40 / 110_987.0;
        }
        JSONObject run = app.call("RunSensors", "getState", null).getJSONObject("resolved");
        assertEquals(150, run.getInt("hr"));
        assertEquals(150, run.getJSONArray("laps").getJSONObject(0).getInt("hr"));
        JSONObject shown = null;
        for (JSONObject line : app.lines) if (line.has("notification")) shown = line.getJSONObject("notification");
        // The last notification shown ends with the current heart rate.
        assertTrue(shown.getString("text").endsWith("심박 150 bpm"));
        byte[] packet = RunService.instance.watchPacket();
        // Offset 16 of the watch packet carries the heart rate, the same byte that
        // watchPacketLayout reads as 180.
        assertEquals(150, packet[16] & 0xff);
        assertEquals(0x10, packet[1] & 0x10);

        // Flags 0x04 mark contact detection as supported but leave bit 1, contact detected, clear.
        // The rate therefore drops to 0 and the status asks to check contact.
        beat((byte) 0x04, (byte) 150);
        assertEquals(0, app.call("RunSensors", "getState", null).getJSONObject("resolved").getInt("hr"));
        assertEquals("센서 접촉을 확인하세요", lastStatus());
        app.call("RunSensors", "stopGps", null);
    }

    @Test
    public void connectHrGivesUpOnAStrapWithoutTheServiceOrSilenceAndDisconnects() throws Exception {
        scan();
        strap("AA:00:00:00:00:02", false, "Watch");
        // An address the scan never reported is refused with a request to scan again.
        assertEquals("기기를 다시 검색하세요.", app.call("RunSensors", "connectHr", new JSONObject().put("id", "AA:00:00:00:00:09")).getString("rejected"));
        app.call("RunSensors", "connectHr", new JSONObject().put("id", "AA:00:00:00:00:02"));
        BluetoothDevice watch = adapter.getRemoteDevice("AA:00:00:00:00:02");
        assertTrue(lastStatus().startsWith("워치에는 연결됐지만 심박수 전송 서비스가 없습니다."));
        // A device that connects but lacks the heart-rate service gets its connection closed.
        assertTrue(shadowOf(shadowOf(watch).getBluetoothGatts().get(0)).isClosed());

        // Now the device stays silent.
        app.straps.remove("AA:00:00:00:00:02");
        app.call("RunSensors", "connectHr", new JSONObject().put("id", "AA:00:00:00:00:02"));
        // After 20 s without an answer the attempt times out, and the second connection, index 1,
        // is closed.
        app.waitSeconds(20);
        assertTrue(lastStatus().startsWith("연결 시간 초과"));
        assertTrue(shadowOf(shadowOf(watch).getBluetoothGatts().get(1)).isClosed());
    }

    @Test
    public void disconnectHrClosesAndClearsTheHeartRate() throws Exception {
        BluetoothGatt gatt = connectStrap();
        beat((byte) 0x00, (byte) 72);
        // freshHr is read statically from SensorsPlugin and holds the latest strap value.
        assertEquals(72, SensorsPlugin.freshHr());
        app.call("RunSensors", "disconnectHr", null);
        assertTrue(shadowOf(gatt).isClosed());
        // Disconnecting clears it back to 0.
        assertEquals(0, SensorsPlugin.freshHr());
        assertEquals("심박계 연결 해제", lastStatus());
    }

    @Test
    public void watchLinkServesThePacketToItsBondedWatchOnly() throws Exception {
        JSONObject started = app.call("WatchLink", "start", null).getJSONObject("resolved");
        int code = started.getInt("code");
        // The link code chosen on the watch is four digits.
        assertTrue(code >= 1000 && code <= 9999);
        assertEquals(1, shadowOf(adapter.getBluetoothLeAdvertiser()).getAdvertisementRequestCount());
        assertEquals("워치에서 연결 코드 " + code + " 선택", app.call("WatchLink", "status", null).getJSONObject("resolved").getString("message"));

        JSONObject unbonded = watch("BB:00:00:00:00:01", false, 0);
        // Status 5 is Android's GATT_INSUFFICIENT_AUTHENTICATION, so an unbonded watch gets no
        // bytes.
        assertEquals(5, unbonded.getInt("status"));
        assertEquals("", unbonded.getString("value"));
        JSONObject read = watch("BB:00:00:00:00:01", true, 0);
        assertEquals(0, read.getInt("status"));
        StringBuilder idle = new StringBuilder();
        for (byte b : WatchPacket.encode(0, false, false, false, false, 0, 0, 0, 0, 0, -1, 0)) idle.append(String.format("%02x", b));
        // With no run going, the packet equals encode of all zeros and false flags with −1 in the
        // eleventh argument, compared as lowercase hex.
        assertEquals(idle.toString(), read.getString("value"));
        // Reading at offset 16 returns the last 4 of the 20 bytes, which is 8 hex digits.
        assertEquals(8, watch("BB:00:00:00:00:01", true, 16).getString("value").length());
        // Once one bonded watch has been served, another bonded address is refused.
        assertTrue(watch("BB:00:00:00:00:02", true, 0).getBoolean("refused"));

        // Taken before stop so that this same server can be checked for closing afterwards.
        BluetoothGattServer server = BluetoothStack.server;
        JSONObject stopped = app.call("WatchLink", "stop", null).getJSONObject("resolved");
        assertEquals(false, stopped.getBoolean("enabled"));
        assertTrue(shadowOf(server).isClosed());
    }

    @Test
    public void watchLinkEndsTenSecondsAfterTheRun() throws Exception {
        app.call("WatchLink", "start", null);
        app.call("RunSensors", "startGps", null);
        byte[] packet = RunService.instance.watchPacket();
        // Flag bit 0 is set once a run starts.
        assertEquals(1, packet[1] & 1);
        app.call("RunSensors", "stopGps", null);
        // The link stays on for 9 s after the run stops and turns off at 10 s.
        app.waitSeconds(9);
        assertTrue(app.call("WatchLink", "status", null).getJSONObject("resolved").getBoolean("enabled"));
        app.waitSeconds(1);
        assertEquals(false, app.call("WatchLink", "status", null).getJSONObject("resolved").getBoolean("enabled"));
    }

    @Test
    public void watchLinkOutlivesARecreatedScreenUntilTheRunEnds() throws Exception {
        app.call("WatchLink", "start", null);
        app.call("RunSensors", "startGps", null);
        // Kept from before the recreate to show that the same server survives it.
        BluetoothGattServer server = BluetoothStack.server;
        // The screen is recreated during the run: the plugin is destroyed and a new one loads.
        app.activity.recreate();
        app.settle();
        assertTrue(app.call("WatchLink", "status", null).getJSONObject("resolved").getBoolean("enabled"));
        app.call("RunSensors", "stopGps", null);
        // Ten seconds after the run ends, the server that predates the recreate is closed.
        app.waitSeconds(10);
        assertTrue(shadowOf(server).isClosed());
    }

    @Test
    public void watchPacketLayout() {
        // The buffer reads the fields back little-endian, one after another, in the packet's
        // layout order.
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
        // bounded turns NaN into 0, rounds 312.6 to 313 and caps at 65535, the largest unsigned
        // 16-bit value.
        assertEquals(0, WatchPacket.bounded(Double.NaN));
        assertEquals(313, WatchPacket.bounded(312.6));
        assertEquals(65535, WatchPacket.bounded(1e9));
    }
}
