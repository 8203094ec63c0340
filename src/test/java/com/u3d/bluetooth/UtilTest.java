/*
 * Checks Util under Robolectric in two ways. First, it converts between Bluetooth short names,
 * full UUID strings and UUID objects. Second, it uses the helpers that switch notifications or
 * indications on and off, reading the written value back through the Peripheral's config
 * descriptor.
 */
package com.u3d.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {
    /**
     * UUID of the standard Client Characteristic Configuration descriptor (0x2902), which the
     * helpers are expected to write.
     */
    private static final String CONFIG = "00002902-0000-1000-8000-00805f9b34fb";

    @Test
    public void uuidNames() {
        UUID heartRate = Util.NameToUUID("180D");
        // A four-digit short name expands into the Bluetooth base UUID: "180D" becomes
        // 0000180d-0000-1000-8000-00805f9b34fb, lower-cased by UUID.toString.
        assertEquals("0000180d-0000-1000-8000-00805f9b34fb", heartRate.toString());
        // The uppercase full form must parse to the same UUID, so the case of the input must not
        // matter.
        assertEquals(heartRate, Util.NameToUUID("0000180D-0000-1000-8000-00805F9B34FB"));
        assertEquals("0000180d-0000-1000-8000-00805f9b34fb", Util.UUIDToName(heartRate));
        // The short name is expected back as the four hex digits alone, in lower case.
        assertEquals("180d", Util.UUIDToShortName(heartRate));
        // Three digits are neither a short name nor a full UUID, so the test expects them to be
        // rejected.
        assertThrows(IllegalArgumentException.class, () -> Util.NameToUUID("180"));
    }

    @Test
    public void gattHelpersEnableDeliveryAndWriteTheConfigurationDescriptor() {
        Context context = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        Peripheral peripheral = new Peripheral(adapter, "00:11:22:33:44:55", "HeartRate");
        BluetoothGatt gatt = peripheral.device.connectGatt(context, false, new BluetoothGattCallback() { });

        // Expected descriptor bytes are {1, 0} for notifications, {2, 0} for indications and {0,
        // 0} to turn either off.
        assertTrue(Util.enableNotification(gatt, true, peripheral.characteristic, CONFIG));
        assertArrayEquals(new byte[] {1, 0}, peripheral.config.getValue());
        // Disabling is expected to succeed and zero the config descriptor even though a random
        // descriptor UUID is passed here.
        assertTrue(Util.enableNotification(gatt, false, peripheral.characteristic, UUID.randomUUID().toString()));
        assertArrayEquals(new byte[] {0, 0}, peripheral.config.getValue());
        assertTrue(Util.enableIndications(gatt, true, peripheral.characteristic, CONFIG));
        assertArrayEquals(new byte[] {2, 0}, peripheral.config.getValue());
        assertTrue(Util.enableIndications(gatt, false, peripheral.characteristic, CONFIG));
        assertArrayEquals(new byte[] {0, 0}, peripheral.config.getValue());
        // Enabling with a descriptor UUID that the characteristic does not have is expected to
        // fail.
        assertFalse(Util.enableIndications(gatt, true, peripheral.characteristic, UUID.randomUUID().toString()));

        // Only PROPERTY_READ is set, so the characteristic supports neither notifications nor
        // indications and both helpers are expected to return false.
        BluetoothGattCharacteristic readOnly = new BluetoothGattCharacteristic(Util.NameToUUID("2A38"),
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        assertFalse(Util.enableNotification(gatt, true, readOnly, CONFIG));
        assertFalse(Util.enableIndications(gatt, true, readOnly, CONFIG));
    }
}
