/*
 * Extends the Nordic BleManager so callers can address characteristics by service and
 * characteristic name instead of by object. The GATT handle is captured when the library asks
 * whether the required services are supported. Every lookup goes through findCharacteristic, which
 * turns names into UUIDs and caches the result for each name pair. Each request method returns
 * null when the characteristic cannot be found, and otherwise returns the library's request
 * object. On disconnect the owner's callback is given the address, and then the cache and the GATT
 * handle are reset.
 */
package com.u3d.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.util.HashMap;
import java.util.UUID;

import no.nordicsemi.android.ble.BleManager;
import no.nordicsemi.android.ble.ConnectionPriorityRequest;
import no.nordicsemi.android.ble.MtuRequest;
import no.nordicsemi.android.ble.ReadRequest;
import no.nordicsemi.android.ble.ValueChangedCallback;
import no.nordicsemi.android.ble.WriteRequest;
import no.nordicsemi.android.ble.data.Data;

public class ExtendedBleManager extends BleManager {
    /**
     * Standard Client Characteristic Configuration descriptor (0x2902). It is the default
     * descriptor in writeDescriptorRequest and the fallback in Util.enableNotification.
     */
    static final UUID CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Null until service discovery reaches isRequiredServiceSupported, and null again after a
     * disconnect. findCharacteristic dereferences it on a cache miss, so lookups need a connected
     * device whose services have been discovered.
     */
    private BluetoothGatt bluetoothGatt;
    /** The address of the device this manager connects to, set by ExtendedBluetoothDevice. */
    String address;
    /**
     * Keyed by the names exactly as the caller gives them, so one characteristic asked for by a
     * short name and by a full name gets two entries.
     */
    private HashMap<String, BluetoothGattCharacteristic> bluetoothGattCharaDict = new HashMap<>();
    ExtendedBleManagerCallback callback;

    ExtendedBleManager(Context context) {
        super(context);
    }

    @Override
    protected BleManager.BleManagerGattCallback getGattCallback() {
        return new BleManager.BleManagerGattCallback() {
            @Override
            protected boolean isRequiredServiceSupported(final BluetoothGatt gatt) {
                // Returning true accepts any device, whatever services it offers; the handle kept
                // here is what findCharacteristic searches.
                bluetoothGatt = gatt;
                return true;
            }

            @Override
            protected void onDeviceDisconnected() {
                // The address is the one set with the manager, as bluetoothGatt is only set once
                // services are discovered.
                if (callback != null) {
                    callback.onDeviceDisconnected(address);
                }
                // Reset after the callback, so that after a reconnect, lookups go to the new GATT
                // instead of returning characteristic objects from the old one.
                bluetoothGattCharaDict.clear();
                bluetoothGatt = null;
            }
        };
    }

    public void setCallback(ExtendedBleManagerCallback cb) {
        callback = cb;
    }


    BluetoothGattCharacteristic findCharacteristic(String serviceName, String characteristicName) {
        // Example: findCharacteristic("180d", "2a37") uses the key "180d|2a37". On a miss, it
        // looks up the expanded base UUIDs of both names.
        String key = serviceName.concat("|").concat(characteristicName);
        if (bluetoothGattCharaDict.containsKey(key)) {
            return bluetoothGattCharaDict.get(key);
        } else {
            UUID suuid = Util.NameToUUID(serviceName);
            UUID cuuid = Util.NameToUUID(characteristicName);
            BluetoothGattService service = bluetoothGatt.getService(suuid);
            if (service != null) {
                BluetoothGattCharacteristic cha = service.getCharacteristic(cuuid);
                // When the service lacks the characteristic, null is stored under the key, so
                // later calls for that pair return null from the cache without asking the service
                // again.
                bluetoothGattCharaDict.put(key, cha);
                return cha;
            } else {
                // A missing service is not cached, so the next call looks it up again.
                return null;
            }
        }
    }

    public ReadRequest readCharacteristicRequest(String serviceName, String characteristicName) {
        BluetoothGattCharacteristic chara = findCharacteristic(serviceName,characteristicName);
        if (chara == null) {
            Log.d("ExtendedBLE", "read chara fail: service:" + serviceName + " chara:" + characteristicName);
            return null;
        }
        return readCharacteristic(chara);
    }

    public WriteRequest writeCharacteristicRequest(String serviceName, String characteristicName, byte[] data) {
        BluetoothGattCharacteristic chara = findCharacteristic(serviceName,characteristicName);
        if (chara == null) {
            Log.d("ExtendedBLE", "write chara fail: service:" + serviceName + " chara:" + characteristicName);
            return null;
        }
        // The raw bytes are wrapped in the library's Data type before the write request is built.
        return writeCharacteristic(chara, new Data(data));
    }

    public WriteRequest enableIndicationsRequest(String serviceName, String characteristicName) {
        BluetoothGattCharacteristic chara = findCharacteristic(serviceName,characteristicName);
        if (chara == null) {
            return null;
        }
        return enableIndications(chara);
    }
    public WriteRequest disableIndicationsRequest(String serviceName, String characteristicName) {
        BluetoothGattCharacteristic chara = findCharacteristic(serviceName,characteristicName);
        if (chara == null) {
            return null;
        }
        return disableIndications(chara);
    }
    public ValueChangedCallback setIndicationCallback(String serviceName, String characteristicName) {
        BluetoothGattCharacteristic chara = findCharacteristic(serviceName,characteristicName);
        if (chara == null) {
            return null;
        }
        return setIndicationCallback(chara);
    }

    public WriteRequest enableNotificationRequest(String serviceName, String characteristicName) {
        BluetoothGattCharacteristic chara = findCharacteristic(serviceName,characteristicName);
        if (chara == null) {
            return null;
        }
        return enableNotifications(chara);
    }

    public ValueChangedCallback setNotificationCallback(String serviceName, String characteristicName) {
        BluetoothGattCharacteristic chara = findCharacteristic(serviceName,characteristicName);
        if (chara == null) {
            return null;
        }
        return setNotificationCallback(chara);
    }

    public WriteRequest writeDescriptorRequest(String serviceName, String characteristicName, String descriptorName, byte[] data) {
        BluetoothGattCharacteristic chara = findCharacteristic(serviceName,characteristicName);
        if (chara == null) {
            return null;
        }
        UUID duuid;
        // A null or empty descriptor name selects the configuration descriptor. Any other name
        // goes through NameToUUID, so a four-character name expands to the base UUID.
        if (descriptorName == null || descriptorName.isEmpty()) {
            duuid = CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID;
        } else {
            duuid = Util.NameToUUID(descriptorName);
        }
        BluetoothGattDescriptor descriptor = chara.getDescriptor(duuid);
        return writeDescriptor(descriptor, data);
    }

    public ConnectionPriorityRequest requestConnectionPriorityRequest(int priority) {
        // Connection priority needs API 21 or later; on older devices null is returned, so callers
        // must check for it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            return requestConnectionPriority(priority);
        else
            return null;
    }

    public MtuRequest requestMTURequest(int mtu) {
        return requestMtu(mtu);
    }

    public int getMtuApi() {
        return getMtu();
    }
}
