package com.u3d.bluetooth;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Stands in for one BLE device, on Robolectric's Bluetooth shadows: it advertises its name, serves a
 * 0x180D service whose 0x2A37 characteristic (with its 0x2902 descriptor) can be read, written,
 * notified and indicated, and pushes values. Each connection to it completes on the main looper.
 */
final class Peripheral {
    final String address;
    final BluetoothDevice device;
    final byte[] scanRecord;
    final BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(Util.NameToUUID("2A37"),
            BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                    | BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE,
            BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
    final BluetoothGattDescriptor config = new BluetoothGattDescriptor(ExtendedBleManager.CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID,
            BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
    BluetoothGatt gatt;

    Peripheral(BluetoothAdapter adapter, String address, String name) {
        this.address = address;
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        // Flags, the complete local name, and the 16-bit service UUID 0x180D.
        byte[] record = new byte[3 + 2 + name.length() + 4];
        System.arraycopy(new byte[] {2, 0x01, 0x06, (byte) (name.length() + 1), 0x09}, 0, record, 0, 5);
        System.arraycopy(name.getBytes(), 0, record, 5, name.length());
        System.arraycopy(new byte[] {3, 0x03, 0x0D, 0x18}, 0, record, 5 + name.length(), 4);
        scanRecord = record;
        characteristic.setValue(new byte[] {0x00, 72});
        characteristic.addDescriptor(config);
        BluetoothGattService service = new BluetoothGattService(Util.NameToUUID("180D"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(characteristic);
        shadowOf(device).setGattConnectionInterceptor(newGatt -> {
            gatt = newGatt;
            ShadowBluetoothGatt shadowGatt = shadowOf(newGatt);
            shadowGatt.addDiscoverableService(service);
            shadowGatt.allowCharacteristicNotification(characteristic);
            new Handler(Looper.getMainLooper()).post(() -> shadowGatt.notifyConnection(address));
        });
    }

    /** Puts one advertisement in the air; the next scan that starts receives it. */
    void advertise(BluetoothAdapter adapter) {
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, ScanRecord.parseFromBytes(scanRecord), -60, 0));
    }

    /** Notifies or indicates, as the client's configuration descriptor asks. */
    void push(byte[] value) {
        characteristic.setValue(value);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic, value);
    }

    void dropLink() {
        shadowOf(gatt).notifyDisconnection(address);
    }
}
