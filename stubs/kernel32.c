/*
 * Stand-in for Windows' kernel32 on Linux, so that SysInfo can load "kernel32" through JNA here.
 * It holds only GetVolumeInformationA: any drive root, such as c:\, stands for "/", and the volume
 * serial is the file system id of "/" as statvfs gives it. On Windows the real kernel32 is used.
 */
#include <sys/statvfs.h>

int GetVolumeInformationA(const char *rootPathName, char *volumeNameBuffer, int volumeNameSize,
        int *volumeSerialNumber, int *maximumComponentLength, int *fileSystemFlags,
        char *fileSystemNameBuffer, int fileSystemNameSize)
{
    struct statvfs fs;

    if (statvfs("/", &fs) != 0) {
        return 0;
    }
    *volumeSerialNumber = (int) fs.f_fsid;
    return 1;
}
