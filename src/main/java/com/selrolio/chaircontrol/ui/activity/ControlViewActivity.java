/*
 * Runs the control screen for one connected chair: it binds a Bluetooth LE service, connects to
 * the address saved in shared preferences, and turns the device's recognized GATT services into
 * swipeable tabs with one fragment each. When the service broadcasts that discovery is done,
 * getServiceList builds the tabs and the pager adapter, and parseGatt then collects the recognized
 * characteristics and queries the first service. After that, each tab selection queries that
 * service's characteristics, each fragment control becomes a four-byte characteristic write in
 * onFragmentMessage, and each data broadcast is routed back to a fragment by
 * sendMessageToFragment. The shared state is savedServicesList, whose indices match the tab and
 * pager positions, plus mGattCharacteristics, which every query and write searches. The broadcast
 * receiver is registered in onResume and unregistered in onPause, so GATT events arriving while
 * paused are not seen.
 */
package com.selrolio.chaircontrol.ui.activity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.legacy.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.selrolio.chaircontrol.R;
import com.selrolio.chaircontrol.data.BluetoothLEService;
import com.selrolio.chaircontrol.data.ReclinerGattAttributes;
import com.selrolio.chaircontrol.libs.PreferenceSaver;
import com.selrolio.chaircontrol.ui.adapter.OnFragmentDialogListener;
import com.selrolio.chaircontrol.ui.adapter.OnFragmentInteractionListener;
import com.selrolio.chaircontrol.ui.fragment.CupHolderFragment;
import com.selrolio.chaircontrol.ui.fragment.HeatFragment;
import com.selrolio.chaircontrol.ui.fragment.MassageFragment;
import com.selrolio.chaircontrol.ui.fragment.NameReclinerFragment;
import com.selrolio.chaircontrol.ui.fragment.ReclineFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This activity after a successful Bluetooth LE connection, will discover and match recognizable services and characteristics to the app, paging through a selection of fragments each with relative controls for those said services and characteristics.
 *
 * It sends and receives messages from its fragments, for denoting which characteristic a byte write or readback should be associated with.
 * It also renames the devices from their address to a custom name, as well as disconnecting (closing this activity on a disconnect, whether by this activity, or by the device dropping the connection).
 */

public class ControlViewActivity extends BaseActivity implements OnFragmentInteractionListener, OnFragmentDialogListener {
    private final static String TAG = ControlViewActivity.class.getSimpleName();
    private static final String CURRENT_DEVICE_PREFS = "CurrentDevicePrefs";
    /**
     * Fragment tags are the fragments' simple class names, and the control tags append a suffix to
     * them. For example, TAG_CUPHOLDER_COOL is "CupHolderFragmentCool", and onFragmentMessage
     * compares incoming tags against exactly these strings.
     */
    private static final String TAG_CUPHOLDER = CupHolderFragment.class.getSimpleName();
    private static final String TAG_CUPHOLDER_COOL = TAG_CUPHOLDER + "Cool";
    private static final String TAG_CUPHOLDER_LIGHT = TAG_CUPHOLDER + "Light";
    private static final String TAG_CUPHOLDER_RGB = TAG_CUPHOLDER + "RGB";
    private static final String TAG_HEAT = HeatFragment.class.getSimpleName();
    private static final String TAG_HEAT_INTENSITY = TAG_HEAT + "Intensity";
    private static final String TAG_MASSAGE = MassageFragment.class.getSimpleName();
    private static final String TAG_MASSAGE_INTENSITY = TAG_MASSAGE + "Intensity";
    private static final String TAG_MASSAGE_MODE = TAG_MASSAGE + "Mode";
    private static final String TAG_RECLINE = ReclineFragment.class.getSimpleName();
    private static final String TAG_RECLINE_RECLINE = TAG_RECLINE + "Recline";
    private static final String TAG_RECLINE_LUMBAR = TAG_RECLINE + "Lumbar";
    private static final String TAG_RECLINE_HEADREST = TAG_RECLINE + "HeadRest";
    private static final String TAG_RECLINE_HOME = TAG_RECLINE + "Home";
    private static final String TAG_RECLINE_MEMORY = TAG_RECLINE + "Memory";
    private static final String TAG_RENAME = NameReclinerFragment.class.getSimpleName();
    /**
     * These names are passed to ReclinerGattAttributes.lookupByName and compared with its lookup
     * results. The service names are also what savedServicesList stores, so they must match the
     * attribute table's names exactly for the switch statements to hit.
     */
    private static final String SERVICE_CUPHOLDER = "CUP_HOLDER_SERVICE";
    private static final String SERVICE_CUPHOLDER_COOL = "CUP_HOLDER_COOL_CHAR";
    private static final String SERVICE_CUPHOLDER_LIGHT = "CUP_HOLDER_LIGHT_CHAR";
    private static final String SERVICE_CUPHOLDER_RGB = "CUP_HOLDER_RGB_CHAR";
    private static final String SERVICE_HEAT = "HEAT_SERVICE";
    private static final String SERVICE_HEAT_INTENSITY = "HEAT_INTENSITY_CHAR";
    private static final String SERVICE_MASSAGE = "MASSAGE_SERVICE";
    private static final String SERVICE_MASSAGE_INTENSITY = "MASSAGE_INTENSITY_CHAR";
    private static final String SERVICE_MASSAGE_MODE = "MASSAGE_MODE_CHAR";
    private static final String SERVICE_RECLINE = "POWER_RECLINE_SERVICE";
    private static final String SERVICE_RECLINE_LUMBAR = "LUMBAR_CHAR";
    private static final String SERVICE_RECLINE_HEADREST = "HEAD_REST_CHAR";
    private static final String SERVICE_RECLINE_HOME = "RECLINE_HOME_CHAR";
    private static final String SERVICE_RECLINE_RECLINE = "POWER_RECLINE_CHAR";
    /**
     * The two memory characteristic names carry the same text as the literal case labels used in
     * sendMessageToFragment and as the lookupByName arguments in the memory branches.
     */
    private static final String RECLINE_SINGLE_MEMORY_CHAR = "RECLINE_SINGLE_MEMORY_CHAR";
    private static final String RECLINE_MULTIPLE_MEMORY_CHAR = "RECLINE_MULTIPLE_MEMORY_CHAR";

    /**
     * Used to define the current fragment associated with the pager
     */
    private String currentFragment;

    /**
     * Used to define the address for the currently connected device using SharedPreferences
     */
    private String mDeviceAddress;

    /**
     * The TabLayout is only used to display current services available
     */
    private TabLayout mTabLayout;

    /**
     * The ViewPager is the page view for the Fragments to be swipeable
     */
    private ViewPager mPager;

