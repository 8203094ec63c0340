/*
 * Drives Bluetooth LE for a host through BleCallback. open() stores the activity and callback and
 * creates the DeviceList that every scan and device call uses, so it must run first. Permission
 * checks read the adapter state, the location permissions and the location setting. The request
 * methods launch system screens, and listener classes post the refreshed flags back when those
 * screens return. A scan runs through the Nordic compat scanner in batch mode, feeds each result
 * into deviceList and ends when a delayed runnable fires. Device operations look up the address in
 * deviceList and queue a request on that device's manager; a SUCCESS return only means the request
 * was queued, and the outcome arrives later through the callback.
 */
package com.u3d.bluetooth;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.ding.library.ActivityResultPermissionUtils;

import java.util.ArrayList;
import java.util.List;

import no.nordicsemi.android.ble.ConnectionPriorityRequest;
import no.nordicsemi.android.ble.ReadRequest;
import no.nordicsemi.android.ble.WriteRequest;
import no.nordicsemi.android.ble.callback.DataReceivedCallback;
import no.nordicsemi.android.ble.callback.DataSentCallback;
import no.nordicsemi.android.ble.callback.FailCallback;
import no.nordicsemi.android.ble.callback.SuccessCallback;
import no.nordicsemi.android.ble.data.Data;
import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanFilter;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

public class BleModule {
    /**
     * This is the default scan length in milliseconds. startScan() passes it to the float
     * overload, because long widens to float but not to int, so 5000 means 5 s.
     */
    private static final long SCAN_DURATION = 5000;
    private static final String TAG = "BleModule";

    private Activity activity;
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;

    /**
     * Set by open() and called without a null check, so it must be non-null before any scan or
     * device operation.
     */
    BleCallback callback;
    public DeviceList deviceList;
    /**
     * True from a successful startScan until stopScan; while it is true, startScan returns -2.
     */
    boolean scanning = false;
    /**
     * open() resets this, so bonded devices are added to each new DeviceList once, on its first
     * scan.
     */
    private boolean boundDevicesAdded = false;
    /**
     * A no-arg Handler binds to the Looper of the thread that constructs BleModule. Posted
     * callbacks and the scan timer run there, so that thread needs a Looper.
     */
    final Handler handler = new Handler();

