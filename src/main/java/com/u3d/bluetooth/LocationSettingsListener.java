/*
 * Completes requestLocationService by re-reading the module's three permission flags and posting
 * them to onPermissionUpdated on its handler.
 */
package com.u3d.bluetooth;

import android.content.Intent;

import com.ding.library.Listener;

class LocationSettingsListener implements Listener.ResultListener {
    final BleModule bleModule;

    LocationSettingsListener(BleModule module) {
        bleModule = module;
    }

    @Override
    public void onResult(Intent data) {
        // A result without an Intent sends no update, while a cancel always does.
        if (data != null) {
            bleModule.handler.post(()->bleModule.callback.onPermissionUpdated(bleModule.getPermissions()));
        }
    }

    @Override
    public void onCancel() {
        bleModule.handler.post(()->bleModule.callback.onPermissionUpdated(bleModule.getPermissions()));
    }
}
