/*
 * Result codes returned by BleModule methods and passed as BleCallback errors.
 */
package com.u3d.bluetooth;

public final class BleError {
    public static final int SUCCESS = 0;
    public static final int FAIL = -1;
}
