/*
 * Drives BleModule through its host-facing calls against one Peripheral advertising as
 * "HeartRate". setUp turns Bluetooth on, grants both location permissions and sets location mode
 * to high accuracy, so every requirement holds from the start. Each test opens the module on a
 * Robolectric activity, then advances the main looper with idle so scan timers, the connection and
 * GATT callbacks can run. It then checks the return codes and the lines HostCallback recorded: 0
 * for accepted, -1 for refused and -2 for a scan already running. scanAndConnect is the shared
 * prefix that any GATT request here needs first.
 */
package com.u3d.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.provider.Settings;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The jobs through BleModule as a host calls it, on a phone whose requirements all hold. */
@RunWith(RobolectricTestRunner.class)
public class BleModuleTest {
    /**
     * The address Peripheral is built with; connect and every GATT call use it, and it appears in
     * each callback line the tests compare.
     */
    private static final String ADDRESS = "00:11:22:33:44:55";

    private Activity activity;
    private BluetoothAdapter adapter;
    private Peripheral peripheral;
    /**
     * JUnit builds a new test instance for each test, so calls starts empty every time.
     */
    private final HostCallback callback = new HostCallback();
    /**
     * Not opened here; each test calls open itself, directly or through scanAndConnect.
     */
    private final BleModule module = new BleModule();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        adapter = activity.getSystemService(BluetoothManager.class).getAdapter();
        // Enabling the adapter, granting both location permissions and switching the location mode
        // on make getPermissions report all three flags true, which startScan needs.
        shadowOf(adapter).setEnabled(true);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Settings.Secure.putInt(activity.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        peripheral = new Peripheral(adapter, ADDRESS, "HeartRate");
        // Queues one scan result that the next scan to start receives, so the first startScan
        // finds this device.
        peripheral.advertise(adapter);
    }

