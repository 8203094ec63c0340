/*
 * Converts between UUIDs and the names used elsewhere in this package, and offers two helpers that
 * switch notifications or indications on directly through a BluetoothGatt. A name of exactly four
 * characters is treated as a short UUID and expanded into the base UUID; any other name must be a
 * full UUID string. Each helper checks the characteristic's property bit, then enables local
 * delivery, then optionally writes the descriptor value. It returns false at the first step that
 * fails, or when the GATT or the characteristic is null.
 */
package com.u3d.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import java.util.UUID;

public class Util {
    public static  String UUIDToName(UUID uuid) {
        return uuid.toString();
    }

    public static  String UUIDToShortName(UUID uuid) {
        // Takes characters 4 to 7 of the string form, for example
        // "0000180d-0000-1000-8000-00805f9b34fb" gives "180d".
        return uuid.toString().substring(4,8);
    }

    /**
     * Example: "180d" becomes "0000180d-0000-1000-8000-00805f9b34fb". Other lengths go straight to
     * UUID.fromString, which throws IllegalArgumentException on a malformed string. A null name
     * throws NullPointerException.
     */
    public static UUID NameToUUID(String name) {
        String fullName = name;
        if (name.length() == 4) {
            fullName = String.format("0000%s-0000-1000-8000-00805f9b34fb", name);
        }
        return UUID.fromString(fullName);
    }
    private static UUID IntToUUID(int val) {
        return new UUID((val & 0xFFFFFFFFL) << 32 | 0x1000,0x80000080_5F9B34FBL);
    }

    @SuppressLint("NewApi")
    public static boolean enableNotification(BluetoothGatt bluetoothGatt, boolean enable, BluetoothGattCharacteristic bluetoothGattCharacteristic, String descriptorUuidStr) {
        boolean success = false;
        if (bluetoothGatt != null && bluetoothGattCharacteristic != null) {
            int properties = bluetoothGattCharacteristic.getProperties();
            if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0) {
                return false;
            }
            // Local registration makes Android deliver value changes to the app; the descriptor
            // write below is what asks the peripheral to send them.
            if (!bluetoothGatt.setCharacteristicNotification(bluetoothGattCharacteristic, enable)) {
                return false;
            }
            // A null descriptor string stops after local registration and reports success without
            // writing anything to the peripheral.
            if (descriptorUuidStr == null) {
                return true;
            }
            BluetoothGattDescriptor clientConfig = bluetoothGattCharacteristic.getDescriptor(UUID.fromString(descriptorUuidStr));
            // If the named descriptor is absent, the standard configuration descriptor is tried;
            // if neither exists, the call fails.
            if (clientConfig == null) {
                clientConfig = bluetoothGattCharacteristic.getDescriptor(
                        ExtendedBleManager.CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID
                        );
                if (clientConfig == null) {
                    return false;
                }
            }
            if (enable) {
                clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            } else {
                clientConfig.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            }
            // writeDescriptor only reports whether the write was started; its outcome arrives
            // later through the GATT callback.
            success = bluetoothGatt.writeDescriptor(clientConfig);
        }
        return success;
    }

    @SuppressLint("NewApi")
    public static boolean enableIndications(BluetoothGatt bluetoothGatt, boolean enable, BluetoothGattCharacteristic bluetoothGattCharacteristic, String descriptorUuidStr) {
        boolean success = false;
        if (bluetoothGatt != null && bluetoothGattCharacteristic != null) {
            int properties = bluetoothGattCharacteristic.getProperties();
            if ((properties & BluetoothGattCharacteristic.PROPERTY_INDICATE) == 0) {
                return false;
            }
            if (!bluetoothGatt.setCharacteristicNotification(bluetoothGattCharacteristic, enable)) {
                return false;
            }
            if (descriptorUuidStr == null) {
                return true;
            }
            BluetoothGattDescriptor clientConfig = bluetoothGattCharacteristic.getDescriptor(UUID.fromString(descriptorUuidStr));

            // Unlike enableNotification, there is no fallback to the standard descriptor here, so
            // a missing named descriptor returns false.
            if (clientConfig == null) {
                return false;
            } else if (enable) {
                clientConfig.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
            } else {
                // DISABLE_NOTIFICATION_VALUE is the single value that turns off both notifications
                // and indications.
                clientConfig.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            }
            success = bluetoothGatt.writeDescriptor(clientConfig);
        }
        return success;
    }
}
