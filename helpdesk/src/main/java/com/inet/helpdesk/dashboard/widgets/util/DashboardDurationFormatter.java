package com.inet.helpdesk.dashboard.widgets.util;

import java.util.function.Supplier;

/**
 * Shared duration formatting for dashboard table/KPI cells (HH:MM).
 */
public final class DashboardDurationFormatter {

    private DashboardDurationFormatter() {
    }

    /**
     * Formats a duration in (possibly fractional) minutes to HH:MM. Negative values are shown as 00:00.
     *
     * @param minutes duration in minutes
     * @return formatted string
     */
    public static String formatHoursMinutes( double minutes ) {
        // Rounds to the nearest whole minute first, then clamps negatives to zero. For example,
        // 125.6 becomes 126 and shows as 02:06, and -3 shows as 00:00.
        long totalMinutes = Math.max( 0, Math.round( minutes ) );
        // Hours do not wrap at 24, so 1500 minutes shows as 25:00.
        long hours = totalMinutes / 60;
        long remainingMinutes = totalMinutes % 60;
        return String.format( "%02d:%02d", hours, remainingMinutes );
    }

    /**
     * Wraps a formatted duration in a supplier for UI cells.
     *
     * @param minutes     duration in minutes
     * @param unitLabel   localized unit label (e.g. hrs.mins.)
     * @return supplier with HH:MM + unit suffix
     */
    public static Supplier<String> formatSupplier( double minutes, String unitLabel ) {
        // The text is built once here, so the supplier always returns the same string.
        String formattedValue = formatHoursMinutes( minutes ) + " " + unitLabel;
        return ( ) -> formattedValue;
    }
}
