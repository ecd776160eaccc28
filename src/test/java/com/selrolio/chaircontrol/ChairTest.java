package com.selrolio.chaircontrol;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.material.tabs.TabLayout;
import com.selrolio.chaircontrol.libs.PreferenceSaver;
import com.selrolio.chaircontrol.ui.activity.ControlViewActivity;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import standin.StandInChair;

/**
 * Runs the app's control screen against the stand-in chair, as the launcher starts it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ChairTest {
    protected static final String CHAIR_NAME = "Den chair";
    protected final Application app = RuntimeEnvironment.getApplication();
    protected StandInChair chair;
    protected ActivityController<ControlViewActivity> controller;
    protected ControlViewActivity activity;

    /**
     * Opens the control screen for the stand-in chair, saved under CHAIR_NAME when named.
     */
    protected void open(StandInChair standIn, boolean named) {
        chair = standIn.inRange();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        if (named) {
            PreferenceSaver.addDevice(app, CHAIR_NAME, StandInChair.ADDRESS);
        }
        app.getSharedPreferences("CurrentDevicePrefs", Context.MODE_PRIVATE).edit()
                .putString("deviceAddress", StandInChair.ADDRESS).putString("deviceName", CHAIR_NAME).apply();
        controller = Robolectric.buildActivity(ControlViewActivity.class).setup();
        activity = controller.get();
        idle();
    }

    /** Closes the control screen, and opens it again for the same chair. */
    protected void reopen() {
        controller.pause().stop().destroy();
        open(chair, true);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected TabLayout tabs() {
        return activity.findViewById(R.id.tab_layout);
    }

    /** Selects the tab as a tap on it does, and lets the chair answer. */
    protected void selectTab(int position) {
        tabs().getTabAt(position).select();
        idle();
    }

    /** @return the app's latest GATT client for the stand-in chair */
    protected BluetoothGatt gatt() {
        List<BluetoothGatt> gatts = shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()
                .getRemoteDevice(StandInChair.ADDRESS)).getBluetoothGatts();
        return gatts.get(gatts.size() - 1);
    }

    /** Touches the view at x, as a finger does, with ACTION_DOWN, ACTION_UP or ACTION_MOVE. */
    protected static void touch(View view, int action, float x) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, 1, 0));
    }

    /** Clicks the view, and lets the chair answer. */
    protected void click(int id) {
        view(id).performClick();
        idle();
    }

    protected View view(int id) {
        return activity.findViewById(id);
    }

    /** @return the drawable resource that the view's background was made from */
    protected static int background(View view) {
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }
}
