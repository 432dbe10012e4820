// Stand-in for the platform's reporting engine, written from the program's calls; not the maker's code.
package com.inet.report.database;

/**
 * The rows of a table source.
 */
public class TableData {

    private final SimpleResultSet resultSet;

    /**
     * @param resultSet the rows
     */
    public TableData( SimpleResultSet resultSet ) {
        this.resultSet = resultSet;
    }

    /**
     * @return the rows
     */
    public SimpleResultSet getResultSet() {
        return resultSet;
    }
}
