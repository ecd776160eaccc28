package com.selrolio.chaircontrol.data;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayDeque;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

/**
 * Bound service that holds the GATT connection to a chair. It broadcasts the connection state, the
 * end of service discovery and every characteristic read or notification to the app's own
 * package.
 *
 * Android runs one GATT operation at a time, so reads, notification enables and writes are queued
 * and each one starts after the callback of the one before it.
 */
public class BluetoothLEService extends Service {
    private final static String TAG = BluetoothLEService.class.getSimpleName();
    private final static String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
    private final static String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
    private final static String ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
    private final static String ACTION_DATA_AVAILABLE = "com.example.bluetooth.le.ACTION_DATA_AVAILABLE";
    private final static String EXTRA_DATA = "com.example.bluetooth.le.EXTRA_DATA";
    private final static String EXTRA_UUID = "com.example.bluetooth.le.EXTRA_UUID";
    private final static UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final IBinder mBinder = new LocalBinder();
    private BluetoothAdapter mBluetoothAdapter;
    private String mBluetoothDeviceAddress;
    private BluetoothGatt mBluetoothGatt;
    private boolean mConnected;
    private final Queue<Runnable> mOperations = new ArrayDeque<>();
    private boolean mOperationRunning;

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                mConnected = true;
                broadcastUpdate(new Intent(ACTION_GATT_CONNECTED));
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                mConnected = false;
                mOperations.clear();
                mOperationRunning = false;
                broadcastUpdate(new Intent(ACTION_GATT_DISCONNECTED));
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(new Intent(ACTION_GATT_SERVICES_DISCOVERED));
            } else {
                Log.w(TAG, "onServicesDiscovered received: " + status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastData(characteristic);
            }
            nextOperation();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            broadcastData(characteristic);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            nextOperation();
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            nextOperation();
        }
    };

    public class LocalBinder extends Binder {
        public BluetoothLEService getService() {
            return BluetoothLEService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // The screen that used the connection is gone: release it.
        close();
        return super.onUnbind(intent);
    }

    /**
     * @return false when the device has no Bluetooth adapter
     */
    public boolean initialize() {
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
        return mBluetoothAdapter != null;
    }

    /**
     * Connects to the chair at this address; once connected, its services are discovered.
     *
     * @return false for a null address or no adapter
     */
    public boolean connect(final String address) {
        if (mBluetoothAdapter == null || address == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }
        if (address.equals(mBluetoothDeviceAddress) && mBluetoothGatt != null) {
            // Already connected or connecting to this chair: its services are not discovered again.
            return mConnected || mBluetoothGatt.connect();
        }
        mBluetoothGatt = mBluetoothAdapter.getRemoteDevice(address).connectGatt(this, false, mGattCallback);
        mBluetoothDeviceAddress = address;
        return true;
    }

    public void disconnect() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
        }
    }

    public void close() {
        if (mBluetoothGatt == null) {
            return;
        }
        mBluetoothGatt.close();
        mBluetoothGatt = null;
        mBluetoothDeviceAddress = null;
        mConnected = false;
        mOperations.clear();
        mOperationRunning = false;
    }

    /**
     * @return the services found by discovery, or null when not connected
     */
    public List<BluetoothGattService> getSupportedGattServices() {
        return mBluetoothGatt == null ? null : mBluetoothGatt.getServices();
    }

    public void readCharacteristic(final BluetoothGattCharacteristic characteristic) {
        queue(new Runnable() {
            @Override
            public void run() {
                if (!mBluetoothGatt.readCharacteristic(characteristic)) {
                    nextOperation();
                }
            }
        });
    }

    /**
     * Turns notifications of this characteristic on or off here and on the chair, by writing its
     * client configuration descriptor (0x2902).
     */
    public void setCharacteristicNotification(final BluetoothGattCharacteristic characteristic, final boolean enabled) {
        if (mBluetoothGatt == null) {
            return;
        }
        mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        final BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        if (descriptor == null) {
            return;
        }
        queue(new Runnable() {
            @Override
            public void run() {
                descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                if (!mBluetoothGatt.writeDescriptor(descriptor)) {
                    nextOperation();
                }
            }
        });
    }

    /**
     * Writes a copy of value to the characteristic, so the caller may reuse its array.
     *
     * @param withResponse true for the recline, head rest, lumbar, home and memory commands, whose
     *                     every press and release must reach the chair: the chair acknowledges
     *                     the write (WRITE_TYPE_DEFAULT). false for the cup holder, heat and
     *                     massage settings, which the chair echoes back by notification: written
     *                     without response (WRITE_TYPE_NO_RESPONSE).
     */
    public void writeCharacteristic(final BluetoothGattCharacteristic characteristic, byte[] value, final boolean withResponse) {
        final byte[] copy = value.clone();
        queue(new Runnable() {
            @Override
            public void run() {
                characteristic.setWriteType(withResponse ? BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT : BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                characteristic.setValue(copy);
                if (!mBluetoothGatt.writeCharacteristic(characteristic)) {
                    nextOperation();
                }
            }
        });
    }

    private void queue(Runnable operation) {
        if (mBluetoothGatt == null) {
            return;
        }
        mOperations.add(operation);
        if (!mOperationRunning) {
            nextOperation();
        }
    }

    /**
     * Starts the next queued operation, if any. Called when the one under way has finished.
     */
    private void nextOperation() {
        Runnable operation = mOperations.poll();
        mOperationRunning = operation != null;
        if (operation != null) {
            operation.run();
        }
    }

    private void broadcastUpdate(Intent intent) {
        // Only this app's receivers, registered not exported, get the update.
        sendBroadcast(intent.setPackage(getPackageName()));
    }

    /**
     * Broadcasts the characteristic's value as upper-case hex, two digits a byte, with its UUID.
     */
    private void broadcastData(BluetoothGattCharacteristic characteristic) {
        StringBuilder hex = new StringBuilder();
        for (byte b : characteristic.getValue()) {
            hex.append(String.format("%02X", b));
        }
        broadcastUpdate(new Intent(ACTION_DATA_AVAILABLE)
                .putExtra(EXTRA_DATA, hex.toString())
                .putExtra(EXTRA_UUID, characteristic.getUuid().toString()));
    }
}
