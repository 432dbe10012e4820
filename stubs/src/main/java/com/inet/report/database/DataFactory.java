// Stand-in for the platform's reporting engine, written from the program's calls; not the maker's code.
package com.inet.report.database;

import java.util.List;

import com.inet.report.ReportException;
import com.inet.report.TableSource;

/**
 * Gives the tables and rows of a data source.
 */
public interface DataFactory {

    /**
     * @param ts a table source
     * @return its columns
     * @throws ReportException if they can't be read
     */
    List<ColumnInfo> getColumns( TableSource ts ) throws ReportException;
}
