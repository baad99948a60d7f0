/*
 * Shadows ActivityManager so that getProcessMemoryInfo returns one filled entry for each requested
 * pid, in the same order. Every entry carries the same figure, the test JVM's used heap, whatever
 * the pid. Everything else comes from the Robolectric shadow it extends.
 */
package com.renlelia.qixin.host;

import android.app.ActivityManager;
import android.os.Debug;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

/**
 * The device's ActivityManager as the host gives it: Robolectric's, plus the memory figures of a process,
 * which Robolectric leaves unanswered (null) where a device answers one entry a process.
 */
@Implements(ActivityManager.class)
public class DeviceActivityManager extends ShadowActivityManager {

    @Implementation
    protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
        Runtime rt = Runtime.getRuntime();
        Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
        for (int i = 0; i < pids.length; i++) {
            infos[i] = new Debug.MemoryInfo();
            // Used heap in KiB: with 64 MiB total and 16 MiB free, (67108864 - 16777216) / 1024 =
            // 49152.
            infos[i].dalvikPrivateDirty = (int) ((rt.totalMemory() - rt.freeMemory()) / 1024);
            // PSS gets the same number; every other field keeps its default.
            infos[i].dalvikPss = infos[i].dalvikPrivateDirty;
        }
        return infos;
    }
}
