/*
 * Checks that the name and UUID lookups of ReclinerGattAttributes invert each other for every
 * listed name, and that unknown keys fall back.
 */
package com.selrolio.chaircontrol.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.util.UUID;

public class ReclinerGattAttributesTest {
    /**
     * Every name in the attribute table, services and characteristics alike.
     */
    private static final String[] NAMES = {"POWER_RECLINE_SERVICE", "POWER_RECLINE_CHAR", "LUMBAR_CHAR", "HEAD_REST_CHAR",
            "RECLINE_HOME_CHAR", "RECLINE_SINGLE_MEMORY_CHAR", "RECLINE_MULTIPLE_MEMORY_CHAR", "CUP_HOLDER_SERVICE",
            "CUP_HOLDER_COOL_CHAR", "CUP_HOLDER_LIGHT_CHAR", "CUP_HOLDER_RGB_CHAR", "MASSAGE_SERVICE",
            "MASSAGE_INTENSITY_CHAR", "MASSAGE_MODE_CHAR", "HEAT_SERVICE", "HEAT_INTENSITY_CHAR"};

    @Test
    public void everyNameMapsToItsOwnUuidAndBack() {
        for (String name : NAMES) {
            String uuid = ReclinerGattAttributes.lookupByName(name);
            // The activity and ReclineFragment compare it with UUID.toString() of the chair's attributes.
            assertEquals(UUID.fromString(uuid).toString(), uuid);
            // Round trip: the default would come back only if the UUID were unknown.
            assertEquals(name, ReclinerGattAttributes.lookup(uuid, "Unknown Characteristic"));
        }
    }

    @Test
    public void unknownUuidsAndNamesFindNothing() {
        // 0x1800 is the standard Generic Access service, which the table does not hold, so the
        // given default comes back.
        assertEquals("Unknown Service", ReclinerGattAttributes.lookup("00001800-0000-1000-8000-00805f9b34fb", "Unknown Service"));
        assertNull(ReclinerGattAttributes.lookupByName("Unknown Service"));
    }
}
