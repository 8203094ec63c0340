/*
 * Records every BleCallback call as one string: the method name followed by its arguments,
 * separated by spaces, with arrays printed through Arrays.toString. Tests compare these strings
 * directly, so changing the format here changes what every assertion must spell out.
 */
package com.u3d.bluetooth;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The host's BleCallback: one line for each call, as the engine's log would show it. */
class HostCallback implements BleCallback {
    /**
     * Kept in arrival order; tests read the tail through last() or compare whole lists against it.
     */
    final List<String> calls = new ArrayList<>();
    /**
     * Off by default so tests stay quiet; UnityHostExample turns it on to echo each line to
     * standard output.
     */
    boolean print;

    private void log(String line) {
        calls.add(line);
        if (print) {
            System.out.println(line);
        }
    }

    @Override public void onPermissionUpdated(boolean[] permissions) { log("onPermissionUpdated " + Arrays.toString(permissions)); }
    @Override public void onScanStarted() { log("onScanStarted"); }
    @Override public void onScanCompleted() { log("onScanCompleted"); }
    @Override public void onScanFound(String address, String name, byte[] scanRecord, boolean updated) { log("onScanFound " + address + " " + name + " " + Arrays.toString(scanRecord) + " " + updated); }
    @Override public void onConnect(String address, int error) { log("onConnect " + address + " " + error); }
    @Override public void onDisconnect(String address, int error) { log("onDisconnect " + address + " " + error); }
    @Override public void onCharacteristicRead(String address, String service, String characteristic, byte[] data, int error) { log("onCharacteristicRead " + address + " " + service + " " + characteristic + " " + Arrays.toString(data) + " " + error); }
    @Override public void onCharacteristicWrite(String address, String service, String characteristic, int error) { log("onCharacteristicWrite " + address + " " + service + " " + characteristic + " " + error); }
    @Override public void onCharacteristicChange(String address, String service, String characteristic, byte[] data) { log("onCharacteristicChange " + address + " " + service + " " + characteristic + " " + Arrays.toString(data)); }
    @Override public void onEnableNotification(String address, String service, String characteristic, boolean enable, int error) { log("onEnableNotification " + address + " " + service + " " + characteristic + " " + enable + " " + error); }
    @Override public void onEnableIndications(String address, String service, String characteristic, boolean enable, int error) { log("onEnableIndications " + address + " " + service + " " + characteristic + " " + enable + " " + error); }
    @Override public void onWriteDescriptor(String address, String service, String characteristic, int error) { log("onWriteDescriptor " + address + " " + service + " " + characteristic + " " + error); }
    @Override public void onRequestConnectionPriority(String address, int error) { log("onRequestConnectionPriority " + address + " " + error); }
    /**
     * Arguments are logged in order, so "onRequestMTU addr 100 0 0" reads as mtu 100, realMtu 0,
     * error 0.
     */
    @Override public void onRequestMTU(String address, int mtu, int realMtu, int error) { log("onRequestMTU " + address + " " + mtu + " " + realMtu + " " + error); }
}
