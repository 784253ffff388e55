package com.telvevel.lfclive;

import java.util.concurrent.TimeUnit;

public class TimeUtils {

    private static final TimeUnit[] UNITS = {TimeUnit.DAYS, TimeUnit.HOURS, TimeUnit.MINUTES,
            TimeUnit.SECONDS, TimeUnit.MILLISECONDS};

    /**
     * Spells out millis from largest down to smallest, e.g. "1 hour 5 minutes ". Whatever exceeds
     * largest is counted in it, and units at zero are left out.
     */
    public static String formatMillis(long millis, TimeUnit largest, TimeUnit smallest) {
        StringBuilder text = new StringBuilder();
        for (TimeUnit unit : UNITS) {
            if (unit.compareTo(largest) > 0 || unit.compareTo(smallest) < 0) continue;
            long count = unit.convert(millis, TimeUnit.MILLISECONDS);
            millis -= TimeUnit.MILLISECONDS.convert(count, unit);
            if (count == 0) continue;
            String name = unit.name().toLowerCase();
            text.append(count).append(' ').append(count == 1 ? name.substring(0, name.length() - 1) : name).append(' ');
        }
        return text.toString();
    }
}
