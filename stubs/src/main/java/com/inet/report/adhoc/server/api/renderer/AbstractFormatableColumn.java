// Stand-in for the platform's ad hoc reporting API, written from the program's calls; not the maker's code.
package com.inet.report.adhoc.server.api.renderer;

/**
 * A column of the ad hoc renderer with a value format.
 */
public abstract class AbstractFormatableColumn {

    /** The formats of the values. */
    public enum ValueFormat {
        /** the default of the type */
        DEFAULT,
        /** integer with grouping */
        NUMBER_FORMAT_INTEGER,
        /** integer without grouping */
        NUMBER_FORMAT_INTEGER_PLAIN,
        /** number with fraction */
        NUMBER_FORMAT_FRACTIONAL,
        /** currency */
        NUMBER_FORMAT_CURRENCY,
        /** medium date */
        DATE_FORMAT_MEDIUM,
        /** short date and time */
        DATETIME_FORMAT_SHORT
    }

    private final String key;

    private final ValueFormat format;

    /**
     * @param key the key of the column, "table.column"
     * @param format the format of the values
     */
    protected AbstractFormatableColumn( String key, ValueFormat format ) {
        this.key = key;
        this.format = format == null ? ValueFormat.DEFAULT : format;
    }

    /**
     * @return the key of the column
     */
    public String getKey() {
        return key;
    }
}
