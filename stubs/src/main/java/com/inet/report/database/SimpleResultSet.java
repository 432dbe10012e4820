// Stand-in for the platform's reporting engine, written from the program's calls; not the maker's code.
package com.inet.report.database;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Rows in memory for the reporting engine: named columns, and rows of values.
 */
public class SimpleResultSet {

    private final String[] columnNames;

    private final List<Object[]> rows = new ArrayList<>();

    private int current = -1;

    /**
     * @param columnNames the names of the columns
     */
    public SimpleResultSet( String[] columnNames ) {
        this.columnNames = columnNames;
    }

    /**
     * @return the rows, to be filled in place
     */
    public List<Object[]> getAllRows() {
        return rows;
    }

    /**
     * @return the count of rows
     */
    public int getRowCount() {
        return rows.size();
    }

    /**
     * Moves to the next row.
     * @return false if there is none
     * @throws SQLException if the rows can't be read
     */
    public boolean next() throws SQLException {
        if( current + 1 < rows.size() ) {
            current++;
            return true;
        }
        return false;
    }

    /**
     * @param columnIndex the column, from 1
     * @return the value of the current row
     * @throws SQLException if there is no current row or column
     */
    public Object getObject( int columnIndex ) throws SQLException {
        if( current < 0 || current >= rows.size() ) {
            throw new SQLException( "No current row" );
        }
        Object[] row = rows.get( current );
        if( columnIndex < 1 || columnIndex > columnNames.length ) {
            throw new SQLException( "No column " + columnIndex + " in " + Arrays.toString( columnNames ) );
        }
        return columnIndex <= row.length ? row[columnIndex - 1] : null;
    }
}
