package com.selrolio.chaircontrol.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.widget.ListView;

import com.selrolio.chaircontrol.libs.PreferenceSaver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.StandInChair;

@RunWith(RobolectricTestRunner.class)
public class DeviceScanActivityTest {
    /**
     * One application per test run; its shadow grants permissions and its prefs are read back for
     * assertions.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * setup() takes the activity through create, start and resume, so a scan begun in those steps
     * has already been started when this returns.
     */
    private DeviceScanActivity launch() {
        return Robolectric.buildActivity(DeviceScanActivity.class).setup().get();
    }

    /**
     * Takes the first child of the content frame as the list, so this works only while the
     * activity's content view is the ListView itself; any wrapping layout would break the cast.
     */
    private static ListView list(DeviceScanActivity activity) {
        return (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void aTapOnTheFoundChairStoresItAndOpensItsControls() {
        new StandInChair().inRange();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        DeviceScanActivity activity = launch();

        // No name is saved for the chair yet, so its row shows the address.
        assertEquals(StandInChair.ADDRESS, list(activity).getItemAtPosition(0));
        shadowOf(list(activity)).performItemClick(0);

        // With no saved name, the activity stores the address as the name too, so both keys hold
        // the same string.
        SharedPreferences current = app.getSharedPreferences("CurrentDevicePrefs", 0);
        assertEquals(StandInChair.ADDRESS, current.getString("deviceAddress", null));
        assertEquals(StandInChair.ADDRESS, current.getString("deviceName", null));
        // getNextStartedActivity returns the intent started by the click, which must target the
        // controls screen.
        assertEquals(ControlViewActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void eachChairIsListedOnceBySavedNameElseAddress() {
        new StandInChair().inRange();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        // Saving a name before launch makes the chair's row show that name instead of its address.
        PreferenceSaver.addDevice(app, "Den chair", StandInChair.ADDRESS);
        DeviceScanActivity activity = launch();
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        // Takes the callback the activity registered, so the test can feed it results directly;
        // next() throws if no scan was started.
        ScanCallback scan = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();

        // Same address as the result queued by inRange, so it must not add a second row.
        scan.onScanResult(0, new ScanResult(adapter.getRemoteDevice(StandInChair.ADDRESS), null, -40, 1));
        // Unsaved address: listed by itself, giving two rows, with the named chair first.
        scan.onScanResult(0, new ScanResult(adapter.getRemoteDevice("00:00:5E:00:53:02"), null, -60, 2));

        assertEquals(2, list(activity).getCount());
        assertEquals("Den chair", list(activity).getItemAtPosition(0));
        assertEquals("00:00:5E:00:53:02", list(activity).getItemAtPosition(1));
    }

    @Test
    public void aChairNamedWhileTheLauncherIsPausedShowsItsNameAfterItResumes() {
        new StandInChair().inRange();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        // The controller is kept so the same activity can be paused and resumed.
        ActivityController<DeviceScanActivity> launcher = Robolectric.buildActivity(DeviceScanActivity.class).setup();
        assertEquals(StandInChair.ADDRESS, list(launcher.get()).getItemAtPosition(0));

        // The name is saved between pause and resume, so only a re-read on resume can change the
        // row; a count of 1 shows the row was replaced rather than appended.
        launcher.pause();
        PreferenceSaver.addDevice(app, "Den chair", StandInChair.ADDRESS);
        launcher.resume();

        assertEquals(1, list(launcher.get()).getCount());
        assertEquals("Den chair", list(launcher.get()).getItemAtPosition(0));
    }

    @Test
    public void withoutPermissionItAsksInsteadOfScanning() {
        // No permissions are granted in this test.
        new StandInChair().inRange();
        DeviceScanActivity activity = launch();

        // Checks that the second entry of the permission request is BLUETOOTH_CONNECT.
        assertEquals(Manifest.permission.BLUETOOTH_CONNECT, shadowOf(activity).getLastRequestedPermission().requestedPermissions[1]);
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        // No scan callback registered means no scan started, so the list stays empty although the
        // chair is in range.
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        assertEquals(0, list(activity).getCount());
    }
}
