/*
 * Completes the coarse location request from requestLocationPermission. Whether it is granted or
 * denied, all three flags are re-read and posted on the module's handler, so the host sees the
 * actual state rather than the dialog's answer.
 */
package com.u3d.bluetooth;

import com.ding.library.Listener;

class CoarseLocationPermissionListener implements Listener.PermissionResultListener {
    final BleModule bleModule;

    CoarseLocationPermissionListener(BleModule module) {
        bleModule = module;
    }

    @Override
    public void permissionDenied(String permission, boolean always) {
        bleModule.handler.post(()->bleModule.callback.onPermissionUpdated(bleModule.getPermissions()));
    }

    @Override
    public void permissionGranted() {
        bleModule.handler.post(()->bleModule.callback.onPermissionUpdated(bleModule.getPermissions()));
    }
}
