/*
 * Drives BluetoothLEService directly against StandInChair under Robolectric's Bluetooth shadows.
 * It checks that a null address is refused, that queued GATT operations reach the chair one after
 * another with the bytes each call was given, and what the service broadcasts back.
 */
package com.selrolio.chaircontrol.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import standin.StandInChair;

@RunWith(RobolectricTestRunner.class)
public class BluetoothLEServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void queuedOperationsReachTheChairOneAtATimeWithTheirOwnBytes() {
        StandInChair chair = new StandInChair("CUP_HOLDER_SERVICE", "MASSAGE_SERVICE", "POWER_RECLINE_SERVICE").inRange();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothLEService service = Robolectric.setupService(BluetoothLEService.class);
        assertTrue(service.initialize());
        // A null address is refused before any GATT client is made.
        assertFalse(service.connect(null));
        assertTrue(service.connect(StandInChair.ADDRESS));
        // Runs the connection and discovery callbacks, so getSupportedGattServices holds the
        // chair's services.
        shadowOf(Looper.getMainLooper()).idle();
        String heatUuid = ReclinerGattAttributes.lookupByName("HEAT_INTENSITY_CHAR");
        BluetoothGattCharacteristic heat = null;
        for (BluetoothGattService gattService : service.getSupportedGattServices()) {
            if (gattService.getCharacteristic(UUID.fromString(heatUuid)) != null) {
                heat = gattService.getCharacteristic(UUID.fromString(heatUuid));
            }
        }

        // Queued first, so its descriptor write is under way and both writes below wait behind it.
        service.setCharacteristicNotification(heat, true);
        byte[] data = {0x40, 0, 0, 0};
        service.writeCharacteristic(heat, data, false);
        // The array changes after each call, but writeCharacteristic sends its own copy, so the
        // chair should get 0x40 then 0x43 and never 0x46.
        data[0] = 0x43;
        service.writeCharacteristic(heat, data, false);
        data[0] = 0x46;
        // The notification enable is under way, so neither write has reached the chair.
        assertEquals(0x49, chair.state("HEAT_INTENSITY_CHAR"));
        // The descriptor callback starts the first write and that write's callback starts the
        // second, so a final 0x43 shows both ran, in order.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0x43, chair.state("HEAT_INTENSITY_CHAR"));

        // Each echo comes as two hex digits, which ControlViewActivity.sendMessageToFragment keeps as they are.
        List<String> echoes = new ArrayList<>();
        // No read was queued, so these broadcasts come from the chair's notifications; each
        // carries the heat UUID and is limited to the app's package.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(intent.getAction())) {
                assertEquals(heatUuid, intent.getStringExtra("com.example.bluetooth.le.EXTRA_UUID"));
                assertEquals(app.getPackageName(), intent.getPackage());
                echoes.add(intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA"));
            }
        }
        // One echo for each write, in the order written.
        assertEquals(List.of("40", "43"), echoes);
    }
}
