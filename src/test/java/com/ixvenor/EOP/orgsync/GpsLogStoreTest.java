/*
 * Checks how the per-user GPS log store groups timestamps into daily windows that run from 06:00
 * to 06:00 the next morning. A window returns only its earliest and latest log, and an ISO time
 * with a T and a Z suffix comes back in the plain space-separated form.
 */
package com.ixvenor.EOP.orgsync;

import static org.junit.Assert.assertEquals;

import com.briroza.platform.innerea.db.DBManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GpsLogStoreTest {

    /** B9: a 06:00-06:00 window keeps its first and latest log; ISO times are stored plainly. */
    @Test
    public void windowKeepsFirstAndLatestLog() {
        DBManager store = new DBManager(RuntimeEnvironment.getApplication(), "u1001");
        store.insertGPSLog("2024-05-01 08:00:00");
        // Neither first nor latest in its window, so it is left out of the result.
        store.insertGPSLog("2024-05-01 12:00:00");
        // Expected back as 17:30 in the plain form, with no shift from the Z suffix.
        store.insertGPSLog("2024-05-01T17:30:00.000Z");
        assertEquals(Arrays.asList("2024-05-01 08:00:00", "2024-05-01 17:30:00"), store.getLogByDay("2024-05-01"));
    }

    /** Logs from 00:00 to 06:00 belong to the window that began at 06:00 the day before. */
    @Test
    public void earlyMorningLogsCountInThePreviousDaysWindow() {
        DBManager store = new DBManager(RuntimeEnvironment.getApplication(), "u1001");
        store.insertGPSLog("2024-05-01 08:00:00");
        store.insertGPSLog("2024-05-02 02:00:00");
        store.insertGPSLog("2024-05-02 05:00:00");
        store.insertGPSLog("2024-05-02 07:00:00");
        // The 02:00 and 05:00 logs fall before the next 06:00, so they join the earlier window, of
        // which 05:00 is the latest. The 07:00 log starts the next window on its own.
        assertEquals(Arrays.asList("2024-05-01 08:00:00", "2024-05-02 05:00:00"), store.getLogByDay("2024-05-01"));
        assertEquals(Arrays.asList("2024-05-02 07:00:00"), store.getLogByDay("2024-05-02"));
    }
}
