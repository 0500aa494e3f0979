/*
 * Checks that UID.get packs the OS, volume serial and MAC address into one id that UID.decode
 * splits back, and decodes a fixed string into its parts.
 */
package com.ralsalix.commons.security.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.util.Map;

import org.junit.Test;

import com.ralsalix.commons.security.system.UID.Part;

public class UIDTest {

    @Test
    public void machineIdPacksOsVolumeSerialAndMac() {
        Map<Part, Object> parts = UID.decode(UID.get());
        int serial = SysInfo.getVolumeInformation();
        // Depends on the host: a zero serial fails, and the os check passes only where the OS part
        // equals SysInfo.WIN.
        assertNotEquals(0, serial);
        assertEquals(SysInfo.WIN, parts.get(Part.os));
        assertEquals(serial, parts.get(Part.vi));
        assertEquals(SysInfo.getMacAddress(), parts.get(Part.mac));
    }

    @Test
    public void decodeSplitsKnownParts() {
        Map<Part, Object> parts = UID.decode("123401");
        assertEquals(1, parts.get(Part.os));
        assertEquals(0x1234, parts.get(Part.vi));
        assertEquals(0L, parts.get(Part.mac));
    }
}
