package com.selrolio.chaircontrol.libs;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the custom names of the chairs in SharedPreferences, one entry per chair: its address as
 * the key and its custom name as the value.
 */
public class PreferenceSaver {
    private static final String PREFS_NAME = "SavedDevicePrefs";

    /**
     * @return the saved chairs, address to custom name
     */
    public static Map<String, String> loadMap(Context context) {
        Map<String, String> devices = new HashMap<>();
        for (Map.Entry<String, ?> device : preferences(context).getAll().entrySet()) {
            devices.put(device.getKey(), (String) device.getValue());
        }
        return devices;
    }

    /**
     * Saves the chair's custom name, replacing any name saved before for that address.
     */
    public static void addDevice(Context context, String name, String address) {
        preferences(context).edit().putString(address, name).apply();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
