/*
 * Completes requestBluetoothPermission. Whether the enable prompt returns a result or is
 * cancelled, the module's three permission flags are re-read and posted through its handler to
 * onPermissionUpdated.
 */
package com.u3d.bluetooth;

import android.content.Intent;

import com.ding.library.Listener;

class BluetoothEnableListener implements Listener.ResultListener {
    final BleModule bleModule;

    BluetoothEnableListener(BleModule module) {
        bleModule = module;
    }

    @Override
    public void onResult(Intent data) {
        bleModule.handler.post(()->bleModule.callback.onPermissionUpdated(bleModule.getPermissions()));
    }

    @Override
    public void onCancel() {
        bleModule.handler.post(()->bleModule.callback.onPermissionUpdated(bleModule.getPermissions()));
    }
}