    /**
     * The custom PagerAdapter extends the legacy FragmentStatePagerAdapter and hands out one fragment per matched service
     */
    private PagerAdapter mPagerAdapter;

    /**
     * A Map for loading custom device names stored by SharedPreferences, more described in libs.PreferenceSaver
     */
    private Map<String, String> savedDeviceList;

    /**
     * List for holding the names of the matched services, filled in getServiceList
     */
    private final ArrayList<String> savedServicesList = new ArrayList<>();

    /**
     * The services reported by the connected device
     */
    private List<BluetoothGattService> mGattServices;

    /**
     * ArrayList of HashMap, each holding one recognized characteristic keyed by its UUID
     */
    private final ArrayList<HashMap<String, BluetoothGattCharacteristic>> mGattCharacteristics = new ArrayList<>();

    /**
     * Alert Dialog for notifying the user that the device has disconnected.
     */
    private AlertDialog disconnectDialog;

    /**
     * Stays null until the bind callback delivers the service, and becomes null again after
     * onServiceDisconnected or onDestroy; onResume checks it before reconnecting.
     */
    private BluetoothLEService mBluetoothLEService;

    /**
     * Receives the result of the bindService call in onCreate. The callback comes later, so every
     * use of the service elsewhere depends on this having run first.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to the service's LocalBinder to get the service object directly,
            // which works only when the binding is to this in-process service class.
            mBluetoothLEService = ((BluetoothLEService.LocalBinder) service).getService();
            if (!mBluetoothLEService.initialize()) {
                Log.e(TAG, "Unable to initialize BLE Service");
                finish();
            }
            // mDeviceAddress was read in onCreate before binding was requested, so it is already
            // set when this callback arrives.
            mBluetoothLEService.connect(mDeviceAddress);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The platform calls this when the connection to the service is lost unexpectedly, not
            // on a normal unbind, so onDestroy clears the field itself as well.
            mBluetoothLEService = null;
        }
    };

    /**
     * BroadcastReceiver for handling ACTION_GATT_EVENTS. This handles if the device disconnected, if all services have been scanned, and if any data from a read or notification has been sent
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        // Runs on the main thread for each action in makeGattUpdateIntentFilter. Only three of
        // those actions have branches; any other action does nothing here.
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                // The dialog was built once in onCreate, and its OK button finishes the activity,
                // so a dropped connection ends this screen once the user confirms.
                disconnectDialog.show();
            } else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                // getServiceList must run before parseGatt. parseGatt's first query reads
                // savedServicesList and mPagerAdapter, and only getServiceList fills the list and
                // creates the adapter.
                mGattServices = mBluetoothLEService.getSupportedGattServices();
                getServiceList(mGattServices);
                parseGatt();
            } else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
                // Hands the payload text and the UUID of the characteristic it came from to the
                // router, which finds the owning fragment from the UUID.
                sendMessageToFragment(intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA"), intent.getStringExtra("com.example.bluetooth.le.EXTRA_UUID"));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //set view to activity_control_view.xml
        setContentView(R.layout.activity_control_view);

        //set up the toolbar
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        //set up tablayout and pager
        mTabLayout = findViewById(R.id.tab_layout);
        // The pager stays empty until service discovery creates the adapter in getServiceList.
        mPager = findViewById(R.id.pager);

        //set the device name layout variables
        //used to dynamically resize the font relative to the width of the screen
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // The display size is in pixels and is read here only to size the device name text further
        // down.
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Density is the pixel-per-dp factor, used to turn the pixel width into dp for the font
        // size formula.
        float scale = getResources().getDisplayMetrics().density;

        //keep the tabs and the pager in sync, and query the selected service's characteristics
        mPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(mTabLayout));
        mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int pagerPosition = tab.getPosition();
                mPager.setCurrentItem(pagerPosition);
                Log.d(TAG, "PagerPosition " + pagerPosition);
                // With exactly one service, this branch is skipped, and that service's query comes
                // only from parseGatt. The check also keeps the get below away from an empty list
                // while tabs are still being added.
                if (savedServicesList.size() > 1) {
                    // Example: if discovery found recline and then heat, selecting position 1
                    // yields SERVICE_HEAT, so currentFragment becomes TAG_HEAT and only the heat
                    // characteristic is read and subscribed.
                    switch (savedServicesList.get(pagerPosition)) {
                        case SERVICE_RECLINE:
                            currentFragment = TAG_RECLINE;
                            onCharacteristicQuery(currentFragment);
                            break;
                        case SERVICE_CUPHOLDER:
                            currentFragment = TAG_CUPHOLDER;
                            onCharacteristicQuery(currentFragment);
                            break;
                        case SERVICE_MASSAGE:
                            currentFragment = TAG_MASSAGE;
                            onCharacteristicQuery(currentFragment);
                            break;
                        case SERVICE_HEAT:
                            currentFragment = TAG_HEAT;
                            onCharacteristicQuery(currentFragment);
                            break;
                    }
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        //obtains all currently saved devices, and the chosen address from shared preferences
        savedDeviceList = PreferenceSaver.loadMap(this);
        // The address is read from the "deviceAddress" key of the CurrentDevicePrefs file and
        // becomes null if that key was never written.
        SharedPreferences sharedpreferences = getSharedPreferences(CURRENT_DEVICE_PREFS, Context.MODE_PRIVATE);
        mDeviceAddress = sharedpreferences.getString("deviceAddress", null);
        // An address with no saved custom name opens the rename dialog straight away. The chosen
        // name comes back through onDialogMessage, which saves it and updates the header.
        if (!savedDeviceList.containsKey(mDeviceAddress)) {
            launchNameReclinerDialog();
        }

        TextView deviceNameView = findViewById(R.id.selected_device_name);
        // Shows the saved custom name, not the address.
        deviceNameView.setText(savedDeviceList.get(mDeviceAddress));
        // The font grows with the screen width in dp. Example: 1080 pixels at density 3 is 360 dp,
        // 360 / 40 = 9, plus 8 gives 17 dp; the int cast drops any fraction, so 411 dp gives 18.
        int textSize = (int) (8 + ((double) size.x / scale) / 40);
        deviceNameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);

        Intent gattServiceIntent = new Intent(this, BluetoothLEService.class);
        // Binding is asynchronous. BIND_AUTO_CREATE starts the service if it is not running, and
        // the connection callback above performs the initialize and connect steps.
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);

        // The disconnect dialog is built once here and shown again by the receiver on each
        // disconnect broadcast, rather than being rebuilt each time.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.dialog_gatt_disconnected_message).setTitle(R.string.dialog_gatt_disconnected_title).setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        disconnectDialog = builder.create();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // RECEIVER_NOT_EXPORTED limits the receiver to broadcasts sent from within this app. The
        // registration is undone in onPause, so the two calls must stay paired.
        ContextCompat.registerReceiver(this, mGattUpdateReceiver, makeGattUpdateIntentFilter(), ContextCompat.RECEIVER_NOT_EXPORTED);
        // The service field is null until the bind callback has run. While it is null, this path
        // asks the system to enable Bluetooth, using request code 1, instead of connecting.
        if (mBluetoothLEService != null) {
            SharedPreferences sharedpreferences = getSharedPreferences(CURRENT_DEVICE_PREFS, Context.MODE_PRIVATE);
            String deviceName = sharedpreferences.getString("deviceName", null);
            Log.d(TAG, "Connecting to: " + deviceName);
            // When the activity returns to the foreground with the service already bound, the
            // saved address is connected again. The name read above is used only in the log line.
            final boolean result = mBluetoothLEService.connect(mDeviceAddress);
            Log.d(TAG, "Connect request result=" + result);
        } else {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, 1);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // This balances the registration in onResume; broadcasts sent while paused are not
        // delivered to this receiver.
        unregisterReceiver(mGattUpdateReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This releases the binding made in onCreate. Under BIND_AUTO_CREATE semantics the service
        // can stop once no bindings remain.
        unbindService(mServiceConnection);
        mBluetoothLEService = null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_interaction, menu);
        return true;
    }

    /**
     * The result of super is returned even for items handled here, so the handled items do not
     * report true themselves.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_disconnect:
                // Disconnect and close run in this order before finish, so the GATT link is torn
                // down before the screen goes away rather than waiting for the unbind in
                // onDestroy.
                mBluetoothLEService.disconnect();
                mBluetoothLEService.close();
                finish();
                break;
            case R.id.action_rename:
                launchNameReclinerDialog();
                break;
            case R.id.action_help_connected:
                Intent helpIntent = new Intent(this, HelpActivity.class);
                startActivity(helpIntent);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * This queries the device for the characteristics associated with the service matched at the current sent Fragment view
     * <p>
     * Cupholder service, uses 3 characteristic readback
     * Heat Service, uses 1 characteristic readback
     * Recline service, uses 6 characteristic readback
     * Massage service, uses 2 characteristic readback
     *
     * @param service tag of the fragment whose service is queried
     */
    @Override
    public void onCharacteristicQuery(String service) {
        // The service argument is a fragment tag, not a service name. Only the four base fragment
        // tags have branches, and any other tag queries nothing.
        Log.i(service, "Querying for characteristics");
        if (service.equals(TAG_CUPHOLDER)) {
            String cholderCool = ReclinerGattAttributes.lookupByName("CUP_HOLDER_COOL_CHAR");
            String cholderLight = ReclinerGattAttributes.lookupByName("CUP_HOLDER_LIGHT_CHAR");
            String cholderRGB = ReclinerGattAttributes.lookupByName("CUP_HOLDER_RGB_CHAR");
            Log.i(TAG, service);
            // Flags 0, 1 and 2 stand for cool, light and RGB. Each starts false and turns true
            // only when that characteristic was collected by parseGatt, so the fragment learns
            // which of the three exist on this device.
            SparseBooleanArray cholderSet = new SparseBooleanArray();
            cholderSet.append(0, false);
            cholderSet.append(1, false);
            cholderSet.append(2, false);
            // Each map in mGattCharacteristics holds exactly one characteristic, so the else-if
            // chain matches at most one name per map. Every characteristic that is found gets
            // subscribed and read once.
            for (HashMap<String, BluetoothGattCharacteristic> parsedChar : mGattCharacteristics) {
                if (parsedChar.containsKey(cholderCool)) {
                    BluetoothGattCharacteristic matchedCharacteristic = parsedChar.get(cholderCool);
                    // For cupholder and heat, notifications are enabled before the read; the
                    // recline and massage branches read first and then enable notifications.
                    mBluetoothLEService.setCharacteristicNotification(matchedCharacteristic, true);
                    mBluetoothLEService.readCharacteristic(matchedCharacteristic);
                    cholderSet.put(0, true);
                } else if (parsedChar.containsKey(cholderLight)) {
                    BluetoothGattCharacteristic matchedCharacteristic = parsedChar.get(cholderLight);
                    mBluetoothLEService.setCharacteristicNotification(matchedCharacteristic, true);
                    mBluetoothLEService.readCharacteristic(matchedCharacteristic);
                    cholderSet.put(1, true);
                } else if (parsedChar.containsKey(cholderRGB)) {
                    BluetoothGattCharacteristic matchedCharacteristic = parsedChar.get(cholderRGB);
                    mBluetoothLEService.setCharacteristicNotification(matchedCharacteristic, true);
                    mBluetoothLEService.readCharacteristic(matchedCharacteristic);
                    cholderSet.put(2, true);
                }
            }
            // This branch runs only for a service that was found by discovery, so indexOf finds
            // its tab position. getItem then returns the adapter's cached fragment for that
            // position, which is the same instance the pager shows.
            int pagerPos = savedServicesList.indexOf(SERVICE_CUPHOLDER);
            CupHolderFragment matchedFragment = (CupHolderFragment) mPagerAdapter.getItem(pagerPos);
            matchedFragment.onCharacteristicDiscovery(cholderSet);
        } else if (service.equals(TAG_HEAT)) {
            String heat = ReclinerGattAttributes.lookupByName("HEAT_INTENSITY_CHAR");
            // Heat has a single characteristic, and no discovery flags are sent to the heat
            // fragment; it only gets the values through the read and notification path.
            for (HashMap<String, BluetoothGattCharacteristic> parsedChar : mGattCharacteristics) {
                if (parsedChar.containsKey(heat)) {
                    BluetoothGattCharacteristic matchedCharacteristic = parsedChar.get(heat);
                    mBluetoothLEService.setCharacteristicNotification(matchedCharacteristic, true);
                    mBluetoothLEService.readCharacteristic(matchedCharacteristic);
                }
            }
        } else if (service.equals(TAG_RECLINE)) {
            String recline = ReclinerGattAttributes.lookupByName("POWER_RECLINE_CHAR");
            String lumbar = ReclinerGattAttributes.lookupByName("LUMBAR_CHAR");
            String headRest = ReclinerGattAttributes.lookupByName("HEAD_REST_CHAR");
            String home = ReclinerGattAttributes.lookupByName("RECLINE_HOME_CHAR");
            String singleMemory = ReclinerGattAttributes.lookupByName("RECLINE_SINGLE_MEMORY_CHAR");
            String multipleMemory = ReclinerGattAttributes.lookupByName("RECLINE_MULTIPLE_MEMORY_CHAR");
            // The recline flags follow this order: 0 recline, 1 lumbar, 2 head rest, 3 home, 4
            // single memory, 5 multiple memory. Example: a chair exposing only recline and lumbar
            // yields true for 0 and 1 and false for 2 to 5.
            SparseBooleanArray reclineSet = new SparseBooleanArray();
            reclineSet.append(0, false);
            reclineSet.append(1, false);
            reclineSet.append(2, false);
            reclineSet.append(3, false);
            reclineSet.append(4, false);
            reclineSet.append(5, false);
            for (HashMap<String, BluetoothGattCharacteristic> parsedChar : mGattCharacteristics) {
                if (parsedChar.containsKey(recline)) {
                    BluetoothGattCharacteristic matchedCharacteristic = parsedChar.get(recline);
                    mBluetoothLEService.readCharacteristic(matchedCharacteristic);
                    mBluetoothLEService.setCharacteristicNotification(matchedCharacteristic, true);
                    reclineSet.put(0, true);
                } else if (parsedChar.containsKey(lumbar)) {
                    BluetoothGattCharacteristic matchedCharacteristic = parsedChar.get(lumbar);
                    mBluetoothLEService.readCharacteristic(matchedCharacteristic);
                    mBluetoothLEService.setCharacteristicNotification(matchedCharacteristic, true);
                    reclineSet.put(1, true);
                } else if (parsedChar.containsKey(headRest)) {
                    BluetoothGattCharacteristic matchedCharacteristic = parsedChar.get(headRest);
                    mBluetoothLEService.readCharacteristic(matchedCharacteristic);
                    mBluetoothLEService.setCharacteristicNotification(matchedCharacteristic, true);
                    reclineSet.put(2, true);
                } else if (parsedChar.containsKey(home)) {
                    BluetoothGattCharacteristic matchedCharacteristic = parsedChar.get(home);
                    mBluetoothLEService.readCharacteristic(matchedCharacteristic);
                    mBluetoothLEService.setCharacteristicNotification(matchedCharacteristic, true);
                    reclineSet.put(3, true);
                } else if (parsedChar.containsKey(singleMemory)) {
                    BluetoothGattCharacteristic matchedCharacteristic = parsedChar.get(singleMemory);
                    mBluetoothLEService.readCharacteristic(matchedCharacteristic);
                    mBluetoothLEService.setCharacteristicNotification(matchedCharacteristic, true);
                    reclineSet.put(4, true);
                } else if (parsedChar.containsKey(multipleMemory)) {
                    BluetoothGattCharacteristic matchedCharacteristic = parsedChar.get(multipleMemory);
                    mBluetoothLEService.readCharacteristic(matchedCharacteristic);
                    mBluetoothLEService.setCharacteristicNotification(matchedCharacteristic, true);
                    reclineSet.put(5, true);
                }
            }
            // The recline fragment receives all six flags at once after the loop, so it sees the
            // complete set rather than one flag at a time.
            int pagerPos = savedServicesList.indexOf(SERVICE_RECLINE);
            ReclineFragment matchedFragment = (ReclineFragment) mPagerAdapter.getItem(pagerPos);
            matchedFragment.onCharacteristicDiscovery(reclineSet);
        } else if (service.equals(TAG_MASSAGE)) {
            String massageMode = ReclinerGattAttributes.lookupByName("MASSAGE_MODE_CHAR");
            String massageIntensity = ReclinerGattAttributes.lookupByName("MASSAGE_INTENSITY_CHAR");
            // For massage, flag 0 is mode and flag 1 is intensity.
            SparseBooleanArray massageSet = new SparseBooleanArray();
            massageSet.append(0, false);
            massageSet.append(1, false);
            for (HashMap<String, BluetoothGattCharacteristic> parsedChar : mGattCharacteristics) {
                if (parsedChar.containsKey(massageMode)) {
                    BluetoothGattCharacteristic matchedCharacteristic = parsedChar.get(massageMode);
                    mBluetoothLEService.readCharacteristic(matchedCharacteristic);
                    mBluetoothLEService.setCharacteristicNotification(matchedCharacteristic, true);
                    massageSet.put(0, true);
                } else if (parsedChar.containsKey(massageIntensity)) {
                    BluetoothGattCharacteristic matchedCharacteristic = parsedChar.get(massageIntensity);
                    mBluetoothLEService.readCharacteristic(matchedCharacteristic);
                    mBluetoothLEService.setCharacteristicNotification(matchedCharacteristic, true);
                    massageSet.put(1, true);
                }
            }
            int pagerPos = savedServicesList.indexOf(SERVICE_MASSAGE);
            MassageFragment matchedFragment = (MassageFragment) mPagerAdapter.getItem(pagerPos);
            matchedFragment.onCharacteristicDiscovery(massageSet);
        }
    }

