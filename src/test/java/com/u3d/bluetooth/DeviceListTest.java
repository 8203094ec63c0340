/*
 * Tests DeviceList on its own, built from a Robolectric activity and a fresh HostCallback. Each
 * test feeds it compat-scanner ScanResults parsed from Peripheral advertisements. The tests check
 * when update reports a device as new, how known entries are refreshed in place, and how bonded
 * devices are kept apart from the scanned list.
 */
package com.u3d.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;

import no.nordicsemi.android.support.v18.scanner.ScanRecord;
import no.nordicsemi.android.support.v18.scanner.ScanResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceListTest {
    private BluetoothAdapter adapter;
    private DeviceList deviceList;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        adapter = activity.getSystemService(BluetoothManager.class).getAdapter();
        deviceList = new DeviceList(activity, new HostCallback());
    }

    /** A scan result as the compat scanner makes it, from the peripheral's advertisement. */
    private static ScanResult result(Peripheral peripheral, int rssi) throws Exception {
        // parseFromBytes is reached through reflection with setAccessible; the parsed record
        // carries the Peripheral's name and service UUID.
        Method parse = ScanRecord.class.getDeclaredMethod("parseFromBytes", byte[].class);
        parse.setAccessible(true);
        return new ScanResult(peripheral.device, (ScanRecord) parse.invoke(null, peripheral.scanRecord), rssi, 0);
    }

    @Test
    public void updateAddsNewDevicesAndRefreshesKnownOnes() throws Exception {
        Peripheral one = new Peripheral(adapter, "00:11:22:33:44:01", "One");
        Peripheral two = new Peripheral(adapter, "00:11:22:33:44:02", "Two");
        // update returns true only for an address not yet listed; the second result for the same
        // device returns false and rewrites name and rssi on the same object.
        assertTrue(deviceList.update(result(one, -70)));
        ExtendedBluetoothDevice known = deviceList.findDeviceByAddress(one.address);
        known.name = "stale";
        assertFalse(deviceList.update(result(one, -40)));
        assertEquals("One", known.name);
        assertEquals(-40, known.rssi);

        // The batch form returns only the results that added a device, here the first "two"
        // result; the duplicate after it only moves rssi to -61.
        List<ScanResult> batch = List.of(result(one, -50), result(two, -60), result(two, -61));
        List<ScanResult> added = deviceList.update(batch);
        assertEquals(1, added.size());
        assertSame(batch.get(1), added.get(0));
        assertEquals(-61, deviceList.findDeviceByAddress(two.address).rssi);
        assertEquals(2, deviceList.getDevices().size());
        assertNull(deviceList.findDeviceByAddress("00:00:00:00:00:09"));
    }

    @Test
    public void pairedDevicesComeFirstAndStayOutOfTheScannedList() throws Exception {
        Peripheral paired = new Peripheral(adapter, "00:11:22:33:44:03", "Paired");
        deviceList.addBondedDevices(Collections.singleton(paired.device));
        // A bonded device that a scan finds counts as known: update returns false, the bonded
        // entry takes the new rssi, and getDevices stays empty.
        assertFalse(deviceList.update(result(paired, -50)));
        ExtendedBluetoothDevice found = deviceList.findDeviceByAddress(paired.address);
        assertTrue(found.isBonded);
        assertEquals(-50, found.rssi);
        assertTrue(deviceList.getDevices().isEmpty());
    }
}
