// Stand-in for the platform's reporting engine, written from the program's calls; not the maker's code.
package com.inet.report.chart.format;

import java.text.DateFormat;
import java.util.Locale;

/**
 * Date formats of charts.
 */
public final class DateTimeFormat {

    private DateTimeFormat() {
    }

    /**
     * @param dateStyle the style of the date, see {@link DateFormat}
     * @param timeStyle the style of the time, see {@link DateFormat}
     * @param locale the locale
     * @return the format
     */
    public static DateFormat getDateTimeInstance( int dateStyle, int timeStyle, Locale locale ) {
        return DateFormat.getDateTimeInstance( dateStyle, timeStyle, locale );
    }
}
