/*
 * Keeps two lists of ExtendedBluetoothDevice wrappers. One list is filled from bonded devices and
 * the other grows from scan results. Each wrapper gets a disconnect callback that reports its
 * address back through BleCallback on the handler's thread. Scan results go through update, which
 * looks up an existing entry by address, checking bonded entries first. It then either refreshes
 * that entry's name and RSSI or creates a new entry. clearDevices drops scanned entries that are
 * disconnected, and close destroys every scanned entry and releases the activity.
 */
package com.u3d.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import no.nordicsemi.android.support.v18.scanner.ScanResult;

public class DeviceList {
    private Activity activity;
    /**
     * Created in a field initializer, so it binds to the Looper of the thread that constructs this
     * list; that thread must have a Looper or construction throws.
     */
    private final Handler handler = new Handler();
    private BleCallback callback;
    private final ArrayList<ExtendedBluetoothDevice> listBondedValues = new ArrayList<>();
    private final ArrayList<ExtendedBluetoothDevice> listValues = new ArrayList<>();


    DeviceList(Activity activity, BleCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    /**
     * Builds a bonded entry, which has no RSSI and has its bonded flag set. The wrapper gets the
     * application context, so the entry does not keep the activity itself.
     */
    ExtendedBluetoothDevice createDevice(BluetoothDevice device) {
        ExtendedBluetoothDevice d = new ExtendedBluetoothDevice(device, activity.getApplicationContext());
        d.setCallback(new ExtendedBleManagerCallback() {
            @Override
            public void onDeviceDisconnected(final String address) {
                // Posting runs the callback on the thread whose Looper backs this handler, which
                // is the thread that constructed this list. The code passed on is always SUCCESS.
                handler.post(() -> {
                    callback.onDisconnect(address, BleError.SUCCESS);
                });
            }
        });
        return d;
    }
    /**
     * Same wiring as the bonded overload, but the entry takes its name and RSSI from the scan
     * result and is marked not bonded.
     */
    ExtendedBluetoothDevice createDevice(ScanResult result) {
        ExtendedBluetoothDevice d = new ExtendedBluetoothDevice(result, activity.getApplicationContext());
        d.setCallback(new ExtendedBleManagerCallback() {
            @Override
            public void onDeviceDisconnected(final String address) {
                handler.post(() -> {
                    callback.onDisconnect(address, BleError.SUCCESS);
                });
            }
        });
        return d;
    }

    /**
     * Takes a list of bonded devices and adds them
     * to the list of bonded devices.
     *
     * @param devices List of bonded devices
     */
    void addBondedDevices(final Set<BluetoothDevice> devices) {
        for (BluetoothDevice device : devices) {
            listBondedValues.add(createDevice(device));
        }
    }

    /**
     * @param result scan result
     * @return returns true if scan result was added, false if updated
     */
    public boolean update(final ScanResult result) {
        // The lookup checks bonded entries first, so scanning a bonded device refreshes that entry
        // and returns false instead of adding a second one.
        final ExtendedBluetoothDevice device = findDevice(result);
        if (device == null) {
            listValues.add(createDevice(result));
            return true;
        }
        // Update information about the device
        device.name = result.getScanRecord() != null ? result.getScanRecord().getDeviceName() : null;
        device.rssi = result.getRssi();
        return false;
    }

    /**
     * Returns only the results that created new entries. If one batch holds the same address
     * twice, the first result adds the entry and is returned, and the second finds that entry and
     * only refreshes its name and RSSI.
     */
    public ArrayList<ScanResult> update(final List<ScanResult> results) {
        ArrayList<ScanResult> newDevices = new ArrayList<>();
        for (ScanResult result : results) {
            final ExtendedBluetoothDevice device = findDevice(result);
            if (device == null) {
                listValues.add(createDevice(result));
                newDevices.add(result);
            } else {
                // Update information about the device
                device.name = result.getScanRecord() != null ? result.getScanRecord().getDeviceName() : null;
                device.rssi = result.getRssi();
            }
        }
        return newDevices;
    }

    /**
     * Linear search by address; a bonded entry wins over a scanned one with the same address.
     */
    private ExtendedBluetoothDevice findDevice(final ScanResult result) {
        for (ExtendedBluetoothDevice device : listBondedValues) {
            if (device.matches(result)) {
                return device;
            }
        }
        for (ExtendedBluetoothDevice device : listValues) {
            if (device.matches(result)) {
                return device;
            }
        }
        return null;
    }
    /**
     * Same search order as findDevice, but keyed by the address string.
     */
    public ExtendedBluetoothDevice findDeviceByAddress(final String address) {
        for (ExtendedBluetoothDevice device : listBondedValues) {
            if (device.matches(address)) {
                return device;
            }
        }
        for (ExtendedBluetoothDevice device : listValues) {
            if (device.matches(address)) {
                return device;
            }
        }
        return null;
    }

    void clearDevices() {
        // Removal waits for a second loop because removing from listValues while iterating over it
        // would throw ConcurrentModificationException. Only scanned entries are checked here.
        ArrayList<ExtendedBluetoothDevice> devicesToDelete = new ArrayList<>();
        for (ExtendedBluetoothDevice device : listValues) {
            int state = device.manager.getConnectionState();
            if (state == BluetoothProfile.STATE_DISCONNECTED) {
                devicesToDelete.add(device);
            }
        }
        for (ExtendedBluetoothDevice device : devicesToDelete) {
            // The entry's manager is closed and its callback dropped before the entry leaves the
            // list.
            device.destroy();
            listValues.remove(device);
        }
    }

    /**
     * Returns the live list, not a copy, so callers see later updates, and any change they make
     * alters this list.
     */
    public ArrayList<ExtendedBluetoothDevice> getDevices() {
        return listValues;
    }

    public void close() {
        activity = null;
        for (ExtendedBluetoothDevice device : listValues) {
            device.destroy();
        }
        listValues.clear();
    }
}
