/*
 * Pairs one BluetoothDevice with its own ExtendedBleManager and keeps the name, RSSI and bonded
 * flag shown for it. Scanned and bonded entries differ only in which constructor builds them. A
 * scanned entry reads name and RSSI from the scan result, and a bonded entry uses the device name
 * with NO_RSSI. Entries are identified by device address, and destroy releases the manager.
 */
package com.u3d.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import no.nordicsemi.android.support.v18.scanner.ScanResult;

public class ExtendedBluetoothDevice {

    /**
     * We are not using RSSI for bonded devices.
     */
    static final int NO_RSSI = -1000;
    public final BluetoothDevice device;
    public ExtendedBleManager manager;
    public String name;
    public int rssi;
    public boolean isBonded;
    private Context context;


    public ExtendedBluetoothDevice(final ScanResult scanResult, Context context) {
        this.device = scanResult.getDevice();
        this.name = scanResult.getScanRecord() != null ? scanResult.getScanRecord().getDeviceName() : null;
        this.rssi = scanResult.getRssi();
        this.isBonded = false;
        this.context = context;
        initManager(context);
    }

    public ExtendedBluetoothDevice(BluetoothDevice device, Context context) {
        this.device = device;
        this.name = device.getName();
        this.rssi = NO_RSSI;
        this.isBonded = true;
        this.context = context;
        initManager(context);
    }

    public boolean matches(final ScanResult result) {
        return device.getAddress().equals(result.getDevice().getAddress());
    }

    public boolean matches(final String address) {
        return device.getAddress().equals(address);
    }

    /**
     * Creates the manager only once and gives it the device address, which the manager reports
     * when the device disconnects.
     */
    void initManager(Context context) {
        if (manager == null) {
            manager = new ExtendedBleManager(context);
            manager.address = device.getAddress();
        }
    }

    public void setCallback(ExtendedBleManagerCallback cb) {
        manager.setCallback(cb);
    }

    /**
     * Afterwards the manager field is null, so calling setCallback, or using the manager, on this
     * entry throws NullPointerException.
     */
    public void destroy() {
        manager.close();
        manager.setCallback(null);
        manager = null;
    }
}
