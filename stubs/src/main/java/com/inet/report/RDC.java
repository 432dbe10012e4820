// Stand-in for the platform's reporting engine, written from the program's calls; not the maker's code.
package com.inet.report;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

/**
 * Creates, loads and saves reports; a report file of the stand-in holds a plain definition, see {@link Engine}.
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
     * @throws ReportException if it can't be read
     */
    public static Engine loadEngine( File file, String exportFormat ) throws ReportException {
        Engine engine = new Engine( exportFormat );
        try {
            engine.setReportFile( file.isFile() ? file.toURI().toURL() : null );
        } catch( MalformedURLException e ) {
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }
        return engine;
    }

    /**
     * @param url the URL of a report file, or null
     * @param input the report file
     * @param exportFormat the format of the output
     * @param props properties of the report, or null
     * @return the report
     * @throws ReportException if it can't be read
     */
    public static Engine loadEngine( URL url, InputStream input, String exportFormat, Properties props ) throws ReportException {
        Engine engine = new Engine( exportFormat );
        try {
            engine.load( input );
        } catch( IOException e ) {
            throw new ReportException( "The report file " + url + " can't be read: " + e, 0, e );
        }
        return engine;
    }

    /**
     * @param file where to
     * @param engine the report
     * @throws ReportException if it can't be written
     */
    public static void saveEngine( File file, Engine engine ) throws ReportException {
        try( OutputStream out = new FileOutputStream( file ) ) {
            engine.save( out );
        } catch( IOException e ) {
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }
    }

    /**
     * @param out where to
     * @param engine the report
     * @throws ReportException if it can't be written
     */
    public static void saveEngine( OutputStream out, Engine engine ) throws ReportException {
        try {
            engine.save( out );
        } catch( IOException e ) {
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }
    }
}
