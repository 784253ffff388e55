/*
 * Checks TimeUtils.formatMillis on fixed durations, comparing trimmed text so spacing around the
 * result doesn't matter.
 */
package com.telvevel.lfclive;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class TimeUtilsTest {

    static String ago(long seconds, TimeUnit largest) {
        // Seconds become milliseconds, with SECONDS as the smallest unit shown.
        return TimeUtils.formatMillis(seconds * 1000, largest, TimeUnit.SECONDS).trim();
    }

    @Test
    public void spellsOutUnitsFromLargestDown() {
        assertEquals("1 hour 5 minutes", ago(65 * 60, TimeUnit.HOURS));
        // There are no minutes here, so that unit is skipped, and a count of one takes the
        // singular.
        assertEquals("2 hours 1 second", ago(2 * 3600 + 1, TimeUnit.HOURS));
        assertEquals("25 minutes 30 seconds", ago(25 * 60 + 30, TimeUnit.MINUTES));
    }

    @Test
    public void foldsWhatExceedsLargestIntoIt() {
        assertEquals("90 minutes", ago(90 * 60, TimeUnit.MINUTES));
        // 26 hours stays in hours because HOURS is the largest unit allowed.
        assertEquals("26 hours", ago(26 * 3600, TimeUnit.HOURS));
    }

    @Test
    public void leavesOutUnitsBelowSmallest() {
        // 61500 ms is 1 minute 1.5 seconds; the seconds fall below MINUTES and are dropped.
        assertEquals("1 minute", TimeUtils.formatMillis(61500, TimeUnit.MINUTES, TimeUnit.MINUTES).trim());
    }
}
