/*
 * Remounts /system through busybox under su; the result is true only when that shell exits 0.
 */
package com.zenrirel.pimpmyrom.util;

public class Helpers {

    /** Remounts /system as root, "rw" (read-write) or "ro" (read-only). */
    public static boolean getMount(String mount) {
        return new CMDProcessor().su.runWaitFor("busybox mount -o remount," + mount + " /system").success();
    }
}