    /**
     * startScan schedules this for the scan duration. onScanCompleted fires only from here, so a
     * manual stopScan, which removes this runnable, produces no completion callback.
     */
    Runnable delayStopScan = new Runnable() {
        @Override
        public void run() {
            if (scanning) {
                stopScan();
            }
            callback.onScanCompleted();
        }
    };

    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, final ScanResult result) {
        }

        // Because setReportDelay(1000) is used, the scanner delivers results here in batches, not
        // through onScanResult.
        @Override
        public void onBatchScanResults(final List<ScanResult> results) {
            // Each batch is handled on handler 500 ms later. Results are reported in batch order,
            // and each one passes its DeviceList.update result as the updated flag.
            handler.postDelayed(()->{
                for (ScanResult result : results) {
                    boolean update = deviceList.update(result);
                    callback.onScanFound(
                            result.getDevice().getAddress(),
                            result.getDevice().getName(),
                            result.getScanRecord().getBytes(),
                            update
                    );
                }
            }, 500);
        }

        @Override
        public void onScanFailed(int errorCode) {
        }
    };

    /**
     * Returns FAIL only for a null activity; the callback is stored as given. Calling open again
     * replaces the DeviceList and resets the bonded-device flag.
     */
    public int open(Activity activity, BleCallback callback) {
        if (activity == null) {
            return BleError.FAIL;
        }
        this.activity = activity;
        this.callback = callback;
        this.deviceList = new DeviceList(activity, callback);
        this.boundDevicesAdded = false;
        return BleError.SUCCESS;
    }

    /**
     * Stops any running scan before clearing activity. Afterwards every has* check returns false,
     * so startScan fails until open runs again. deviceList must already exist, so open must have
     * been called first.
     */
    public int close() {
        stopScan();
        this.activity = null;
        this.deviceList.close();
        return BleError.SUCCESS;
    }

    /**
     * Reports whether a Bluetooth adapter exists and is enabled. The manager and adapter are
     * looked up on the first call and cached for later calls.
     */
    public boolean hasBluetoothPermission() {
        if (activity == null) {
            return false;
        }
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager != null) {
                bluetoothAdapter = bluetoothManager.getAdapter();
            }
        }
        return bluetoothManager != null && bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    public boolean requestBluetoothPermission() {
        if (activity == null) {
            return false;
        }
        // The enable prompt is launched on the UI thread. Whether the user accepts or cancels, the
        // host learns the outcome only as onPermissionUpdated, through BluetoothEnableListener.
        activity.runOnUiThread(() -> {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            ActivityResultPermissionUtils.startActivityForResult(activity, enableBtIntent)
                    .activityResult(new BluetoothEnableListener(this));
        });
        // True means the prompt was queued, not that Bluetooth is on.
        return true;
    }

    public boolean hasLocationPermission() {
        if (activity == null) {
            return false;
        }
        // Below API 23, location permissions are granted at install, so there is nothing to check.
        // From API 23 on, both fine and coarse location must be granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    && activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        } else {
            return true;
        }
    }

    public boolean requestLocationPermission() {
        if (activity == null) {
            return false;
        }
        // Each missing permission gets its own request and listener, so with both missing the host
        // can receive onPermissionUpdated twice. Below API 23 nothing is requested and no callback
        // follows.
        activity.runOnUiThread(() -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    ActivityResultPermissionUtils
                            .requestPermissions(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                            .permissions(new FineLocationPermissionListener(this));
                }
                if (activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    ActivityResultPermissionUtils
                            .requestPermissions(activity, Manifest.permission.ACCESS_COARSE_LOCATION)
                            .permissions(new CoarseLocationPermissionListener(this));
                }
            }
        });
        return true;
    }

    public boolean hasLocationService() {
        if (activity == null) {
            return false;
        }
        // From KitKat on, the location mode setting is read, and a missing setting counts as off.
        // Older releases list the enabled providers, and any non-empty list counts as on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                return Settings.Secure.getInt(activity.getContentResolver(), Settings.Secure.LOCATION_MODE) != Settings.Secure.LOCATION_MODE_OFF;
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
                return false;
            }
        } else {
            return !TextUtils.isEmpty(Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED));
        }
    }

    public boolean requestLocationService() {
        if (activity == null) {
            return false;
        }
        // Opens the system location settings; LocationSettingsListener reports the resulting
        // flags.
        activity.runOnUiThread(() -> {
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            ActivityResultPermissionUtils.startActivityForResult(activity, intent)
                    .activityResult(new LocationSettingsListener(this));
        });
        return true;
    }

    public boolean hasPermissions() {
        return hasBluetoothPermission() && hasLocationPermission() && hasLocationService();
    }

    /**
     * The order is fixed: adapter enabled, location permission, location service.
     * onPermissionUpdated receives arrays built in the same order.
     */
    public boolean[] getPermissions() {
        return new boolean[]{hasBluetoothPermission(), hasLocationPermission(), hasLocationService()};
    }

    /**
     * Asks only for the first missing item and returns false, so the host calls again after
     * onPermissionUpdated. Example: with the adapter on, the location permission missing and
     * location off, this requests the permission and returns false; the location service is
     * requested only on a later call.
     */
    public boolean requestPermissions() {
        if (!hasBluetoothPermission()) {
            requestBluetoothPermission();
            return false;
        }

        if (!hasLocationPermission()) {
            requestLocationPermission();
            return false;
        }

        if (!hasLocationService()) {
            requestLocationService();
            return false;
        }

        return true;
    }

    public boolean isScanning() {
        return scanning;
    }

    public int startScan() {
        return startScan(SCAN_DURATION);
    }

    /**
     * The duration is in whole seconds: 3 becomes 3000f ms for the float overload.
     */
    public int startScan(int duration) {
        return startScan((float) (duration * 1000));
    }

    /**
     * The duration is in milliseconds. Returns FAIL without permissions and -2 while a scan runs;
     * otherwise it starts the scan, sets the stop timer and returns SUCCESS.
     */
    public int startScan(float duration) {
        if (!hasPermissions()) {
            return BleError.FAIL;
        }

        // already scanning
        if (scanning) {
            return -2;
        }

        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
            bluetoothAdapter = bluetoothManager.getAdapter();
        }
        // Once for each deviceList, on the first scan after open().
        if (!boundDevicesAdded) {
            boundDevicesAdded = true;
            addBoundDevices();
        }

        final BluetoothLeScannerCompat scanner = BluetoothLeScannerCompat.getScanner();
        // Extended advertising is allowed and low-latency mode is used. Results are batched every
        // 1000 ms in software, which routes them to onBatchScanResults.
        final ScanSettings settings = new ScanSettings.Builder()
                .setLegacy(false)
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setReportDelay(1000)
                .setUseHardwareBatchingIfSupported(false)
                .build();
        // An empty filter list reports every advertiser in range.
        final List<ScanFilter> filters = new ArrayList<>();
        // On a first scan this runs after addBoundDevices, so how much of the bonded entries
        // survives depends on DeviceList.clearDevices.
        deviceList.clearDevices();
        scanner.startScan(filters, settings, scanCallback);
        callback.onScanStarted();

        scanning = true;

        // The cast drops fractions: 1500.7f stops the scan after 1500 ms.
        handler.postDelayed(delayStopScan, (long) duration);
        return BleError.SUCCESS;
    }

    /**
     * Returns SUCCESS whether or not a scan was running, and a repeated call does nothing.
     */
    public int stopScan() {
        if (scanning) {
            final BluetoothLeScannerCompat scanner = BluetoothLeScannerCompat.getScanner();
            scanner.stopScan(scanCallback);
            scanning = false;
            handler.removeCallbacks(delayStopScan);
        }
        return BleError.SUCCESS;
    }

    /**
     * An unknown address reports false.
     */
    public boolean isConnected(String address) {
        ExtendedBluetoothDevice extendedBluetoothDevice = deviceList.findDeviceByAddress(address);
        if (extendedBluetoothDevice != null) {
            return extendedBluetoothDevice.manager.isConnected();
        }
        return false;
    }

    /**
     * Also returns false for an unknown address, so isConnected and isDisConnected can both be
     * false. Any state other than disconnected, such as connecting, also gives false.
     */
    public boolean isDisConnected(String address) {
        ExtendedBluetoothDevice extendedBluetoothDevice = deviceList.findDeviceByAddress(address);
        if (extendedBluetoothDevice != null) {
            return extendedBluetoothDevice.manager.getConnectionState() == BluetoothGatt.STATE_DISCONNECTED;
        }
        return false;
    }

    public int connect(String address) {
        ExtendedBluetoothDevice extendedBluetoothDevice = deviceList.findDeviceByAddress(address);
        if (extendedBluetoothDevice != null) {
            // The connect is retried up to 3 times, 1000 ms apart, before fail is reported. The
            // SUCCESS returned below only means the request was queued.
            extendedBluetoothDevice.manager.connect(extendedBluetoothDevice.device)
                    .retry(3, 1000)
                    .done(new SuccessCallback() {
                        @Override
                        public void onRequestCompleted(@NonNull BluetoothDevice device) {
                            handler.post(() -> callback.onConnect(device.getAddress(), BleError.SUCCESS));
                        }
                    })
                    .fail(new FailCallback() {
                        @Override
                        public void onRequestFailed(@NonNull BluetoothDevice device, int status) {
                            handler.post(() -> callback.onConnect(device.getAddress(), BleError.FAIL));
                        }
                    })
                    .enqueue();
            return BleError.SUCCESS;
        }
        return BleError.FAIL;
    }

    /**
     * Returns FAIL only when the address is not in deviceList; the outcome arrives later as
     * onDisconnect.
     */
    public int disconnect(String address) {
        ExtendedBluetoothDevice extendedBluetoothDevice = deviceList.findDeviceByAddress(address);
        if (extendedBluetoothDevice != null) {
            extendedBluetoothDevice.manager.disconnect()
                    .done(new SuccessCallback() {
                        @Override
                        public void onRequestCompleted(@NonNull BluetoothDevice device) {
                            handler.post(() -> callback.onDisconnect(device.getAddress(), BleError.SUCCESS));
                        }
                    })
                    .fail(new FailCallback() {
                        @Override
                        public void onRequestFailed(@NonNull BluetoothDevice device, int status) {
                            handler.post(() -> callback.onDisconnect(device.getAddress(), BleError.FAIL));
                        }
                    })
                    .enqueue();
            return BleError.SUCCESS;
        }
        return BleError.FAIL;
    }

    public int readCharacteristic(String address, String serviceUuid, String characteristicUuid) {
        ExtendedBluetoothDevice extendedBluetoothDevice = deviceList.findDeviceByAddress(address);
        if (extendedBluetoothDevice != null) {
            // A read needs a live connection. No callback fires for this FAIL or for the
            // null-request FAIL below.
            if (!extendedBluetoothDevice.manager.isConnected()) {
                return BleError.FAIL;
            }
            ReadRequest readRequest = extendedBluetoothDevice.manager.readCharacteristicRequest(serviceUuid, characteristicUuid);
            if (readRequest == null) {
                Log.e(TAG, "read chara request fail: address:" + address + " service:" + serviceUuid + " chara:" + characteristicUuid);
                return BleError.FAIL;
            }

            // The callbacks echo the caller's address and UUID strings, not values taken from the
            // device, so the host can match each result to its call.
            readRequest.with(new DataReceivedCallback() {
                @Override
                public void onDataReceived(@NonNull BluetoothDevice device, @NonNull Data data) {
                    handler.post(() -> {
                        if (data != null) {
                            callback.onCharacteristicRead(address, serviceUuid, characteristicUuid, data.getValue(), BleError.SUCCESS);
                        } else {
                            callback.onCharacteristicRead(address, serviceUuid, characteristicUuid, null, BleError.FAIL);
                            Log.d(TAG, "data is null address:" + address + " service:" + serviceUuid + "chara:" + characteristicUuid);
                        }
                    });
                }
            }).fail(new FailCallback() {
                @Override
                public void onRequestFailed(@NonNull BluetoothDevice device, int status) {
                    // The failure status is dropped; the host sees only FAIL with null data.
                    handler.post(() -> callback.onCharacteristicRead(address, serviceUuid, characteristicUuid, null, BleError.FAIL));
                }
            }).enqueue();

            return BleError.SUCCESS;
        }
        return BleError.FAIL;
    }

    /**
     * Follows the readCharacteristic pattern. FAIL is returned at once for an unknown,
     * disconnected or unresolvable target; otherwise the outcome arrives as onCharacteristicWrite.
     */
    public int writeCharacteristic(String address, String serviceUuid, String characteristicUuid, byte[]data) {
        ExtendedBluetoothDevice extendedBluetoothDevice = deviceList.findDeviceByAddress(address);
        if (extendedBluetoothDevice != null) {
            if (!extendedBluetoothDevice.manager.isConnected()) {
                return BleError.FAIL;
            }
            WriteRequest writeRequest = extendedBluetoothDevice.manager.writeCharacteristicRequest(serviceUuid, characteristicUuid, data);
            if (writeRequest == null) {
                Log.e(TAG, "write chara request fail: address:" + address + " service:" + serviceUuid + " chara:" + characteristicUuid);
                return BleError.FAIL;
            }

            writeRequest.with(new DataSentCallback() {
                @Override
                public void onDataSent(@NonNull BluetoothDevice device, @NonNull Data data) {
                    handler.post(() -> callback.onCharacteristicWrite(address, serviceUuid, characteristicUuid, BleError.SUCCESS));
                }
            }).fail(new FailCallback() {
                @Override
                public void onRequestFailed(@NonNull BluetoothDevice device, int status) {
                    handler.post(() -> callback.onCharacteristicWrite(address, serviceUuid, characteristicUuid, BleError.FAIL));
                }
            }).enqueue();

            return BleError.SUCCESS;
        }
        return BleError.FAIL;
    }

    /**
     * Same rules as writeCharacteristic; a null or empty descriptor name means 0x2902. Completion is
     * reported through onWriteDescriptor.
     */
    public int writeDescriptor(String address, String serviceUuid, String characteristicUuid, String descriptorUuid, byte[] data) {
        ExtendedBluetoothDevice extendedBluetoothDevice = deviceList.findDeviceByAddress(address);
        if (extendedBluetoothDevice != null) {
            if (!extendedBluetoothDevice.manager.isConnected()) {
                return BleError.FAIL;
            }
            WriteRequest writeRequest = extendedBluetoothDevice.manager.writeDescriptorRequest(serviceUuid, characteristicUuid, descriptorUuid, data);
            if (writeRequest == null) {
                Log.e(TAG, "write descriptor request fail: address:" + address + " service:" + serviceUuid + " chara:" + characteristicUuid + " descriptor:" + descriptorUuid);
                return BleError.FAIL;
            }

            // The descriptor UUID is not passed back; onWriteDescriptor carries only the service
            // and characteristic.
            writeRequest.with(new DataSentCallback() {
                @Override
                public void onDataSent(@NonNull BluetoothDevice device, @NonNull Data data) {
                    handler.post(() -> callback.onWriteDescriptor(address, serviceUuid, characteristicUuid, BleError.SUCCESS));
                }
            }).fail(new FailCallback() {
                @Override
                public void onRequestFailed(@NonNull BluetoothDevice device, int status) {
                    handler.post(() -> callback.onWriteDescriptor(address, serviceUuid, characteristicUuid, BleError.FAIL));
                }
            }).enqueue();

            return BleError.SUCCESS;
        }
        return BleError.FAIL;
    }

    /**
     * Writes the enable or disable notification value to the given descriptor. It also registers
     * characteristicChangeCallback, so later values reach onCharacteristicChange.
     */
    public int enableNotification(boolean enable, String address, String serviceUuid, String characteristicUuid, String descriptorUuid) {
        ExtendedBluetoothDevice extendedBluetoothDevice = deviceList.findDeviceByAddress(address);
        if (extendedBluetoothDevice != null) {
            if (!extendedBluetoothDevice.manager.isConnected()) {
                return BleError.FAIL;
            }
            WriteRequest writeDescriptorRequest;
            if (enable) {
                writeDescriptorRequest = extendedBluetoothDevice.manager.writeDescriptorRequest(serviceUuid, characteristicUuid, descriptorUuid, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            } else {
                writeDescriptorRequest = extendedBluetoothDevice.manager.writeDescriptorRequest(serviceUuid, characteristicUuid, descriptorUuid, BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            }
            if (writeDescriptorRequest == null) {
                Log.e(TAG, "enable notification request fail: address:" + address + " service:" + serviceUuid + " chara:" + characteristicUuid);
                return BleError.FAIL;
            }
            // This request is queued before the descriptor write below, so it runs first on the
            // manager's queue.
            extendedBluetoothDevice.manager.enableNotificationRequest(serviceUuid, characteristicUuid).enqueue();
            writeDescriptorRequest.with(new DataSentCallback() {
                @Override
                public void onDataSent(@NonNull BluetoothDevice device, @NonNull Data data) {
                    handler.post(() -> callback.onEnableNotification(address, serviceUuid, characteristicUuid, enable, BleError.SUCCESS));
                }
            }).fail(new FailCallback() {
                @Override
                public void onRequestFailed(@NonNull BluetoothDevice device, int status) {
                    handler.post(() -> callback.onEnableNotification(address, serviceUuid, characteristicUuid, enable, BleError.FAIL));
                }
            }).enqueue();

            // The value handler is attached after both requests are queued. onEnableNotification
            // reports only the outcome of the descriptor write.
            extendedBluetoothDevice.manager.setNotificationCallback(serviceUuid, characteristicUuid).with(characteristicChangeCallback(address, serviceUuid, characteristicUuid));
            return BleError.SUCCESS;
        }
        return BleError.FAIL;
    }

    /**
     * Posts each value that the device notifies or indicates through onCharacteristicChange.
     */
    private DataReceivedCallback characteristicChangeCallback(String address, String serviceUuid, String characteristicUuid) {
        // Null data is logged, and nothing is sent to the host.
        return new DataReceivedCallback() {
            @Override
            public void onDataReceived(@NonNull BluetoothDevice device, @NonNull Data data) {
                handler.post(() -> {
                    if (data != null) {
                        callback.onCharacteristicChange(address, serviceUuid, characteristicUuid, data.getValue());
                    } else {
                        Log.e(TAG, "on chara change, but data is null address:" + address + " service:" + serviceUuid + " chara:" + characteristicUuid);
                    }
                });
            }
        };
    }

    /**
     * Enabling writes the indication value to descriptorUuid after the manager's own enable
     * request. Disabling uses only the manager's disable request, so descriptorUuid is not used on
     * that path and the callback reports enable as false.
     */
    public int enableIndications(boolean enable, String address, String serviceUuid, String characteristicUuid, String descriptorUuid) {
        ExtendedBluetoothDevice extendedBluetoothDevice = deviceList.findDeviceByAddress(address);
        if (extendedBluetoothDevice != null) {
            if (!extendedBluetoothDevice.manager.isConnected()) {
                return BleError.FAIL;
            }
            if (enable) {
                WriteRequest writeDescriptorRequest = extendedBluetoothDevice.manager.writeDescriptorRequest(serviceUuid, characteristicUuid, descriptorUuid, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                if (writeDescriptorRequest == null) {
                    Log.e(TAG, "enable indications request fail: address:" + address + " service:" + serviceUuid + " chara:" + characteristicUuid);
                    return BleError.FAIL;
                }
                extendedBluetoothDevice.manager.enableIndicationsRequest(serviceUuid, characteristicUuid).enqueue();
                writeDescriptorRequest.with(new DataSentCallback() {
                    @Override
                    public void onDataSent(@NonNull BluetoothDevice device, @NonNull Data data) {
                        handler.post(() -> callback.onEnableIndications(address, serviceUuid, characteristicUuid, enable, BleError.SUCCESS));
                    }
                }).fail(new FailCallback() {
                    @Override
                    public void onRequestFailed(@NonNull BluetoothDevice device, int status) {
                        handler.post(() -> callback.onEnableIndications(address, serviceUuid, characteristicUuid, enable, BleError.FAIL));
                    }
                }).enqueue();
            } else {
                WriteRequest disableIndicationsRequest = extendedBluetoothDevice.manager.disableIndicationsRequest(serviceUuid, characteristicUuid);
                if (disableIndicationsRequest == null) {
                    Log.e(TAG, "disable indications request fail: address:" + address + " service:" + serviceUuid + " chara:" + characteristicUuid);
                    return BleError.FAIL;
                }
                disableIndicationsRequest.with(new DataSentCallback() {
                    @Override
                    public void onDataSent(@NonNull BluetoothDevice device, @NonNull Data data) {
                        handler.post(() -> callback.onEnableIndications(address, serviceUuid, characteristicUuid, false, BleError.SUCCESS));
                    }
                }).fail(new FailCallback() {
                    @Override
                    public void onRequestFailed(@NonNull BluetoothDevice device, int status) {
                        handler.post(() -> callback.onEnableIndications(address, serviceUuid, characteristicUuid, false, BleError.FAIL));
                    }
                }).enqueue();
            }
            // Registered on both paths, so values keep routing to onCharacteristicChange after the
            // call.
            extendedBluetoothDevice.manager.setIndicationCallback(serviceUuid, characteristicUuid).with(characteristicChangeCallback(address, serviceUuid, characteristicUuid));
            return BleError.SUCCESS;
        }
        return BleError.FAIL;
    }

    /**
     * connectionPriority is handed to the manager unchanged. The outcome arrives as
     * onRequestConnectionPriority, without the priority value.
     */
    public int requestConnectionPriority(String address, int connectionPriority) {
        ExtendedBluetoothDevice extendedBluetoothDevice = deviceList.findDeviceByAddress(address);
        if (extendedBluetoothDevice != null) {
            if (!extendedBluetoothDevice.manager.isConnected()) {
                return BleError.FAIL;
            }
            ConnectionPriorityRequest connectionPriorityRequest = extendedBluetoothDevice.manager.requestConnectionPriorityRequest(connectionPriority);
            if (connectionPriorityRequest == null) {
                Log.e(TAG, "request ci fail: address:" + address + " connectionPriority:" + connectionPriority);
                return BleError.FAIL;
            }
            connectionPriorityRequest.done(new SuccessCallback() {
                @Override
                public void onRequestCompleted(@NonNull BluetoothDevice device) {
                    handler.post(() -> callback.onRequestConnectionPriority(address, BleError.SUCCESS));
                }
            }).fail(new FailCallback() {
                @Override
                public void onRequestFailed(@NonNull BluetoothDevice device, int status) {
                    handler.post(() -> callback.onRequestConnectionPriority(address, BleError.FAIL));
                }
            }).enqueue();
            return BleError.SUCCESS;
        }
        return BleError.FAIL;
    }

    public int requestMTU(final String address, final int mtu) {
        ExtendedBluetoothDevice extendedBluetoothDevice = deviceList.findDeviceByAddress(address);
        if (extendedBluetoothDevice != null) {
            if (!extendedBluetoothDevice.manager.isConnected()) {
                return BleError.FAIL;
            }
            // Unlike the other requests, these callbacks are not posted through handler, so
            // onRequestMTU runs on whatever thread the manager delivers results on.
            extendedBluetoothDevice.manager.requestMTURequest(mtu)
                    .fail(new FailCallback() {
                        @Override
                        public void onRequestFailed(@NonNull BluetoothDevice device, int status) {
                            // On failure, mtu is 0 and the request's failure status fills the
                            // realMtu slot. On success, the requested mtu is echoed and realMtu is
                            // 0.
                            callback.onRequestMTU(address, 0, status, BleError.FAIL);
                        }
                    })
                    .done(new SuccessCallback() {
                        @Override
                        public void onRequestCompleted(@NonNull BluetoothDevice device) {
                            callback.onRequestMTU(address, mtu, 0, BleError.SUCCESS);
                        }
                    })
                    .enqueue();
            return BleError.SUCCESS;
        }
        return BleError.FAIL;
    }

    /**
     * Returns -1 for an unknown or disconnected device and the manager's getMtuApi value
     * otherwise, so callers must tell -1 apart from a real MTU.
     */
    public int getMtu(final String address) {
        ExtendedBluetoothDevice extendedBluetoothDevice = deviceList.findDeviceByAddress(address);
        if (extendedBluetoothDevice != null) {
            if (!extendedBluetoothDevice.manager.isConnected()) {
                return BleError.FAIL;
            }
            return extendedBluetoothDevice.manager.getMtuApi();
        }
        return BleError.FAIL;
    }

    /**
     * Relies on bluetoothAdapter being set, which startScan ensures because hasPermissions passes
     * only when the adapter exists.
     */
    private void addBoundDevices() {
        deviceList.addBondedDevices(bluetoothAdapter.getBondedDevices());
    }
}
