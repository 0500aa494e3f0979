/*
 * JNA mapping of the Windows GetVolumeInformationA call; the one-element int arrays receive the
 * serial number, maximum component length and flags.
 */
package com.ralsalix.commons.security.system;

import com.sun.jna.Library;

public interface Kernel32 extends Library {

    public boolean GetVolumeInformationA(String lpRootPathName, byte[] lpVolumeNameBuffer, int nVolumeNameSize,
            int[] lpVolumeSerialNumber, int[] lpMaximumComponentLength, int[] lpFileSystemFlags,
            byte[] lpFileSystemNameBuffer, int nFileSystemNameSize);
}
