/*
 * Receives the address of a device whose connection has dropped.
 */
package com.u3d.bluetooth;

public interface ExtendedBleManagerCallback {
    void onDeviceDisconnected(String deviceAddress);
}
