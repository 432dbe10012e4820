// Stand-in for the platform's reporting engine, written from the program's calls; not the maker's code.
package com.inet.report;

import java.util.Collections;
import java.util.List;

import com.inet.report.database.ColumnInfo;
import com.inet.report.database.DataFactory;

/**
 * The data factory of a data source that is a SQL database. Without the reporting engine it reads no columns.
 */
public class DatabaseReportData implements DataFactory {

    @Override
    public List<ColumnInfo> getColumns( TableSource ts ) throws ReportException {
        return Collections.emptyList();
    }
}
