/*
 * Checks how VersionUtils reads version strings into four numbers and decides when a server
 * version should prompt an upgrade.
 */
package com.renlelia.qixin.utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The upgrade prompt: which server versions count as new for the installed app. */
@RunWith(RobolectricTestRunner.class)
public class VersionUtilsTest {

    @Test
    public void anyDifferenceFromTheInstalledVersionAsksForUpgradeExcept160() {
        // Text after a space and a leading V are dropped, a missing fourth part is 0, parts past
        // the fourth are cut, and fewer than three parts give all zeros.
        assertArrayEquals(new int[] {2, 3, 1, 0}, VersionUtils.getAppVersionCode("2.3.1 b5"));
        assertArrayEquals(new int[] {1, 2, 3, 4}, VersionUtils.getAppVersionCode("V1.2.3.4.5"));
        assertArrayEquals(new int[] {0, 0, 0, 0}, VersionUtils.getAppVersionCode("2.3"));
        assertTrue(VersionUtils.compareVer(new int[] {2, 3, 1, 0}, new int[] {2, 3, 2, 0}));
        assertTrue(VersionUtils.compareVer(new int[] {2, 3, 1, 0}, new int[] {2, 3, 0, 0}));
        assertFalse(VersionUtils.compareVer(new int[] {2, 3, 1, 0}, new int[] {2, 3, 1, 0}));
        // An older version also counts as new, except a 1.6.0.x server version, which gives false
        // against 2.3.1.0.
        assertFalse(VersionUtils.compareVer(new int[] {2, 3, 1, 0}, new int[] {1, 6, 0, 9}));

        String installed = VersionUtils.getAppVersionName(RuntimeEnvironment.getApplication());
        assertFalse(VersionUtils.needUpgrade(RuntimeEnvironment.getApplication(), installed));
        int[] v = VersionUtils.getAppVersionCode(installed);
        // Raising the third part of the installed version by one is enough to ask for an upgrade.
        assertTrue(VersionUtils.needUpgrade(RuntimeEnvironment.getApplication(), v[0] + "." + v[1] + "." + (v[2] + 1)));
    }
}
