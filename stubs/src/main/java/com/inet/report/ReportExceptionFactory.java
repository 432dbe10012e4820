// Stand-in for the platform's reporting engine, written from the program's calls; not the maker's code.
package com.inet.report;

import com.inet.report.i18n.ReportErrorCode;

/**
 * Creates the exceptions of the reporting engine.
 */
public final class ReportExceptionFactory {

    private ReportExceptionFactory() {
    }

    /**
     * @param cause what failed
     * @return the exception
     */
    public static ReportException createReportExceptionWithCause( Throwable cause ) {
        return new ReportException( String.valueOf( cause.getMessage() ), 0, cause );
    }

    /**
     * @param code the error
     * @param args the values of the message
     * @return the exception
     */
    public static ReportException createReportException( ReportErrorCode code, Object... args ) {
        StringBuilder msg = new StringBuilder( code.name() );
        for( Object arg : args ) {
            msg.append( ' ' ).append( arg );
        }
        return new ReportException( msg.toString(), code.getErrorCodeNumber() );
    }
}
