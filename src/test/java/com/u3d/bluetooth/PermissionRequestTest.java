/*
 * Checks the system prompts BleModule launches for its three requirements and the
 * onPermissionUpdated lines that follow each answer. The requirements are Bluetooth enabled,
 * location permission and location service. setUp leaves all three unmet and then opens the
 * module. Each test reads the launched intents off ShadowActivity and sets the shadowed state as
 * the user's answer would. It then delivers the result with receiveResult and idles the main
 * looper so the module's result handling runs. The state is always changed before the result is
 * delivered, matching what the reported flags then show.
 */
package com.u3d.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/** The prompts that BleModule shows on the host's activity, answered as a user would. */
@RunWith(RobolectricTestRunner.class)
public class PermissionRequestTest {
    private static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION;
    private static final String COARSE = Manifest.permission.ACCESS_COARSE_LOCATION;

    private Activity activity;
    private ShadowActivity screen;
    private BluetoothAdapter adapter;
    private final HostCallback callback = new HostCallback();
    private final BleModule module = new BleModule();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        screen = shadowOf(activity);
        adapter = activity.getSystemService(BluetoothManager.class).getAdapter();
        // Location off and no permission granted; the adapter starts disabled too, since
        // requestPermissions asks for Bluetooth first.
        Settings.Secure.putInt(activity.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        module.open(activity, callback);
    }

    private Intent prompt(String action) {
        // Takes the oldest launched intent not yet read; with none left it throws, so it is only
        // called where a prompt is expected.
        Intent intent = screen.getNextStartedActivityForResult().intent;
        assertEquals(action, intent.getAction());
        return intent;
    }

    private void answerPermissions(Intent prompt, int result) {
        // Echoes the requested names back with one result code, which fits prompts that carry a
        // single permission name.
        String[] names = prompt.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        screen.receiveResult(prompt, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {result}));
        // The module handles the result on the main looper, so callbacks appear only after this
        // idle.
        ShadowLooper.idleMainLooper();
    }

    private String last() {
        return callback.calls.get(callback.calls.size() - 1);
    }

    @Test
    public void bluetoothPromptReportsOkAndCancel() {
        // Returns true with the enable prompt launched; nothing is reported until a result
        // arrives.
        assertTrue(module.requestBluetoothPermission());
        Intent enable = prompt(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        shadowOf(adapter).setEnabled(true);
        screen.receiveResult(enable, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();
        // Only the Bluetooth flag is true after OK with the adapter now on.
        assertEquals("onPermissionUpdated [true, false, false]", last());

        shadowOf(adapter).setEnabled(false);
        module.requestBluetoothPermission();
        // A cancel is reported too, here with Bluetooth false again.
        screen.receiveResult(prompt(BluetoothAdapter.ACTION_REQUEST_ENABLE), Activity.RESULT_CANCELED, null);
        ShadowLooper.idleMainLooper();
        assertEquals("onPermissionUpdated [false, false, false]", last());
    }

    @Test
    public void locationPermissionAsksOnlyForWhatIsMissing() {
        module.requestLocationPermission();
        // With neither permission held, two prompts are launched, one name each, in an order the
        // test does not rely on.
        String[] one = prompt(PackageManager.ACTION_REQUEST_PERMISSIONS).getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        String[] other = prompt(PackageManager.ACTION_REQUEST_PERMISSIONS).getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        assertEquals(Set.of(FINE, COARSE), Set.of(one[0], other[0]));
        assertEquals(2, one.length + other.length);

        shadowOf(activity.getApplication()).grantPermissions(COARSE);
        module.requestLocationPermission();
        Intent fine = prompt(PackageManager.ACTION_REQUEST_PERMISSIONS);
        // With COARSE already granted, only FINE is asked for.
        assertNull(screen.getNextStartedActivityForResult());
        answerPermissions(fine, PackageManager.PERMISSION_DENIED);
        // The two earlier prompts were never answered, so the denied answer is the only line, and
        // with FINE missing the location flag stays false.
        assertEquals(List.of("onPermissionUpdated [false, false, false]"), callback.calls);

        module.requestLocationPermission();
        // FINE is granted before the answer arrives, so the reported location flag is true.
        shadowOf(activity.getApplication()).grantPermissions(FINE);
        answerPermissions(prompt(PackageManager.ACTION_REQUEST_PERMISSIONS), PackageManager.PERMISSION_GRANTED);
        assertEquals("onPermissionUpdated [false, true, false]", last());
    }

    @Test
    public void locationSettingsReportOnCancelOnly() {
        module.requestLocationService();
        Intent settings = prompt(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // OK from the location settings screen reports nothing.
        screen.receiveResult(settings, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();
        assertTrue(callback.calls.isEmpty());

        module.requestLocationService();
        Settings.Secure.putInt(activity.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        // Only a cancel reports, here with the location service now on.
        screen.receiveResult(prompt(Settings.ACTION_LOCATION_SOURCE_SETTINGS), Activity.RESULT_CANCELED, null);
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("onPermissionUpdated [false, false, true]"), callback.calls);
    }

    @Test
    public void requestPermissionsHandlesOneRequirementACall() {
        shadowOf(activity.getApplication()).grantPermissions(COARSE);
        // Each call launches one prompt, for the first unmet requirement, and returns false: first
        // Bluetooth, then location permission, then location service. Once all three hold it
        // returns true and launches nothing.
        assertFalse(module.requestPermissions());
        Intent enable = prompt(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        assertNull(screen.getNextStartedActivityForResult());
        shadowOf(adapter).setEnabled(true);
        screen.receiveResult(enable, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();

        assertFalse(module.requestPermissions());
        Intent fine = prompt(PackageManager.ACTION_REQUEST_PERMISSIONS);
        assertNull(screen.getNextStartedActivityForResult());
        shadowOf(activity.getApplication()).grantPermissions(FINE);
        answerPermissions(fine, PackageManager.PERMISSION_GRANTED);

        assertFalse(module.requestPermissions());
        Intent settings = prompt(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        Settings.Secure.putInt(activity.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        screen.receiveResult(settings, Activity.RESULT_CANCELED, null);
        ShadowLooper.idleMainLooper();

        assertTrue(module.requestPermissions());
        assertNull(screen.getNextStartedActivityForResult());
        assertEquals(List.of("onPermissionUpdated [true, false, false]", "onPermissionUpdated [true, true, false]",
                "onPermissionUpdated [true, true, true]"), callback.calls);
    }

    @Test
    public void requestsBeforeOpenAreRefused() {
        BleModule unopened = new BleModule();
        // An unopened module launches no prompt and returns false for each request.
        assertFalse(unopened.requestBluetoothPermission() || unopened.requestLocationPermission() || unopened.requestLocationService());
        assertNull(screen.getNextStartedActivityForResult());
    }
}
