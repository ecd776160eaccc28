/*
 * Lists nearby Bluetooth LE devices so the user can pick a chair. onResume checks the runtime
 * permissions and the scanner, then clears the list and starts a scan. The scan callback adds each
 * new address once, and a tap stops the scan and hands the chosen chair to the control screen
 * through shared preferences.
 */
package com.selrolio.chaircontrol.ui.activity;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.selrolio.chaircontrol.libs.PreferenceSaver;

import java.util.ArrayList;

/**
 * The launcher. It scans for Bluetooth LE chairs and lists each one found once, by its saved custom
 * name or else its address. A tap stores the chair in CurrentDevicePrefs and opens
 * ControlViewActivity for it.
 */
public class DeviceScanActivity extends BaseActivity {
    private static final String CURRENT_DEVICE_PREFS = "CurrentDevicePrefs";
    /**
     * Android 12 (API 31) and later need the two Bluetooth runtime permissions, while older
     * versions need fine location before they deliver LE scan results.
     */
    private static final String[] PERMISSIONS = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
            ? new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}
            : new String[]{Manifest.permission.ACCESS_FINE_LOCATION};

    /**
     * Kept in step with mDeviceNames: position i of each list is the same device, and the tap
     * handler relies on that.
     */
    private final ArrayList<String> mDeviceAddresses = new ArrayList<>();
    private ArrayAdapter<String> mDeviceNames;
    private BluetoothLeScanner mScanner;

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            String address = result.getDevice().getAddress();
            // A device advertises many times during a scan, so only its first result adds a row.
            if (!mDeviceAddresses.contains(address)) {
                // Saved names are read from preferences for each new device, and with none saved
                // the row shows the address.
                String name = PreferenceSaver.loadMap(DeviceScanActivity.this).get(address);
                mDeviceAddresses.add(address);
                mDeviceNames.add(name != null ? name : address);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDeviceNames = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView deviceList = new ListView(this);
        deviceList.setAdapter(mDeviceNames);
        deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The scanner is set by now, since rows exist only after onResume has started a
                // scan.
                mScanner.stopScan(mScanCallback);
                // These are the two keys the control screen is opened with; deviceName is the row
                // text, so for a chair never named it is the address itself.
                getSharedPreferences(CURRENT_DEVICE_PREFS, Context.MODE_PRIVATE).edit()
                        .putString("deviceAddress", mDeviceAddresses.get(position))
                        .putString("deviceName", mDeviceNames.getItem(position))
                        .apply();
                startActivity(new Intent(DeviceScanActivity.this, ControlViewActivity.class));
            }
        });
        setContentView(deviceList);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs again after the permission or enable-Bluetooth request returns.
        for (String permission : PERMISSIONS) {
            // One missing permission asks for the whole set and skips the scan until the next
            // onResume.
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, PERMISSIONS, 1);
                return;
            }
        }
        BluetoothAdapter adapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // There is no scanner while Bluetooth is off.
        mScanner = adapter.getBluetoothLeScanner();
        if (mScanner == null) {
            // Asks the user to turn Bluetooth on; nothing is scanned until onResume finds a
            // scanner.
            startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
        } else {
            // Each scan lists the chairs again, under the names saved by now.
            mDeviceAddresses.clear();
            // Both lists are cleared together so their positions stay matched.
            mDeviceNames.clear();
            // With no filters, every advertising LE device is reported, not only chairs.
            mScanner.startScan(mScanCallback);
        }
    }
}
