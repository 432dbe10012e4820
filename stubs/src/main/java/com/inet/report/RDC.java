// Stand-in for the platform's reporting engine, written from the program's calls; not the maker's code.
package com.inet.report;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Properties;

/**
 * Creates, loads and saves reports. The stand-in has no report file format: only empty reports can be made.
 */
public final class RDC {

    private RDC() {
    }

    /**
     * @param exportFormat the format of the output
     * @return a new empty report
     */
    public static Engine createEmptyEngine( String exportFormat ) {
        return new Engine( exportFormat );
    }

    /**
     * @param file a report file
     * @param exportFormat the format of the output
     * @return the report
     * @throws ReportException always: the report file format is not available
     */
    public static Engine loadEngine( File file, String exportFormat ) throws ReportException {
        throw ReportExceptionFactory.engineNotAvailable();
    }

    /**
     * @param url the URL of a report file, or null
     * @param input the report file
     * @param exportFormat the format of the output
     * @param props properties of the report, or null
     * @return the report
     * @throws ReportException always: the report file format is not available
     */
    public static Engine loadEngine( URL url, InputStream input, String exportFormat, Properties props ) throws ReportException {
        throw ReportExceptionFactory.engineNotAvailable();
    }

    /**
     * @param file where to
     * @param engine the report
     * @throws ReportException always: the report file format is not available
     */
    public static void saveEngine( File file, Engine engine ) throws ReportException {
        throw ReportExceptionFactory.engineNotAvailable();
    }

    /**
     * @param out where to
     * @param engine the report
     * @throws ReportException always: the report file format is not available
     */
    public static void saveEngine( OutputStream out, Engine engine ) throws ReportException {
        throw ReportExceptionFactory.engineNotAvailable();
    }
}
