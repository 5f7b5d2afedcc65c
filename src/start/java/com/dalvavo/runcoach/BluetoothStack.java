package com.dalvavo.runcoach;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowBluetoothGattServer;

/**
 * The phone's Bluetooth stack for the app's GATT server, which Robolectric's shadow leaves silent: it
 * confirms each added service on the main thread, as Android does, and keeps the status of each
 * response that the app sends, so that the start can tell a watch what it got.
 */
@Implements(BluetoothGattServer.class)
public class BluetoothStack extends ShadowBluetoothGattServer {
    /** The server that the app opened last. */
    static BluetoothGattServer server;
    final List<Integer> statuses = new ArrayList<>();
    @RealObject private BluetoothGattServer real;

    @Resetter
    public static void reset() {
        server = null;
    }

    @Implementation
    @Override
    protected boolean addService(BluetoothGattService service) {
        server = real;
        new Handler(Looper.getMainLooper()).post(() -> getGattServerCallback().onServiceAdded(BluetoothGatt.GATT_SUCCESS, service));
        return super.addService(service);
    }

    @Implementation
    @Override
    protected boolean sendResponse(BluetoothDevice device, int requestId, int status, int offset, byte[] value) {
        statuses.add(status);
        return super.sendResponse(device, requestId, status, offset, value);
    }
}
