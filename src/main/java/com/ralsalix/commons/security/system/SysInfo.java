/*
 * Collects machine-specific numbers: a fixed OS code, the serial number of the C: volume read
 * through the Windows kernel32 API via JNA, and the hardware address of the first network
 * interface whose name starts with "eth". Both lookups pass their number through Math.abs and
 * return 0 when nothing usable is found.
 */
package com.ralsalix.commons.security.system;

import com.sun.jna.Native;

import java.math.BigInteger;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

import org.apache.commons.lang.StringUtils;

public class SysInfo {

	public static final int WIN = 1, LINUX = 2, OSX = 3;

	/**
	 * Returns WIN on every call, without inspecting the running platform.
	 */
	public static int getOs() {
		return WIN;
	}

	public static int getVolumeInformation() {
		Kernel32 kernel32 = Native.loadLibrary("kernel32", Kernel32.class);
        String path = "c:\\";
        byte[] volName = new byte[256];
        byte[] fsName = new byte[256];
        // One-element arrays act as out-parameters that the native call fills in.
        int[] volSerNbr = new int[1];
        int[] maxCompLen = new int[1];
        int[] fileSysFlags = new int[1];
        boolean rc = kernel32.GetVolumeInformationA(path, volName, 256, volSerNbr, maxCompLen, fileSysFlags, fsName,
                256);
        // A false result from the native call yields 0 instead of the serial.
        return Math.abs(rc ? volSerNbr[0] : 0);
	}

	public static long getMacAddress() {
		try {
			Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
			while (networkInterfaces.hasMoreElements()) {
				NetworkInterface networkInterface = networkInterfaces.nextElement();
				if (StringUtils.startsWithIgnoreCase(networkInterface.getName(), "eth")) {
					byte[] hardwareAddress = networkInterface.getHardwareAddress();
					// Interfaces without a hardware address are skipped; BigInteger reads the
					// bytes as a signed big-endian number, so abs keeps it non-negative.
					if (hardwareAddress != null && hardwareAddress.length > 0)
						return Math.abs(new BigInteger(hardwareAddress).longValue());
				}
			}
		} catch (SocketException e) {
			e.printStackTrace();
		}
		// Reached when no "eth" interface had an address or enumeration threw.
		return 0;
	}

}
