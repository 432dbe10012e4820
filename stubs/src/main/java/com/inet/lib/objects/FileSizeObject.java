// Stand-in for the platform's readable file size, written from the program's calls; not the maker's code.
package com.inet.lib.objects;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * A file size that prints itself in B, KB, MB or GB.
 */
public class FileSizeObject {

    private final long   size;

    private final Locale locale;

    /**
     * @param size the size in bytes
     * @param locale the locale of the number format
     */
    public FileSizeObject( long size, Locale locale ) {
        this.size = size;
        this.locale = locale == null ? Locale.getDefault() : locale;
    }

    @Override
    public String toString() {
        String[] units = { "B", "KB", "MB", "GB", "TB" };
        double value = size;
        int unit = 0;
        while( value >= 1024 && unit < units.length - 1 ) {
            value /= 1024;
            unit++;
        }
        NumberFormat format = NumberFormat.getNumberInstance( locale );
        format.setMaximumFractionDigits( unit == 0 ? 0 : 1 );
        return format.format( value ) + " " + units[unit];
    }
}