    /**
     * Fragment to parent message indication for which fragment is being interacted with and sending said request to a characteristic write
     *
     * @param fragment tag of the control that was used
     * @param message  value chosen on that control
     */
    @Override
    public void onFragmentMessage(String fragment, Object message) {
        // A null tag or message makes the call do nothing. The message type depends on the tag: a
        // Boolean for cupholder cool and an Integer for every other control, so sending the wrong
        // type fails at the cast.
        if (fragment != null && message != null) {
            // Every write sends four bytes. Single-command controls set only byte 0 and leave
            // bytes 1 to 3 at zero. The array is shared by both memory writes below; the service
            // copies the bytes of each write when it queues it.
            byte[] data = new byte[4];
            // Each branch looks up one characteristic UUID by name and writes to every collected
            // map containing it. If the device never exposed that characteristic, nothing is
            // written.
            if (fragment.equals(TAG_CUPHOLDER_COOL)) {
                String cholderCool = ReclinerGattAttributes.lookupByName("CUP_HOLDER_COOL_CHAR");
                Log.i(TAG, fragment);
                for (HashMap<String, BluetoothGattCharacteristic> parsedChar : mGattCharacteristics) {
                    if (parsedChar.containsKey(cholderCool)) {
                        Log.i(fragment, "Characteristic found uuid: " + cholderCool);
                        BluetoothGattCharacteristic matchedCharacteristic = parsedChar.get(cholderCool);
                        // The two states each map to one fixed first byte. The cupholder, heat and
                        // massage writes pass false as the third argument, while all recline
                        // writes below pass true.
                        if ((boolean) message) {
                            data[0] = (byte) 0x5A;
                            mBluetoothLEService.writeCharacteristic(matchedCharacteristic, data, false);
                        } else {
                            data[0] = (byte) 0x5F;
                            mBluetoothLEService.writeCharacteristic(matchedCharacteristic, data, false);
                        }
                    }
                }
            } else if (fragment.equals(TAG_CUPHOLDER_LIGHT)) {
                String cholderLight = ReclinerGattAttributes.lookupByName("CUP_HOLDER_LIGHT_CHAR");
                for (HashMap<String, BluetoothGattCharacteristic> parsedChar : mGattCharacteristics) {
                    if (parsedChar.containsKey(cholderLight)) {
                        BluetoothGattCharacteristic matchedCharacteristic = parsedChar.get(cholderLight);
                        // Only the values 0 to 3 map to a byte, and any other value matches no
                        // case, so nothing is written.
                        switch ((int) message) {
                            case 0:
                                data[0] = (byte) 0x55;
                                mBluetoothLEService.writeCharacteristic(matchedCharacteristic, data, false);
                                break;
                            case 1:
                                data[0] = (byte) 0x50;
                                mBluetoothLEService.writeCharacteristic(matchedCharacteristic, data, false);
                                break;
                            case 2:
                                data[0] = (byte) 0x5A;
                                mBluetoothLEService.writeCharacteristic(matchedCharacteristic, data, false);
                                break;
                            case 3:
                                data[0] = (byte) 0x5F;
                                mBluetoothLEService.writeCharacteristic(matchedCharacteristic, data, false);
                                break;
                        }
                    }
                }
            } else if (fragment.equals(TAG_CUPHOLDER_RGB)) {
                String cholderRGB = ReclinerGattAttributes.lookupByName("CUP_HOLDER_RGB_CHAR");
                for (HashMap<String, BluetoothGattCharacteristic> parsedChar : mGattCharacteristics) {
                    if (parsedChar.containsKey(cholderRGB)) {
                        BluetoothGattCharacteristic matchedCharacteristic = parsedChar.get(cholderRGB);
                        // The first byte is a fixed 0x07, and the color's red, green and blue
                        // bytes follow, with the top alpha byte dropped. Example: 0xFF336699 gives
                        // {0x07, 0x33, 0x66, 0x99}; masking first keeps each shift result in 0 to
                        // 255.
                        data[0] = (byte) 0x07;
                        data[1] = (byte)((((int) message & 0x00FF0000) >> 16));
                        data[2] = (byte)((((int) message & 0x0000FF00) >> 8));
                        data[3] = (byte)(((int) message & 0x000000FF));
                        mBluetoothLEService.writeCharacteristic(matchedCharacteristic, data, false);
                    }
                }
            } else if (fragment.equals(TAG_HEAT_INTENSITY)) {
                Log.d(TAG, "Heat intensity BLE");
                String heatIntensity = ReclinerGattAttributes.lookupByName("HEAT_INTENSITY_CHAR");
                for (HashMap<String, BluetoothGattCharacteristic> parsedChar : mGattCharacteristics) {
                    if (parsedChar.containsKey(heatIntensity)) {
                        BluetoothGattCharacteristic matchedCharacteristic = parsedChar.get(heatIntensity);
                        Log.d(TAG, "Heat intensity chara found");
                        // Heat levels 0 to 3 each have their own first byte, and any other level
                        // writes nothing.
                        switch ((int) message) {
                            case 0:
                                data[0] = (byte) 0x49;
                                mBluetoothLEService.writeCharacteristic(matchedCharacteristic, data, false);
                                break;
                            case 1:
                                data[0] = (byte) 0x46;
                                mBluetoothLEService.writeCharacteristic(matchedCharacteristic, data, false);
                                break;
                            case 2:
                                data[0] = (byte) 0x43;
                                mBluetoothLEService.writeCharacteristic(matchedCharacteristic, data, false);
                                break;
                            case 3:
                                data[0] = (byte) 0x40;
                                mBluetoothLEService.writeCharacteristic(matchedCharacteristic, data, false);
                                break;
                        }
                    }
                }
            } else if (fragment.equals(TAG_MASSAGE_INTENSITY)) {
                Log.d(TAG, "Massage intensity BLE");
                String massageIntensity = ReclinerGattAttributes.lookupByName("MASSAGE_INTENSITY_CHAR");
                for (HashMap<String, BluetoothGattCharacteristic> parsedChar : mGattCharacteristics) {
                    if (parsedChar.containsKey(massageIntensity)) {
                        BluetoothGattCharacteristic matchedCharacteristic = parsedChar.get(massageIntensity);
                        // Massage intensity levels 0 to 3 map to four bytes, and other values are
                        // ignored.
                        switch ((int) message) {
                            case 0:
                                data[0] = (byte) 0x3C;
                                mBluetoothLEService.writeCharacteristic(matchedCharacteristic, data, false);
                                break;
                            case 1:
                                data[0] = (byte) 0x3A;
                                mBluetoothLEService.writeCharacteristic(matchedCharacteristic, data, false);
                                break;
                            case 2:
                                data[0] = (byte) 0x38;
                                mBluetoothLEService.writeCharacteristic(matchedCharacteristic, data, false);
                                break;
                            case 3:
                                data[0] = (byte) 0x36;
                                mBluetoothLEService.writeCharacteristic(matchedCharacteristic, data, false);
                                break;
                        }
                    }
                }
            } else if (fragment.equals(TAG_MASSAGE_MODE)) {
                Log.d(TAG, "Massage Mode BLE");
                String massageMode = ReclinerGattAttributes.lookupByName("MASSAGE_MODE_CHAR");
                for (HashMap<String, BluetoothGattCharacteristic> parsedChar : mGattCharacteristics) {
                    if (parsedChar.containsKey(massageMode)) {
                        BluetoothGattCharacteristic matchedCharacteristic = parsedChar.get(massageMode);
                        // Only three massage modes, 0 to 2, are mapped, so a value of 3 or more
                        // sends nothing.
                        switch ((int) message) {
                            case 0:
                                data[0] = (byte) 0x34;
                                mBluetoothLEService.writeCharacteristic(matchedCharacteristic, data, false);
                                break;
                            case 1:
                                data[0] = (byte) 0x30;
                                mBluetoothLEService.writeCharacteristic(matchedCharacteristic, data, false);
                                break;
                            case 2:
                                data[0] = (byte) 0x32;
                                mBluetoothLEService.writeCharacteristic(matchedCharacteristic, data, false);
                                break;
                        }
                    }
                }
            } else if (fragment.equals(TAG_RECLINE_HEADREST)) {
                Log.d(TAG, "Head Rest BLE");
                String headRest = ReclinerGattAttributes.lookupByName("HEAD_REST_CHAR");
                for (HashMap<String, BluetoothGattCharacteristic> parsedChar : mGattCharacteristics) {
                    if (parsedChar.containsKey(headRest)) {
                        BluetoothGattCharacteristic matchedCharacteristic = parsedChar.get(headRest);
                        // Head rest, lumbar and recline share the same three-way mapping. 0 and 1
                        // are explicit, and default catches every other value, so 2 and also 7 or
                        // -1 send 0x2A.
                        switch ((int) message) {
                            case 0:
                                data[0] = (byte) 0x20;
                                mBluetoothLEService.writeCharacteristic(matchedCharacteristic, data, true);
                                break;
                            case 1:
                                data[0] = (byte) 0x25;
                                mBluetoothLEService.writeCharacteristic(matchedCharacteristic, data, true);
                                break;
                            default:
                                data[0] = (byte) 0x2A;
                                mBluetoothLEService.writeCharacteristic(matchedCharacteristic, data, true);
                                break;
                        }
                    }
                }
            } else if (fragment.equals(TAG_RECLINE_LUMBAR)) {
                Log.d(TAG, "Lumbar BLE");
                String lumbar = ReclinerGattAttributes.lookupByName("LUMBAR_CHAR");
                for (HashMap<String, BluetoothGattCharacteristic> parsedChar : mGattCharacteristics) {
                    if (parsedChar.containsKey(lumbar)) {
                        BluetoothGattCharacteristic matchedCharacteristic = parsedChar.get(lumbar);
                        switch ((int) message) {
                            case 0:
                                data[0] = (byte) 0x20;
                                mBluetoothLEService.writeCharacteristic(matchedCharacteristic, data, true);
                                break;
                            case 1:
                                data[0] = (byte) 0x25;
                                mBluetoothLEService.writeCharacteristic(matchedCharacteristic, data, true);
                                break;
                            default:
                                data[0] = (byte) 0x2A;
                                mBluetoothLEService.writeCharacteristic(matchedCharacteristic, data, true);
                                break;
                        }
                    }
                }
            } else if (fragment.equals(TAG_RECLINE_RECLINE)) {
                Log.d(TAG, "Recline BLE");
                String recline = ReclinerGattAttributes.lookupByName("POWER_RECLINE_CHAR");
                for (HashMap<String, BluetoothGattCharacteristic> parsedChar : mGattCharacteristics) {
                    if (parsedChar.containsKey(recline)) {
                        BluetoothGattCharacteristic matchedCharacteristic = parsedChar.get(recline);
                        switch ((int) message) {
                            case 0:
                                data[0] = (byte) 0x20;
                                mBluetoothLEService.writeCharacteristic(matchedCharacteristic, data, true);
                                break;
                            case 1:
                                data[0] = (byte) 0x25;
                                mBluetoothLEService.writeCharacteristic(matchedCharacteristic, data, true);
                                break;
                            default:
                                data[0] = (byte) 0x2A;
                                mBluetoothLEService.writeCharacteristic(matchedCharacteristic, data, true);
                                break;
                        }
                    }
                }
            } else if (fragment.equals(TAG_RECLINE_HOME)) {
                Log.d(TAG, "Home BLE");
                String home = ReclinerGattAttributes.lookupByName("RECLINE_HOME_CHAR");
                for (HashMap<String, BluetoothGattCharacteristic> parsedChar : mGattCharacteristics) {
                    if (parsedChar.containsKey(home)) {
                        BluetoothGattCharacteristic matchedCharacteristic = parsedChar.get(home);
                        // Home has two outcomes: 0 sends 0x20, and any other value sends 0x25.
                        switch ((int) message) {
                            case 0:
                                data[0] = (byte) 0x20;
                                mBluetoothLEService.writeCharacteristic(matchedCharacteristic, data, true);
                                break;
                            default:
                                data[0] = (byte) 0x25;
                                mBluetoothLEService.writeCharacteristic(matchedCharacteristic, data, true);
                                break;
                        }
                    }
                }
            } else if (fragment.equals(TAG_RECLINE_MEMORY)) {
                Log.d(TAG, "Memory BLE");
                // One memory message writes to both memory characteristics in turn, multiple first
                // and then single, using the same value. Example: message 3 sends 0x2F to the
                // multiple memory characteristic and then 0x30 to the single one, because 3 falls
                // to its default.
                String multipleMemory = ReclinerGattAttributes.lookupByName("RECLINE_MULTIPLE_MEMORY_CHAR");
                for (HashMap<String, BluetoothGattCharacteristic> parsedChar : mGattCharacteristics) {
                    if (parsedChar.containsKey(multipleMemory)) {
                        BluetoothGattCharacteristic matchedCharacteristic = parsedChar.get(multipleMemory);
                        switch ((int) message) {
                            case 0:
                                data[0] = (byte) 0x20;
                                mBluetoothLEService.writeCharacteristic(matchedCharacteristic, data, true);
                                break;
                            case 1:
                                data[0] = (byte) 0x25;
                                mBluetoothLEService.writeCharacteristic(matchedCharacteristic, data, true);
                                break;
                            case 2:
                                data[0] = (byte) 0x2A;
                                mBluetoothLEService.writeCharacteristic(matchedCharacteristic, data, true);
                                break;
                            case 3:
                                data[0] = (byte) 0x2F;
                                mBluetoothLEService.writeCharacteristic(matchedCharacteristic, data, true);
                                break;
                            default:
                                data[0] = (byte) 0x30;
                                mBluetoothLEService.writeCharacteristic(matchedCharacteristic, data, true);
                                break;
                        }
                    }
                }
                // The same data array is reused here, so byte 0 is overwritten after the multiple
                // memory write has been issued, while bytes 1 to 3 are still zero.
                String singleMemory = ReclinerGattAttributes.lookupByName("RECLINE_SINGLE_MEMORY_CHAR");
                for (HashMap<String, BluetoothGattCharacteristic> parsedChar : mGattCharacteristics) {
                    if (parsedChar.containsKey(singleMemory)) {
                        BluetoothGattCharacteristic matchedCharacteristic = parsedChar.get(singleMemory);
                        switch ((int) message) {
                            case 0:
                                data[0] = (byte) 0x20;
                                mBluetoothLEService.writeCharacteristic(matchedCharacteristic, data, true);
                                break;
                            case 1:
                                data[0] = (byte) 0x25;
                                mBluetoothLEService.writeCharacteristic(matchedCharacteristic, data, true);
                                break;
                            default:
                                data[0] = (byte) 0x30;
                                mBluetoothLEService.writeCharacteristic(matchedCharacteristic, data, true);
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Required by OnFragmentInteractionListener, and a detach needs no action in this activity.
     */
    @Override
    public void onFragmentDetach(String tag) {

    }

    /**
     * Dialog to activity callback for the renaming of a chair; saves the new name and dismisses the rename dialog
     *
     * @param dTag       tag of the dialog sending the message
     * @param device     entry of device address and new name
     * @param request    request code of the dialog
     */
    @Override
    public void onDialogMessage(String dTag, Map.Entry<String, String> device, int request) {
        // Only the rename dialog's tag is handled; device carries the address as its key and the
        // new name as its value. The request code is not used.
        if (dTag.equals(TAG_RENAME)) {
            Log.d(TAG, "Renaming Chair");
            // The name is passed before the address here, the reverse of the entry's key and value
            // order.
            PreferenceSaver.addDevice(this, device.getValue(), device.getKey());
            // The map is reloaded so a later rename dialog is prefilled with the new name and the
            // onCreate check finds this address next time.
            savedDeviceList = PreferenceSaver.loadMap(this);
            ((TextView) findViewById(R.id.selected_device_name)).setText(device.getValue());
            FragmentManager fm = getFragmentManager();
            // The dialog is found by the same tag launchNameReclinerDialog used to show it. The
            // null check covers the case where it is no longer attached.
            NameReclinerFragment nameReclinerFragment = (NameReclinerFragment) fm.findFragmentByTag(TAG_RENAME);
            if (nameReclinerFragment != null) {
                nameReclinerFragment.dismiss();
            }
        }
    }

    /**
     * Routes data read back from a characteristic to the fragment of the service it belongs to
     *
     * @param data               the returned data
     * @param characteristicUUID UUID of the characteristic that returned it
     */
    private void sendMessageToFragment(String data, String characteristicUUID) {
        // Line breaks and spaces are removed first. Example: " 01 \n" becomes "01".
        data = data.replaceAll("(\\r|\\n)", "").replace(" ", "");
        // Anything still longer than two characters loses its first character, so "x05" becomes
        // "05" and "1234" becomes "234". Strings of two characters or fewer pass unchanged.
        if (data.length() > 2) {
            data = data.substring(1);
        }
        Log.i(TAG, "The return data: " + data);
        // The UUID is turned back into a characteristic name. An unrecognized UUID yields "Unknown
        // Service", which matches no case, so that data is dropped.
        String currentCharacteristic = ReclinerGattAttributes.lookup(characteristicUUID, "Unknown Service");
        // The three fragment types take routing data differently: cupholder gets a characteristic
        // name constant to tell its three controls apart, heat and massage get only the data, and
        // recline gets the raw UUID.
        switch(currentCharacteristic) {
            case "CUP_HOLDER_COOL_CHAR":
                // The position comes from savedServicesList, the same list that ordered the tabs.
                // getItem returns the adapter's cached instance, so the message reaches the
                // fragment the pager displays.
                int cupHolderPosition = savedServicesList.indexOf(SERVICE_CUPHOLDER);
                CupHolderFragment cupholderFrag = (CupHolderFragment) mPagerAdapter.getItem(cupHolderPosition);
                cupholderFrag.onActivityMessage(data, SERVICE_CUPHOLDER_COOL);
                break;
            case "CUP_HOLDER_LIGHT_CHAR":
                cupHolderPosition = savedServicesList.indexOf(SERVICE_CUPHOLDER);
                cupholderFrag = (CupHolderFragment) mPagerAdapter.getItem(cupHolderPosition);
                cupholderFrag.onActivityMessage(data, SERVICE_CUPHOLDER_LIGHT);
                break;
            case "CUP_HOLDER_RGB_CHAR":
                cupHolderPosition = savedServicesList.indexOf(SERVICE_CUPHOLDER);
                cupholderFrag = (CupHolderFragment) mPagerAdapter.getItem(cupHolderPosition);
                cupholderFrag.onActivityMessage(data, SERVICE_CUPHOLDER_RGB);
                break;
            case "HEAT_INTENSITY_CHAR":
                int heatPosition = savedServicesList.indexOf(SERVICE_HEAT);
                HeatFragment heatFrag = (HeatFragment) mPagerAdapter.getItem(heatPosition);
                heatFrag.onActivityMessage(data);
                break;
            case "MASSAGE_INTENSITY_CHAR":
                int massagePosition = savedServicesList.indexOf(SERVICE_MASSAGE);
                MassageFragment massageFrag = (MassageFragment) mPagerAdapter.getItem(massagePosition);
                massageFrag.onActivityMessage(data);
                break;
            case "MASSAGE_MODE_CHAR":
                massagePosition = savedServicesList.indexOf(SERVICE_MASSAGE);
                massageFrag = (MassageFragment) mPagerAdapter.getItem(massagePosition);
                massageFrag.onActivityMessage(data);
                break;
            case "POWER_RECLINE_CHAR":
                int reclinePosition = savedServicesList.indexOf(SERVICE_RECLINE);
                ReclineFragment reclineFrag = (ReclineFragment) mPagerAdapter.getItem(reclinePosition);
                reclineFrag.onActivityMessage(data, characteristicUUID);
                break;
            case "LUMBAR_CHAR":
                reclinePosition = savedServicesList.indexOf(SERVICE_RECLINE);
                reclineFrag = (ReclineFragment) mPagerAdapter.getItem(reclinePosition);
                reclineFrag.onActivityMessage(data, characteristicUUID);
                break;
            case "HEAD_REST_CHAR":
                reclinePosition = savedServicesList.indexOf(SERVICE_RECLINE);
                reclineFrag = (ReclineFragment) mPagerAdapter.getItem(reclinePosition);
                reclineFrag.onActivityMessage(data, characteristicUUID);
                break;
            case "RECLINE_HOME_CHAR":
                reclinePosition = savedServicesList.indexOf(SERVICE_RECLINE);
                reclineFrag = (ReclineFragment) mPagerAdapter.getItem(reclinePosition);
                reclineFrag.onActivityMessage(data, characteristicUUID);
                break;
            case "RECLINE_SINGLE_MEMORY_CHAR":
                reclinePosition = savedServicesList.indexOf(SERVICE_RECLINE);
                reclineFrag = (ReclineFragment) mPagerAdapter.getItem(reclinePosition);
                reclineFrag.onActivityMessage(data, characteristicUUID);
                break;
            case "RECLINE_MULTIPLE_MEMORY_CHAR":
                reclinePosition = savedServicesList.indexOf(SERVICE_RECLINE);
                reclineFrag = (ReclineFragment) mPagerAdapter.getItem(reclinePosition);
                reclineFrag.onActivityMessage(data, characteristicUUID);
                break;
        }
    }

    /**
     * The adapter here checks the name of the service at a position, and returns the matching fragment, created once and then reused
     */
    private class PagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Fixed at construction to the tab count. The pager reads it as the page count, and
         * getItem compares it with savedServicesList before indexing.
         */
        final int mNumOfTabs;
        /**
         * Each service gets one lazily created fragment that is kept for the life of the adapter.
         * That is why the activity can call getItem itself and still reach the fragment the pager
         * is showing.
         */
        Fragment recline;
        Fragment cupHolder;
        Fragment massage;
        Fragment heat;

        private PagerAdapter(FragmentManager fm, int numOfTabs) {
            super(fm);
            this.mNumOfTabs = numOfTabs;
        }

        @Override
        public Fragment getItem(int position) {
            // Tabs and list entries usually grow together. A name that ReclinerGattAttributes
            // knows but that is not one of the four services is added to the list without a tab,
            // which makes the counts differ, and then every position gets null.
            if (mNumOfTabs == savedServicesList.size()) {
                Log.i(TAG, "mPager GetItem service list size:" + savedServicesList.size());
                Log.i(TAG, "mPager GetItem position:" + position);
                // The service name at the position picks the fragment type. A repeated service
                // name returns the same cached instance at both positions.
                switch (savedServicesList.get(position)) {
                    case SERVICE_RECLINE:
                        if (recline == null) {
                            recline = new ReclineFragment();
                            return recline;
                        } else {
                            return recline;
                        }
                    case SERVICE_CUPHOLDER:
                        if (cupHolder == null) {
                            cupHolder = new CupHolderFragment();
                            return cupHolder;
                        } else {
                            return cupHolder;
                        }
                    case SERVICE_MASSAGE:
                        if (massage == null) {
                            massage = new MassageFragment();
                            return massage;
                        } else {
                            return massage;
                        }
                    case SERVICE_HEAT:
                        if (heat == null) {
                            heat = new HeatFragment();
                            return heat;
                        } else {
                            return heat;
                        }
                }
            } else {
                Log.e(TAG, "Num of tabs or services out of bounds");
            }
            // Reached when the counts differ or when the name at this position is not one of the
            // four services.
            return null;
        }

        @Override
        public int getCount() {
            return mNumOfTabs;
        }
    }

    /**
     * Matches the discovered services against the known ones, adding a tab and a services list entry for each match, then sets up the pager adapter for the matched tabs
     *
     * @param parsedServices services reported by the device
     */
    private void getServiceList(List<BluetoothGattService> parsedServices) {

        // Only services known to ReclinerGattAttributes count, and they are kept in the device's
        // discovery order. That order decides tab order, list order and which service parseGatt
        // queries first.
        for (BluetoothGattService gattService : parsedServices) {
            String uuid = gattService.getUuid().toString();
            String name = ReclinerGattAttributes.lookup(uuid, "Unknown Service");
            if (!name.equals("Unknown Service")) {
                //create new tab for service, and append service name onto array
                switch (name) {
                    case SERVICE_RECLINE:
                        mTabLayout.addTab(mTabLayout.newTab().setText(R.string.service_recline));
                        break;
                    case SERVICE_CUPHOLDER:
                        mTabLayout.addTab(mTabLayout.newTab().setText(R.string.service_cupholder));
                        break;
                    case SERVICE_MASSAGE:
                        mTabLayout.addTab(mTabLayout.newTab().setText(R.string.service_massage));
                        break;
                    case SERVICE_HEAT:
                        mTabLayout.addTab(mTabLayout.newTab().setText(R.string.service_heat));
                        break;
                }
                savedServicesList.add(name);

            } else {
                Log.d(TAG, "service was not a match: " + name);
            }
        }
        // The adapter is created only after every tab exists, because its page count is fixed to
        // the tab count at this moment.
        mPagerAdapter = new PagerAdapter(getFragmentManager(), mTabLayout.getTabCount());
        mPager.setAdapter(mPagerAdapter);
    }


    /**
     * Called after all services have been discovered from a scan, this will match subcharacteristics that are declared with each service, those matches will be stored for read and notification at a later time.
     */
    private void parseGatt() {
        // Characteristics are collected only from recognized services, and within those only
        // recognized characteristics are kept.
        for (BluetoothGattService gattService : mGattServices) {
            String uuid = gattService.getUuid().toString();
            Log.i(TAG, "Service UUID: " + uuid);
            final String name = ReclinerGattAttributes.lookup(uuid, "Unknown Service");
            if (!(name.equals("Unknown Service"))) {
                final List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
                for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                    // Each kept characteristic goes into its own single-entry map keyed by its
                    // UUID string. The query and write methods scan this list for a matching key.
                    HashMap<String, BluetoothGattCharacteristic> parsedChar = new HashMap<>();
                    // uuid is reused here for the characteristic's UUID, replacing the service
                    // UUID that was logged above.
                    uuid = gattCharacteristic.getUuid().toString();
                    String subName = ReclinerGattAttributes.lookup(uuid, "Unknown Characteristic");
                    if (!subName.equals("Unknown Characteristic")) {
                        parsedChar.put(uuid, gattCharacteristic);
                        mGattCharacteristics.add(parsedChar);
                    }
                }
            }
        }
        // The first service is queried directly because it is the page shown first. When only one
        // service exists, this is the only place its characteristics are read, since the tab
        // listener skips single-service lists.
        if (savedServicesList.size() >= 1) {
            String defaultService = savedServicesList.get(0);
            switch (defaultService) {
                case SERVICE_RECLINE:
                    currentFragment = TAG_RECLINE;
                    onCharacteristicQuery(currentFragment);
                    break;
                case SERVICE_CUPHOLDER:
                    currentFragment = TAG_CUPHOLDER;
                    onCharacteristicQuery(currentFragment);
                    break;
                case SERVICE_MASSAGE:
                    currentFragment = TAG_MASSAGE;
                    onCharacteristicQuery(currentFragment);
                    break;
                case SERVICE_HEAT:
                    currentFragment = TAG_HEAT;
                    onCharacteristicQuery(currentFragment);
                    break;
            }
        }
    }

    /**
     * Builds the IntentFilter for the GATT events broadcast by the Bluetooth LE service
     *
     * @return the filter for the GATT update receiver
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        // Four actions are registered, but the receiver has no branch for the connected action, so
        // those broadcasts arrive and are ignored.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
        return intentFilter;
    }

    /**
     * This method launches the rename Dialog fragment using SharedPreferences
     */
    private void launchNameReclinerDialog() {
        // The name argument is added only when a custom name is saved. The address is always
        // passed, and the index is always 0.
        NameReclinerFragment nameReclinerFragment = new NameReclinerFragment();
        Bundle args = new Bundle();
        if (savedDeviceList.containsKey(mDeviceAddress)) {
            String deviceName = savedDeviceList.get(mDeviceAddress);
            args.putString("name", deviceName);
        }
        args.putString("address", mDeviceAddress);
        args.putInt("index", 0);
        nameReclinerFragment.setArguments(args);
        // Showing the dialog under TAG_RENAME is what lets onDialogMessage find and dismiss it
        // after the name is saved.
        nameReclinerFragment.show(getFragmentManager(), TAG_RENAME);
    }
}
