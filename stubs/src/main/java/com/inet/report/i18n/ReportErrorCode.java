// Stand-in for the platform's reporting engine, written from the program's calls; not the maker's code.
package com.inet.report.i18n;

/**
 * Error codes of the reporting engine.
 */
public enum ReportErrorCode {
    /** a data source file can't be used */
    invalidDataSourceFile( 1500 ),
    /** a table doesn't exist */
    TableNotFound( 1502 );

    private final int number;

    ReportErrorCode( int number ) {
        this.number = number;
    }

    /**
     * @return the number of the error
     */
    public int getErrorCodeNumber() {
        return number;
    }
}
