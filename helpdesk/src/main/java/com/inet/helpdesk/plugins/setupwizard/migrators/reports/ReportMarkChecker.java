package com.inet.helpdesk.plugins.setupwizard.migrators.reports;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.annotation.Nonnull;

/**
 * Checks whether a report still carries the mark of the reports that are shipped with the program, that is whether
 * the user has not changed it. A report file is a ZIP archive; the mark is its entry "i-net mark".
 */
public class ReportMarkChecker {

    private static final String MARK_ENTRY_NAME = "i-net mark";

    private ReportMarkChecker() {
    }

    /**
     * @param source the report
     * @return true if the report carries the mark; a report that can not be read counts as unmarked
     */
    public static boolean hasMark( @Nonnull ReportSource source ) {
        try( InputStream input = source.openInputStream(); ZipInputStream zip = new ZipInputStream( input ) ) {
            for( ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry() ) {
                if( MARK_ENTRY_NAME.equals( entry.getName() ) ) {
                    return true;
                }
            }
            return false;
        } catch( IOException e ) {
            return false;
        }
    }
}
