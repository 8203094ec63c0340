/*
 * Runs one full session as a host would, printing each call's result and, with HostCallback.print
 * on, each callback line. It starts from a phone missing requirements and loops requestPermissions
 * with answerPrompt until it returns true. It then scans, takes the address from the first
 * onScanFound line, connects and walks through the read, write, descriptor, notification,
 * indication, priority and MTU calls before disconnecting and closing. wait advances the main
 * looper after each call so the matching callback prints next to it. Nothing is asserted; the
 * output is for reading.
 */
package com.u3d.bluetooth;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/**
 * Does the host's part, as the engine's scripts would: creates BleModule, opens it on the host's
 * activity and walks its jobs, printing every BleCallback call. Robolectric stands in for the phone,
 * its radio and the user who answers the prompts; Peripheral stands in for the BLE device.
 * Run it with: mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    private Activity activity;
    private BluetoothAdapter adapter;

    @Test
    public void run() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        adapter = activity.getSystemService(BluetoothManager.class).getAdapter();
        // The phone as it is found: Bluetooth off, only coarse location granted, location off.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Settings.Secure.putInt(activity.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        Peripheral peripheral = new Peripheral(adapter, "00:11:22:33:44:55", "HeartRate");
        peripheral.advertise(adapter);

        HostCallback callback = new HostCallback();
        callback.print = true;
        BleModule module = new BleModule();
        say("open", module.open(activity, callback));
        // Each false return has launched one prompt; answerPrompt answers it, and the loop ends
        // once all three requirements hold.
        while (!module.requestPermissions()) {
            say("requestPermissions", false);
            answerPrompt();
        }
        say("requestPermissions", true);

        say("startScan", module.startScan());
        // 6000 ms outlasts the default 5000 ms scan, so onScanCompleted prints before connecting.
        wait(6000);
        // The address is the second space-separated field of the first onScanFound line; get
        // throws if no device was found.
        String address = callback.calls.stream().filter(c -> c.startsWith("onScanFound")).findFirst().get().split(" ")[1];
        say("connect " + address, module.connect(address));
        wait(2000);
        say("isConnected", module.isConnected(address));
        say("readCharacteristic", module.readCharacteristic(address, "180D", "2A37"));
        wait(100);
        say("writeCharacteristic", module.writeCharacteristic(address, "180D", "2A37", new byte[] {1, 2, 3}));
        wait(100);
        System.out.println("(the peripheral now holds " + Arrays.toString(peripheral.characteristic.getValue()) + ")");
        // Writes [0, 0] to 0x2902 before enableNotification sets it again.
        say("writeDescriptor", module.writeDescriptor(address, "180D", "2A37", "2902", new byte[] {0, 0}));
        wait(100);
        say("enableNotification", module.enableNotification(true, address, "180D", "2A37", ""));
        wait(100);
        System.out.println("(the peripheral notifies [0, 80])");
        peripheral.push(new byte[] {0, 80});
        wait(100);
        // Indications are enabled on top of notification; the push after it still arrives as a
        // change.
        say("enableIndications", module.enableIndications(true, address, "180D", "2A37", "2902"));
        wait(100);
        System.out.println("(the peripheral indicates [0, 90])");
        peripheral.push(new byte[] {0, 90});
        wait(100);
        say("requestConnectionPriority", module.requestConnectionPriority(address, BluetoothGatt.CONNECTION_PRIORITY_HIGH));
        wait(100);
        say("requestMTU 100", module.requestMTU(address, 100));
        wait(100);
        say("getMtu", module.getMtu(address));
        say("disconnect", module.disconnect(address));
        wait(1000);
        say("isDisConnected", module.isDisConnected(address));
        say("close", module.close());
    }

    /** The user answers the prompt on screen: turns Bluetooth on, grants location, turns location on. */
    private void answerPrompt() {
        ShadowActivity screen = shadowOf(activity);
        Intent prompt = screen.getNextStartedActivityForResult().intent;
        System.out.println("(the user answers " + prompt.getAction() + ")");
        // Each kind of prompt gets the state change the user would make, applied before its result
        // is delivered.
        if (BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(prompt.getAction())) {
            shadowOf(adapter).setEnabled(true);
            screen.receiveResult(prompt, Activity.RESULT_OK, null);
        } else if (Settings.ACTION_LOCATION_SOURCE_SETTINGS.equals(prompt.getAction())) {
            Settings.Secure.putInt(activity.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
            // Location settings are answered with CANCELED, the only result the module reports on,
            // as PermissionRequestTest shows.
            screen.receiveResult(prompt, Activity.RESULT_CANCELED, null);
        } else {
            String[] names = prompt.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
            shadowOf(activity.getApplication()).grantPermissions(names);
            // A new int array is all zeros, which is PERMISSION_GRANTED for every name.
            int[] results = new int[names.length];
            screen.receiveResult(prompt, Activity.RESULT_OK, new Intent()
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        }
        // wait(0) runs the result handling that is already queued on the main looper.
        wait(0);
    }

    private static void say(String call, Object result) {
        System.out.println(call + " -> " + result);
    }

    private static void wait(int ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }
}
