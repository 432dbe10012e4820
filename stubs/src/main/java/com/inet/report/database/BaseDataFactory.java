// Stand-in for the platform's reporting engine, written from the program's calls; not the maker's code.
package com.inet.report.database;

import java.util.List;
import java.util.Map;

import com.inet.report.Datasource;
import com.inet.report.ReportException;
import com.inet.report.TableSource;

/**
 * A data factory that the program writes: it names its tables and columns and gives their rows.
 */
public abstract class BaseDataFactory implements DataFactory {

    /**
     * @return true if each report gets its own instance
     */
    public boolean getReportDataPerInstance() {
        return false;
    }

    /**
     * @param ds the data source
     * @param catalog the catalog, or null
     * @return the tables by name
     * @throws ReportException if they can't be read
     */
    public abstract Map<String, TableSourceInfo> getTableSourceInfos( Datasource ds, String catalog ) throws ReportException;

    @Override
    public abstract List<ColumnInfo> getColumns( TableSource ts ) throws ReportException;

    /**
     * @param ts a table source
     * @return its rows
     * @throws ReportException if they can't be read
     */
    public abstract TableData getTableSourceData( TableSource ts ) throws ReportException;
}
