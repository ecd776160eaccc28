package com.selrolio.chaircontrol.data;

import java.util.HashMap;
import java.util.Map;

/**
 * The chair's GATT services and characteristics, by UUID string in UUID.toString()'s lower-case
 * form. The UUIDs are fixed 128-bit values chosen for this app.
 */
public class ReclinerGattAttributes {
    private static final HashMap<String, String> attributes = new HashMap<>();

    static {
        attributes.put("5e1c0100-7a2b-4c3d-9e8f-1a2b3c4d5e6f", "POWER_RECLINE_SERVICE");
        attributes.put("5e1c0101-7a2b-4c3d-9e8f-1a2b3c4d5e6f", "POWER_RECLINE_CHAR");
        attributes.put("5e1c0102-7a2b-4c3d-9e8f-1a2b3c4d5e6f", "LUMBAR_CHAR");
        attributes.put("5e1c0103-7a2b-4c3d-9e8f-1a2b3c4d5e6f", "HEAD_REST_CHAR");
        attributes.put("5e1c0104-7a2b-4c3d-9e8f-1a2b3c4d5e6f", "RECLINE_HOME_CHAR");
        attributes.put("5e1c0105-7a2b-4c3d-9e8f-1a2b3c4d5e6f", "RECLINE_SINGLE_MEMORY_CHAR");
        attributes.put("5e1c0106-7a2b-4c3d-9e8f-1a2b3c4d5e6f", "RECLINE_MULTIPLE_MEMORY_CHAR");
        attributes.put("5e1c0200-7a2b-4c3d-9e8f-1a2b3c4d5e6f", "CUP_HOLDER_SERVICE");
        attributes.put("5e1c0201-7a2b-4c3d-9e8f-1a2b3c4d5e6f", "CUP_HOLDER_COOL_CHAR");
        attributes.put("5e1c0202-7a2b-4c3d-9e8f-1a2b3c4d5e6f", "CUP_HOLDER_LIGHT_CHAR");
        attributes.put("5e1c0203-7a2b-4c3d-9e8f-1a2b3c4d5e6f", "CUP_HOLDER_RGB_CHAR");
        attributes.put("5e1c0300-7a2b-4c3d-9e8f-1a2b3c4d5e6f", "MASSAGE_SERVICE");
        attributes.put("5e1c0301-7a2b-4c3d-9e8f-1a2b3c4d5e6f", "MASSAGE_INTENSITY_CHAR");
        attributes.put("5e1c0302-7a2b-4c3d-9e8f-1a2b3c4d5e6f", "MASSAGE_MODE_CHAR");
        attributes.put("5e1c0400-7a2b-4c3d-9e8f-1a2b3c4d5e6f", "HEAT_SERVICE");
        attributes.put("5e1c0401-7a2b-4c3d-9e8f-1a2b3c4d5e6f", "HEAT_INTENSITY_CHAR");
    }

    /**
     * @return the name of the service or characteristic with this UUID, or defaultName for an
     * unknown UUID
     */
    public static String lookup(String uuid, String defaultName) {
        String name = attributes.get(uuid);
        return name == null ? defaultName : name;
    }

    /**
     * @return the UUID string of the service or characteristic with this name, or null for an
     * unknown name
     */
    public static String lookupByName(String name) {
        for (Map.Entry<String, String> attribute : attributes.entrySet()) {
            if (attribute.getValue().equals(name)) {
                return attribute.getKey();
            }
        }
        return null;
    }
}
