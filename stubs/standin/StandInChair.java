/*
 * STAND-IN, not the real chair. A powered recliner is a device that can't be had here, so this is a
 * plain Bluetooth LE peripheral simulated under Robolectric for the app's start command and tests.
 * It offers the four services that ReclinerGattAttributes names (UUIDs chosen by this app, not a real
 * chair's), holds one state byte per characteristic, answers reads with it, stores the first byte of
 * each write and notifies it back when notifications are on.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import com.selrolio.chaircontrol.data.ReclinerGattAttributes;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class StandInChair {
    /** An address from the range kept for documentation (RFC 7042). */
    public static final String ADDRESS = "00:00:5E:00:53:01";
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final UUID GENERIC_ACCESS = UUID.fromString("00001800-0000-1000-8000-00805f9b34fb");
    /** Service, characteristic and the characteristic's resting code, in the chair's handle order. */
    private static final Object[][] CHARACTERISTICS = {
            {"POWER_RECLINE_SERVICE", "POWER_RECLINE_CHAR", 0x2A},
            {"POWER_RECLINE_SERVICE", "LUMBAR_CHAR", 0x2A},
            {"POWER_RECLINE_SERVICE", "HEAD_REST_CHAR", 0x2A},
            {"POWER_RECLINE_SERVICE", "RECLINE_HOME_CHAR", 0x25},
            {"POWER_RECLINE_SERVICE", "RECLINE_SINGLE_MEMORY_CHAR", 0x30},
            {"POWER_RECLINE_SERVICE", "RECLINE_MULTIPLE_MEMORY_CHAR", 0x30},
            {"CUP_HOLDER_SERVICE", "CUP_HOLDER_COOL_CHAR", 0x5F},
            {"CUP_HOLDER_SERVICE", "CUP_HOLDER_LIGHT_CHAR", 0x55},
            {"CUP_HOLDER_SERVICE", "CUP_HOLDER_RGB_CHAR", 0x07},
            {"MASSAGE_SERVICE", "MASSAGE_INTENSITY_CHAR", 0x3C},
            {"MASSAGE_SERVICE", "MASSAGE_MODE_CHAR", 0x34},
            {"HEAT_SERVICE", "HEAT_INTENSITY_CHAR", 0x49}};

    private final List<BluetoothGattService> mServices = new ArrayList<>();
    private final Map<UUID, Byte> mState = new HashMap<>();
    private BluetoothGatt mGatt;

    /**
     * @param without names of the services and characteristics that this chair lacks
     */
    public StandInChair(String... without) {
        List<String> missing = Arrays.asList(without);
        // Every chair also has the standard Generic Access service, which the app doesn't know.
        BluetoothGattService service = newService(GENERIC_ACCESS);
        for (Object[] row : CHARACTERISTICS) {
            if (missing.contains(row[0]) || missing.contains(row[1])) {
                continue;
            }
            UUID serviceUuid = uuid((String) row[0]);
            if (!service.getUuid().equals(serviceUuid)) {
                service = newService(serviceUuid);
            }
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid((String) row[1]),
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                            | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            byte resting = ((Integer) row[2]).byteValue();
            characteristic.setValue(new byte[]{resting});
            mState.put(characteristic.getUuid(), resting);
            service.addCharacteristic(characteristic);
        }
    }

    /**
     * Puts the chair in range: Bluetooth on, the chair found by a scan, and answering connections.
     */
    public StandInChair inRange() {
        BluetoothAdapter adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -50, 0));
        shadowOf(device).setGattConnectionInterceptor(this::connected);
        return this;
    }

    /**
     * @return the state byte of the characteristic with this name
     */
    public int state(String characteristic) {
        return mState.get(uuid(characteristic)) & 0xFF;
    }

    /**
     * The chair drops the link.
     */
    public void dropLink() {
        shadowOf(mGatt).notifyDisconnection(ADDRESS);
    }

    private void connected(BluetoothGatt gatt) {
        mGatt = gatt;
        for (BluetoothGattService service : mServices) {
            shadowOf(gatt).addDiscoverableService(service);
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                shadowOf(gatt).allowCharacteristicNotification(characteristic);
            }
        }
        shadowOf(gatt).setGattCallback(new Link(shadowOf(gatt).getGattCallback()));
        shadowOf(gatt).notifyConnection(ADDRESS);
    }

    private BluetoothGattService newService(UUID uuid) {
        final int handle = mServices.size();
        // Discovery lists services in handle order; Robolectric keeps them in a HashSet.
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY) {
            @Override
            public int hashCode() {
                return handle;
            }
        };
        mServices.add(service);
        return service;
    }

    private static UUID uuid(String name) {
        return UUID.fromString(ReclinerGattAttributes.lookupByName(name));
    }

    /**
     * The radio link: Robolectric hands it each of the app's GATT operations inside the app's call;
     * the chair acts on it at once and answers through the main looper, unless the app has closed
     * its GATT client by then.
     */
    private class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback mApp;

        Link(BluetoothGattCallback app) {
            mApp = app;
        }

        private void answer(Runnable answer) {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (!shadowOf(mGatt).isClosed()) {
                    answer.run();
                }
            });
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            answer(() -> mApp.onConnectionStateChange(gatt, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            answer(() -> mApp.onServicesDiscovered(gatt, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            answer(() -> mApp.onDescriptorWrite(gatt, descriptor, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte state = mState.get(characteristic.getUuid());
            answer(() -> {
                characteristic.setValue(new byte[]{state});
                mApp.onCharacteristicRead(gatt, characteristic, status);
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte state = characteristic.getValue()[0];
            mState.put(characteristic.getUuid(), state);
            answer(() -> mApp.onCharacteristicWrite(gatt, characteristic, status));
            if (Arrays.equals(characteristic.getDescriptor(CLIENT_CONFIG).getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                answer(() -> {
                    characteristic.setValue(new byte[]{state});
                    mApp.onCharacteristicChanged(gatt, characteristic);
                });
            }
        }
    }
}
