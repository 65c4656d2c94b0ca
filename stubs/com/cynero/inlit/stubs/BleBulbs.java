/*
 * Stand-in for the Bluetooth LE bulbs and the phone's LE radio, which this machine lacks. It plays
 * the device side on Robolectric's Bluetooth shadows: it turns on the adapter and the LE feature,
 * answers LE scans with the devices it is given, and for each connected device reports the
 * connection, offers one service whose writable characteristics carry the UUIDs the app uses,
 * records every write to each while its link is up, and sends a notification on fff4 when asked.
 */
package com.cynero.inlit.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.compat.Compatibility;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BleBulbs {
    public static final String SERIAL = "0000fff0-0000-1000-8000-00805f9b34fb";
    public static final String COMMAND = "0000fff1-0000-1000-8000-00805f9b34fb";
    public static final String NOTIFY = "0000fff4-0000-1000-8000-00805f9b34fb";
    public static final String PASSWORD = "0000fff5-0000-1000-8000-00805f9b34fb";
    public static final String RTC = "0000fff6-0000-1000-8000-00805f9b34fb";
    private static final String SERVICE = "0000ffe0-0000-1000-8000-00805f9b34fb";
    private static final String[] CHARACTERISTICS = {
            SERIAL, COMMAND, "0000fff2-0000-1000-8000-00805f9b34fb", NOTIFY, PASSWORD, RTC,
            "0000fff7-0000-1000-8000-00805f9b34fb", "0000fff8-0000-1000-8000-00805f9b34fb"};

    private static final long REDACT_DEVICE_TO_STRING = 265103382L;

    private final BluetoothAdapter adapter;
    private final Map<String, BluetoothDevice> devices = new LinkedHashMap<>();
    private final Map<String, BluetoothGatt> gatts = new HashMap<>();
    /** address -> characteristic UUID -> every value written, oldest first. */
    private final Map<String, Map<String, List<byte[]>>> writes = new HashMap<>();

    /** Turns on the LE feature and the adapter; the bulbs come with {@link #add}. */
    public BleBulbs(Application app) {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // A phone gives an app that targets SDK 18 a device's plain address from toString();
        // Robolectric turns the later redaction on for every target, so it is turned off here.
        try {
            Compatibility.setOverrides(new Compatibility.ChangeConfig(
                    Collections.<Long>emptySet(), Collections.singleton(REDACT_DEVICE_TO_STRING)));
        } catch (IllegalStateException setByAnEarlierTest) {
            // The overrides live as long as the process.
        }
    }

    /** Puts a device in range; only names with AMD_ or ADM_ are bulbs to the app. */
    public BluetoothDevice add(final String address, String name) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(gatt -> accept(address, gatt));
        devices.put(address, device);
        return device;
    }

    /** Answers every running LE scan with each device in range. */
    public void advertise() {
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks()) {
            for (BluetoothDevice device : devices.values()) {
                callback.onLeScan(device, -50, new byte[0]);
            }
        }
    }

    public boolean isScanning() {
        return !shadowOf(adapter).getLeScanCallbacks().isEmpty();
    }

    /** The bulb side of a new GATT connection: offer the service, then report the link. */
    private void accept(final String address, final BluetoothGatt gatt) {
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(SERVICE),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (String uuid : CHARACTERISTICS) {
            service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(uuid),
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_READ
                            | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_WRITE | BluetoothGattCharacteristic.PERMISSION_READ));
        }
        final ShadowBluetoothGatt shadow = shadowOf(gatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(service.getCharacteristic(UUID.fromString(NOTIFY)));
        final BluetoothGattCallback app = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                // A bulb that dropped or was closed receives nothing.
                if (shadowOf(g).isConnected()) writesTo(address, c.getUuid().toString()).add(c.getValue().clone());
                app.onCharacteristicWrite(g, c, status);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                app.onCharacteristicRead(g, c, status);
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
                app.onCharacteristicChanged(g, c);
            }
        });
        gatts.put(address, gatt);
        // A real link comes up a moment later, not inside connectGatt.
        new Handler(Looper.getMainLooper()).post(() -> shadow.notifyConnection(address));
    }

    /** Every value written to that characteristic of that bulb, oldest first. */
    public List<byte[]> writesTo(String address, String uuid) {
        return writes.computeIfAbsent(address, a -> new HashMap<>())
                .computeIfAbsent(uuid, u -> new ArrayList<>());
    }

    /** The last value written to that characteristic, or null. */
    public byte[] lastWritten(String address, String uuid) {
        List<byte[]> values = writesTo(address, uuid);
        return values.isEmpty() ? null : values.get(values.size() - 1);
    }

    /** The bulb sends a notification on fff4. */
    public void notify(String address, byte[] value) {
        BluetoothGatt gatt = gatts.get(address);
        BluetoothGattCharacteristic c = gatt.getService(UUID.fromString(SERVICE))
                .getCharacteristic(UUID.fromString(NOTIFY));
        c.setValue(value);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, c);
    }

    /** The bulb drops the link (switched off or out of range). */
    public void drop(String address) {
        shadowOf(gatts.get(address)).notifyDisconnection(address);
    }
}
