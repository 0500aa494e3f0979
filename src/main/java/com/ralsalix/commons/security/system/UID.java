/*
 * Packs the OS code, volume serial and MAC number from SysInfo into one number and renders it as
 * hexadecimal; decode reverses the packing by masking and shifting the same bit ranges.
 */
package com.ralsalix.commons.security.system;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

public class UID {

    enum Part {
        vi, mac, os
    }

    /**
     * Masks for the low 32 and low 8 bits, used by decode to cut out each field.
     */
    private static final BigInteger B32 = new BigInteger("FFFFFFFF", 16);
    private static final BigInteger B8 = new BigInteger("FF", 16);

    public static String get() {

        int os = SysInfo.WIN;
        int vi = SysInfo.getVolumeInformation();
        long mac = SysInfo.getMacAddress();

        // bits 0-7: os, bits 8-39: volume serial, bits 40 and up: MAC address
        BigInteger r = new BigInteger(Integer.toString(os));
        r = r.or(new BigInteger(Integer.toString(vi)).shiftLeft(8));
        // For example, os=1, vi=0x10 and mac=0x2 give 0x02_00000010_01, printed as "20000001001".
        r = r.or(new BigInteger(Long.toString(mac)).shiftLeft(40));

        return r.toString(16);
    }
    
    public static Map<Part,Object> decode(String uid){
    	Map<Part,Object> result = new HashMap<Part, Object>();
    	BigInteger b = new BigInteger(uid,16);
    	// Fields are read lowest first, each shift dropping the part just taken.
    	result.put(Part.os, b.and(B8).intValue());
    	b = b.shiftRight(8);
    	result.put(Part.vi, b.and(B32).intValue());
    	b = b.shiftRight(32);
    	result.put(Part.mac, b.longValue());
    	return result;
    }
}
