/*
 * Receives every asynchronous result from BleModule, and each int error is BleError.SUCCESS or
 * BleError.FAIL. Most calls arrive through BleModule's handler, but onScanStarted runs inside
 * startScan and onRequestMTU runs on the request manager's thread.
 */
package com.u3d.bluetooth;

public interface BleCallback {
    /**
     * The flags come in a fixed order: adapter enabled, location permission granted, location
     * service on.
     */
    void onPermissionUpdated(boolean[] permissions);
    void onScanStarted();
    void onScanCompleted();
    /**
     * updated is the value that DeviceList.update returned for this scan result.
     */
    void onScanFound(String address, String name, byte[] scanRecord, boolean updated);
    void onConnect(String address, int error);
    void onDisconnect(String address, int error);
    void onCharacteristicRead(String address, String service, String characteristic, byte[] data, int error);
    void onCharacteristicWrite(String address, String service, String characteristic, int error);
    void onCharacteristicChange(String address, String service, String characteristic, byte[] data);
    void onEnableNotification(String address, String service, String characteristic, boolean enable, int error);
    void onEnableIndications(String address, String service, String characteristic, boolean enable, int error);
    void onWriteDescriptor(String address, String service, String characteristic, int error);
    void onRequestConnectionPriority(String address, int error);
    /**
     * On failure, mtu is 0 and realMtu holds the request's failure status.
     */
    void onRequestMTU(String address, int mtu, int realMtu, int error);
}