    /**
     * Advances the main looper's clock by ms and runs the tasks that come due; the module's scan
     * timer and the connection Peripheral posts run only through this.
     */
    private static void idle(int ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    private void scanAndConnect() {
        assertEquals(0, module.open(activity, callback));
        assertEquals(0, module.startScan());
        // After 1600 ms the advertisement has been reported but the scan keeps running; the scan
        // test shows the default scan ends 5000 ms after start.
        idle(1600);
        assertEquals(0, module.connect(ADDRESS));
        // 2000 ms gives the connection, posted to the main looper by Peripheral, time to finish
        // and report onConnect with error 0.
        idle(2000);
        assertEquals("onConnect " + ADDRESS + " 0", last());
    }

    private String last() {
        // The newest callback line; it throws if nothing has been recorded, so it is used only
        // after a call is expected.
        return callback.calls.get(callback.calls.size() - 1);
    }

    @Test
    public void openAndCloseForgetTheScannedDevices() {
        // open with no activity returns -1; the open inside scanAndConnect then returns 0.
        assertEquals(-1, module.open(null, callback));
        scanAndConnect();
        assertEquals(1, module.deviceList.getDevices().size());
        // close empties the device list, closes the GATT connection Peripheral captured and leaves
        // hasPermissions false.
        assertEquals(0, module.close());
        assertTrue(module.deviceList.getDevices().isEmpty());
        assertTrue(shadowOf(peripheral.gatt).isClosed());
        assertFalse(module.hasPermissions());
    }

    @Test
    public void permissionsAreBluetoothLocationPermissionAndLocationService() {
        // Every check reports false before open, though setUp has already met all three
        // requirements.
        assertFalse("before open", module.hasBluetoothPermission() || module.hasLocationPermission() || module.hasLocationService() || module.hasPermissions());
        module.open(activity, callback);
        // The flags are ordered Bluetooth enabled, location permission, location service; the
        // onPermissionUpdated lines in PermissionRequestTest use the same order.
        assertArrayEquals(new boolean[] {true, true, true}, module.getPermissions());
        assertTrue(module.hasPermissions());

        shadowOf(adapter).setEnabled(false);
        // Only COARSE is denied and FINE stays granted, yet the location flag turns false, so that
        // check needs both permissions.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Settings.Secure.putInt(activity.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        assertArrayEquals(new boolean[] {false, false, false}, module.getPermissions());
        assertFalse(module.hasPermissions());
    }

    @Test
    public void scanReportsEachDeviceAndCompletesWhenTheTimeRunsOut() {
        scanAndConnect();
        // Scan start, then one find whose updated flag is true because the device was new, then
        // the connection. The record prints through Arrays.toString, as HostCallback logs it.
        assertEquals(List.of("onScanStarted", "onScanFound " + ADDRESS + " HeartRate " + Arrays.toString(peripheral.scanRecord) + " true",
                "onConnect " + ADDRESS + " 0"), callback.calls);
        assertTrue(module.isScanning());
        // -2: a second startScan is refused while the first is still running.
        assertEquals(-2, module.startScan());
        // The default scan lasts 5000 ms: 1600 + 2000 ms have already passed in scanAndConnect, so
        // after 1399 more it is still scanning and 1 more completes it.
        idle(1399);
        assertTrue(module.isScanning());
        idle(1);
        assertEquals("onScanCompleted", last());
        assertFalse(module.isScanning());

        // Found again while connected, the device is known: updated is false.
        peripheral.advertise(adapter);
        module.startScan();
        idle(1600);
        // The device is already listed, so onScanFound ends with updated false.
        assertTrue(last().endsWith(" false"));
        // Stopping here keeps this scan from still running when startScan(1) is called, which
        // would return -2.
        module.stopScan();

        // startScan(int) counts seconds, startScan(float) milliseconds.
        assertEquals(0, module.startScan(1));
        // startScan(1) means 1 s: still scanning at 999 ms and over at 1000 ms.
        idle(999);
        assertTrue(module.isScanning());
        idle(1);
        assertFalse(module.isScanning());
        // 300f is read as 300 ms, so the scan is over after idle(300).
        assertEquals(0, module.startScan(300f));
        idle(300);
        assertFalse(module.isScanning());
    }

    @Test
    public void stopScanEndsTheScanWithoutCompleted() {
        module.open(activity, callback);
        module.startScan();
        assertEquals(0, module.stopScan());
        assertFalse(module.isScanning());
        // 6000 ms outlasts the 5000 ms default, so a pending completion would have fired by now;
        // only onScanStarted was recorded.
        idle(6000);
        assertEquals(List.of("onScanStarted"), callback.calls);
    }

    @Test
    public void scanNeedsEveryPermission() {
        module.open(activity, callback);
        // Location service off alone is enough to refuse the scan: -1 and no onScanStarted.
        Settings.Secure.putInt(activity.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        assertEquals(-1, module.startScan());
        assertTrue(callback.calls.isEmpty());
    }

    @Test
    public void pairedDevicesAreAddedOnceOnTheFirstScan() throws Exception {
        Peripheral paired = new Peripheral(adapter, "00:11:22:33:44:66", "Paired");
        // Marked as bonded before open and never advertised, yet it is listed right after
        // startScan, with no idle in between.
        shadowOf(adapter).setBondedDevices(Collections.singleton(paired.device));
        module.open(activity, callback);
        module.startScan();
        assertNotNull(module.deviceList.findDeviceByAddress(paired.address));
        module.stopScan();
        module.startScan();
        // Reads DeviceList's private listBondedValues through reflection: after two scans it holds
        // the paired device once, not twice.
        java.lang.reflect.Field bonded = DeviceList.class.getDeclaredField("listBondedValues");
        bonded.setAccessible(true);
        assertEquals(1, ((List<?>) bonded.get(module.deviceList)).size());

        // A paired device that never advertised can still be connected by its address.
        assertEquals(0, module.connect(paired.address));
        idle(2000);
        assertTrue(callback.calls.contains("onConnect " + paired.address + " 0"));
    }

    @Test
    public void connectAndDisconnect() {
        scanAndConnect();
        assertTrue(module.isConnected(ADDRESS));
        assertFalse(module.isDisConnected(ADDRESS));
        // The disconnect completes on the looper, reporting onDisconnect with error 0.
        assertEquals(0, module.disconnect(ADDRESS));
        idle(100);
        assertEquals("onDisconnect " + ADDRESS + " 0", last());
        assertFalse(module.isConnected(ADDRESS));
        assertTrue(module.isDisConnected(ADDRESS));
        // An address the module has never listed is refused for both connect and disconnect.
        assertEquals(-1, module.connect("00:00:00:00:00:01"));
        assertEquals(-1, module.disconnect("00:00:00:00:00:01"));
    }

    @Test
    public void lostLinkReportsDisconnect() {
        scanAndConnect();
        // dropLink ends the link from the Peripheral's side; the module reports it like its own
        // disconnect, with error 0.
        peripheral.dropLink();
        idle(100);
        assertEquals("onDisconnect " + ADDRESS + " 0", last());
        assertTrue(module.isDisConnected(ADDRESS));

        // Lost again before its services are discovered.
        assertEquals(0, module.connect(ADDRESS));
        // 1 ms lets the posted connection happen and the link is dropped right after, so this
        // attempt ends in onConnect with error -1 instead of a success.
        idle(1);
        peripheral.dropLink();
        idle(100);
        assertEquals(List.of("onDisconnect " + ADDRESS + " 0", "onConnect " + ADDRESS + " -1"),
                callback.calls.subList(callback.calls.size() - 2, callback.calls.size()));
    }

    @Test
    public void readAndWriteACharacteristic() {
        scanAndConnect();
        assertEquals(0, module.readCharacteristic(ADDRESS, "180D", "2A37"));
        idle(100);
        // [0, 72] is the value Peripheral gives 2A37 when it is built.
        assertEquals("onCharacteristicRead " + ADDRESS + " 180D 2A37 [0, 72] 0", last());
        assertEquals(0, module.writeCharacteristic(ADDRESS, "180D", "2A37", new byte[] {1, 2, 3}));
        idle(100);
        assertEquals("onCharacteristicWrite " + ADDRESS + " 180D 2A37 0", last());
        // The written bytes end up on the characteristic Peripheral serves.
        assertArrayEquals(new byte[] {1, 2, 3}, peripheral.characteristic.getValue());
    }

    @Test
    public void gattRequestsRefuseUnknownDisconnectedOrMissing() {
        String unknown = "00:00:00:00:00:01";
        scanAndConnect();
        // With an unknown address every GATT request is refused with -1, getMtu included.
        assertEquals(-1, module.readCharacteristic(unknown, "180D", "2A37"));
        assertEquals(-1, module.writeCharacteristic(unknown, "180D", "2A37", new byte[] {1}));
        assertEquals(-1, module.writeDescriptor(unknown, "180D", "2A37", "2902", new byte[] {1, 0}));
        assertEquals(-1, module.requestMTU(unknown, 100));
        assertEquals(-1, module.getMtu(unknown));
        // 2A99 is not a characteristic Peripheral serves, so requests on it are refused even while
        // connected, for enable and disable alike.
        assertEquals(-1, module.readCharacteristic(ADDRESS, "180D", "2A99"));
        assertEquals(-1, module.writeCharacteristic(ADDRESS, "180D", "2A99", new byte[] {1}));
        assertEquals(-1, module.writeDescriptor(ADDRESS, "180D", "2A99", "", new byte[] {1, 0}));
        assertEquals(-1, module.enableNotification(true, ADDRESS, "180D", "2A99", ""));
        assertEquals(-1, module.enableIndications(true, ADDRESS, "180D", "2A99", ""));
        assertEquals(-1, module.enableIndications(false, ADDRESS, "180D", "2A99", ""));

        // Once disconnected, the known address is refused too; the final idle and size check show
        // none of these refusals produced a callback.
        module.disconnect(ADDRESS);
        idle(100);
        int before = callback.calls.size();
        assertEquals(-1, module.readCharacteristic(ADDRESS, "180D", "2A37"));
        assertEquals(-1, module.writeCharacteristic(ADDRESS, "180D", "2A37", new byte[] {1}));
        assertEquals(-1, module.writeDescriptor(ADDRESS, "180D", "2A37", "2902", new byte[] {1, 0}));
        assertEquals(-1, module.enableNotification(true, ADDRESS, "180D", "2A37", ""));
        assertEquals(-1, module.enableIndications(true, ADDRESS, "180D", "2A37", ""));
        assertEquals(-1, module.requestConnectionPriority(ADDRESS, BluetoothGatt.CONNECTION_PRIORITY_HIGH));
        assertEquals(-1, module.requestMTU(ADDRESS, 100));
        assertEquals(-1, module.getMtu(ADDRESS));
        idle(100);
        assertEquals(before, callback.calls.size());
    }

    @Test
    public void notificationsWriteTheNotificationValueAndDeliverChanges() {
        scanAndConnect();
        // With an empty descriptor name, enabling notification still writes [1, 0] to the 0x2902
        // configuration descriptor.
        assertEquals(0, module.enableNotification(true, ADDRESS, "180D", "2A37", ""));
        idle(100);
        assertEquals("onEnableNotification " + ADDRESS + " 180D 2A37 true 0", last());
        assertArrayEquals(new byte[] {1, 0}, peripheral.config.getValue());
        peripheral.push(new byte[] {0, 80});
        // idle(0) runs only what is already due, so the change is delivered without any wait.
        idle(0);
        assertEquals("onCharacteristicChange " + ADDRESS + " 180D 2A37 [0, 80]", last());

        // Disabling writes [0, 0] back to the configuration descriptor.
        assertEquals(0, module.enableNotification(false, ADDRESS, "180D", "2A37", ""));
        idle(100);
        assertEquals("onEnableNotification " + ADDRESS + " 180D 2A37 false 0", last());
        assertArrayEquals(new byte[] {0, 0}, peripheral.config.getValue());
    }

    @Test
    public void indicationsAloneDeliverChanges() {
        scanAndConnect();
        // Indications write [2, 0] and report through onEnableIndications, and a pushed value
        // still arrives as onCharacteristicChange.
        assertEquals(0, module.enableIndications(true, ADDRESS, "180D", "2A37", "2902"));
        idle(100);
        assertEquals("onEnableIndications " + ADDRESS + " 180D 2A37 true 0", last());
        assertArrayEquals(new byte[] {2, 0}, peripheral.config.getValue());
        peripheral.push(new byte[] {0, 90});
        idle(0);
        assertEquals("onCharacteristicChange " + ADDRESS + " 180D 2A37 [0, 90]", last());

        assertEquals(0, module.enableIndications(false, ADDRESS, "180D", "2A37", "2902"));
        idle(100);
        assertEquals("onEnableIndications " + ADDRESS + " 180D 2A37 false 0", last());
        assertArrayEquals(new byte[] {0, 0}, peripheral.config.getValue());
    }

    @Test
    public void writeDescriptorReportsThroughOnWriteDescriptor() {
        scanAndConnect();
        // A raw write to the descriptor reports through onWriteDescriptor and stores the bytes as
        // given.
        assertEquals(0, module.writeDescriptor(ADDRESS, "180D", "2A37", "2902", new byte[] {1, 0}));
        idle(100);
        assertEquals("onWriteDescriptor " + ADDRESS + " 180D 2A37 0", last());
        assertArrayEquals(new byte[] {1, 0}, peripheral.config.getValue());
    }

    @Test
    public void connectionPriorityAndMtu() {
        scanAndConnect();
        // The chosen priority is applied to the captured gatt, and onRequestConnectionPriority
        // reports error 0.
        assertEquals(0, module.requestConnectionPriority(ADDRESS, BluetoothGatt.CONNECTION_PRIORITY_HIGH));
        idle(100);
        assertEquals("onRequestConnectionPriority " + ADDRESS + " 0", last());
        assertEquals(BluetoothGatt.CONNECTION_PRIORITY_HIGH, shadowOf(peripheral.gatt).getConnectionPriority());

        // 23, the default BLE ATT MTU, before any request; after requestMTU(100) the line reads
        // mtu 100, realMtu 0, error 0, and getMtu returns 100.
        assertEquals(23, module.getMtu(ADDRESS));
        assertEquals(0, module.requestMTU(ADDRESS, 100));
        idle(100);
        assertEquals("onRequestMTU " + ADDRESS + " 100 0 0", last());
        assertEquals(100, module.getMtu(ADDRESS));
    }
}
