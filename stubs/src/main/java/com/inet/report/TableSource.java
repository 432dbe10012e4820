// Stand-in for the platform's reporting engine, written from the program's calls; not the maker's code.
package com.inet.report;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A table (or view, or procedure) of a data source in a report.
 */
public class TableSource {

    private final Datasource datasource;

    private final String databaseIdentifier;

    private final String alias;

    private final Map<String, DatabaseField> columns = new LinkedHashMap<>();

    private final List<PromptField> inputParameters = new ArrayList<>();

    TableSource( Datasource datasource, String databaseIdentifier, String alias ) {
        this.datasource = datasource;
        this.databaseIdentifier = databaseIdentifier;
        this.alias = alias;
    }

    Datasource getDatasource() {
        return datasource;
    }

    /**
     * @return the name of the table in the data source
     */
    public String getDatabaseIdentifier() {
        return databaseIdentifier;
    }

    /**
     * @return the name of the table in the report
     */
    public String getAlias() {
        return alias;
    }

    /**
     * @param name the name of a column
     * @param type the SQL type of its values
     * @return the new field
     * @throws ReportException if the reporting engine refuses it
     */
    public DatabaseField addColumn( String name, int type ) throws ReportException {
        DatabaseField field = new DatabaseField( this, name, type );
        columns.put( name, field );
        datasource.getTables().getEngine().getFields().add( field );
        return field;
    }

    /**
     * @param name the name of a column
     * @return its field, or null
     */
    public DatabaseField getDatabaseField( String name ) {
        return columns.get( name );
    }

    /**
     * @return the input parameters of a procedure, to be changed in place
     */
    public List<PromptField> getInputParameters() {
        return inputParameters;
    }
}
