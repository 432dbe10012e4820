// Stand-in for the platform's reporting engine, written from the program's calls; not the maker's code.
package com.inet.report;

import java.util.ArrayList;
import java.util.List;

/**
 * The data sources, tables and joins of a report.
 */
public class DatabaseTables {

    private final Engine engine;

    private final List<Datasource> datasources = new ArrayList<>();

    private final List<Join> joins = new ArrayList<>();

    DatabaseTables( Engine engine ) {
        this.engine = engine;
    }

    Engine getEngine() {
        return engine;
    }

    /**
     * @param configurationName the name of a data source configuration
     * @return the new data source
     * @throws ReportException if the reporting engine refuses it
     */
    public Datasource createDatasource( String configurationName ) throws ReportException {
        Datasource ds = new Datasource( this, configurationName );
        datasources.add( ds );
        return ds;
    }

    /**
     * @param index the index
     * @return the data source
     */
    public Datasource getDatasource( int index ) {
        return datasources.get( index );
    }

    /**
     * @return the count of data sources
     */
    public int getDatasourceCount() {
        return datasources.size();
    }

    /**
     * @param alias the name of a table source in the report
     * @return the table source, or null
     */
    public TableSource getTablesource( String alias ) {
        for( Datasource ds : datasources ) {
            TableSource ts = ds.getTableSource( alias );
            if( ts != null ) {
                return ts;
            }
        }
        return null;
    }

    /**
     * @param from the left table
     * @param fromField its column
     * @param to the right table
     * @param toField its column
     * @param joinType the kind of the join
     * @param linkType the comparison
     * @return the join
     * @throws ReportException if the reporting engine refuses it
     */
    public Join addJoin( TableSource from, DatabaseField fromField, TableSource to, DatabaseField toField, int joinType, int linkType ) throws ReportException {
        Join join = new Join( from, fromField, to, toField, joinType, linkType );
        joins.add( join );
        if( fromField != null ) {
            fromField.getReferenceHolders().add( join );
        }
        if( toField != null ) {
            toField.getReferenceHolders().add( join );
        }
        return join;
    }
}
