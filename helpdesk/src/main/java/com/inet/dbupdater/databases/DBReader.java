/*
 * Reads the structure of the connected database through JDBC DatabaseMetaData and replays it into
 * a Constructor as nested start, parameter, content and end calls, which build the element tree of
 * the structure XML. The connection and the database-specific helpers (view text, default
 * translation, quoting, trigger and sequence listings) all come from the DatabaseInfos given at
 * construction, and the catalog and schema are resolved again on each read. Every element a method
 * starts is ended with the same tag name, so nesting follows call order alone. The public read
 * methods catch and log SQLException, except readTable, which throws it so that readTablesAndViews
 * can log one table and go on.
 */
package com.inet.dbupdater.databases;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.inet.dbupdater.databases.IDatabaseInfos.COLUMN_PARAM;
import com.inet.dbupdater.databases.IDatabaseInfos.INDEX_PARAM;
import com.inet.dbupdater.databases.IDatabaseInfos.REFERENCE_PARAM;
import com.inet.dbupdater.databases.IDatabaseInfos.TRIGGER_PARAM;
import com.inet.dbupdater.model.Constructor;
import com.inet.dbupdater.model.NodeFactory.TAG;
import com.inet.dbupdater.model.NodeReference;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;

/**
 * Reads the structure of the current database from the JDBC meta data into a model, in the form of the structure
 * XML (see {@link com.inet.dbupdater.model.NodeFactory}).
 */
public class DBReader {

    private static final Logger   LOGGER = LogManager.getLogger( "DB Updater" );

    /**
     * Must already be connected: every read fetches its connection from here, and without one
     * connection() throws.
     */
    private final DatabaseInfos   dbinfo;

    /**
     * Receives the elements in call order. readDatasets writes into whatever element is open here
     * when it is called.
     */
    private final Constructor     constructor;

    /**
     * @param dbinfo the database, connected and activated
     * @param constructor receives the elements
     */
    public DBReader( DatabaseInfos dbinfo, Constructor constructor ) {
        this.dbinfo = dbinfo;
        this.constructor = constructor;
    }

    private Connection connection() throws SQLException {
        // The connection is fetched on each call rather than cached in a field.
        Connection con = dbinfo.getDBConnection().getConnection();
        // A missing connection becomes an SQLException, so the callers' SQL error handling logs it
        // instead of failing with a NullPointerException.
        if( con == null ) {
            throw new SQLException( "Database connection not available." );
        }
        return con;
    }

    private String catalog() throws SQLException {
        String catalog = connection().getCatalog();
        // When the driver reports no catalog, either null or empty, the configured database name
        // is used instead.
        return catalog == null || catalog.isEmpty() ? dbinfo.getDBConnection().getDatabaseName() : catalog;
    }

    private String schema() {
        // Outside Oracle the schema stays null, and JDBC metadata calls do not narrow their search
        // by schema when it is null.
        if( dbinfo.getTypeID() != DatabaseInfoFactory.ORACLE ) {
            return null;
        }
        try {
            return connection().getSchema();
        } catch( SQLException | AbstractMethodError e ) {
            return null;
        }
    }

    /**
     * Reads the tables with their columns, indexes and references, and the views.
     */
    public void readTablesAndViews() {
        try {
            DatabaseMetaData md = connection().getMetaData();
            String catalog = catalog();
            String schema = schema();
            List<String> tables = new ArrayList<>();
            List<String> views = new ArrayList<>();
            // The pattern "%" matches every name, and the type filter limits the rows to tables
            // and views. All names are collected and this result set is closed before any table is
            // read, so no second metadata query runs while it is open.
            try( ResultSet rs = md.getTables( catalog, schema, "%", new String[] { "TABLE", "VIEW" } ) ) {
                while( rs.next() ) {
                    String type = rs.getString( "TABLE_TYPE" );
                    String name = rs.getString( "TABLE_NAME" );
                    if( "VIEW".equalsIgnoreCase( type ) ) {
                        views.add( name );
                    } else {
                        tables.add( name );
                    }
                }
            }
            for( String table : tables ) {
                try {
                    // One failing table is logged and skipped. readTable has already ended its
                    // element in its finally block, so the tree stays balanced.
                    readTable( catalog, schema, table, null );
                } catch( SQLException e ) {
                    LOGGER.error( "Reading the table " + table + " failed" );
                    LOGGER.error( e );
                }
            }
            for( String view : views ) {
                // The view element is always written. If its definition can't be read, the failure
                // is logged only at debug level and the element has a name but no content.
                constructor.startElement( TAG.view.name() );
                constructor.setParameterToCurrentElement( "name", view );
                try {
                    constructor.addContentToCurrentElement( dbinfo.readView( catalog, schema, view ) );
                } catch( SQLException e ) {
                    LOGGER.debug( e );
                }
                constructor.endCurrentElement( TAG.view.name() );
            }
        } catch( SQLException e ) {
            LOGGER.error( "Reading the tables failed" );
            LOGGER.error( e );
        }
    }

    /**
     * Reads one table with its columns, indexes and references.
     * @param catalog the catalog, null for the current one
     * @param schema the schema or null
     * @param table the table
     * @param schemaParameter the schema to note in the table element, or null
     * @throws SQLException if the meta data can't be read
     */
    public void readTable( String catalog, String schema, String table, String schemaParameter ) throws SQLException {
        DatabaseMetaData md = connection().getMetaData();
        if( catalog == null ) {
            // Only the catalog is resolved here; the schema is used exactly as passed.
            catalog = catalog();
        }
        constructor.startElement( TAG.table.name() );
        constructor.setParameterToCurrentElement( IDatabaseInfos.TABLE_PARAM.name.name(), table );
        if( schemaParameter != null ) {
            // schemaParameter is only noted in the element and has no effect on the metadata
            // lookups.
            constructor.setParameterToCurrentElement( IDatabaseInfos.TABLE_PARAM.schema.name(), schemaParameter );
        }
        // Columns, indexes and references are read in this order, and the finally block ends the
        // table element even when one of them throws.
        try {
            readColumns( md, catalog, schema, table );
            readIndexes( md, catalog, schema, table );
            readReferences( md, catalog, schema, table );
        } finally {
            constructor.endCurrentElement( TAG.table.name() );
        }
    }

    private void readColumns( DatabaseMetaData md, String catalog, String schema, String table ) throws SQLException {
        try( ResultSet rs = md.getColumns( catalog, schema, table, "%" ) ) {
            while( rs.next() ) {
                // The java.sql.Types code is written as a decimal string, for example 12 for
                // VARCHAR.
                int dataType = rs.getInt( "DATA_TYPE" );
                constructor.startElement( TAG.column.name() );
                constructor.setParameterToCurrentElement( COLUMN_PARAM.column_name.name(), rs.getString( "COLUMN_NAME" ) );
                constructor.setParameterToCurrentElement( COLUMN_PARAM.data_type.name(), Integer.toString( dataType ) );
                String typeName = rs.getString( "TYPE_NAME" );
                if( typeName != null ) {
                    // The type name is stored in lower case, for example VARCHAR becomes varchar.
                    constructor.setParameterToCurrentElement( COLUMN_PARAM.type_name.name(), typeName.toLowerCase() );
                }
                constructor.setParameterToCurrentElement( COLUMN_PARAM.column_size.name(), Integer.toString( rs.getInt( "COLUMN_SIZE" ) ) );
                int digits = rs.getInt( "DECIMAL_DIGITS" );
                // getInt returns 0 for SQL NULL, so wasNull is needed to tell a missing digit
                // count from a real 0; a missing one is left out.
                if( !rs.wasNull() ) {
                    constructor.setParameterToCurrentElement( COLUMN_PARAM.decimal_digits.name(), Integer.toString( digits ) );
                }
                String def = rs.getString( "COLUMN_DEF" );
                // A default written as the literal NULL, in any case and after trimming, counts as
                // no default. Any other default is translated by dbinfo using the column's data
                // type.
                if( def != null && !"NULL".equalsIgnoreCase( def.trim() ) ) {
                    constructor.setParameterToCurrentElement( COLUMN_PARAM.column_def.name(), dbinfo.translateDefault( def, dataType ) );
                }
                // Only columnNoNulls counts as not nullable; columnNullableUnknown is written as
                // nullable.
                constructor.setParameterToCurrentElement( COLUMN_PARAM.isnotnullable.name(), Boolean.toString( rs.getInt( "NULLABLE" ) == DatabaseMetaData.columnNoNulls ) );
                String auto = null;
                try {
                    // IS_AUTOINCREMENT is a JDBC 4.0 column. A driver without it throws, auto
                    // stays null, and the column is written as not autoincrementing.
                    auto = rs.getString( "IS_AUTOINCREMENT" );
                } catch( SQLException e ) {
                    // older drivers
                }
                constructor.setParameterToCurrentElement( COLUMN_PARAM.isautoincrement.name(), Boolean.toString( "YES".equalsIgnoreCase( auto ) ) );
                constructor.endCurrentElement( TAG.column.name() );
            }
        }
    }

    private void readIndexes( DatabaseMetaData md, String catalog, String schema, String table ) throws SQLException {
        // Keyed by column, so each column appears once, in the order the driver returns them. A
        // composite key yields one index element per column, all with the same key name. A null
        // PK_NAME becomes PRIMARY.
        Map<String, String> primary = new LinkedHashMap<>(); // column -> key name
        try( ResultSet rs = md.getPrimaryKeys( catalog, schema, table ) ) {
            while( rs.next() ) {
                String pkName = rs.getString( "PK_NAME" );
                primary.put( rs.getString( "COLUMN_NAME" ), pkName == null ? "PRIMARY" : pkName );
            }
        }
        for( Map.Entry<String, String> entry : primary.entrySet() ) {
            constructor.startElement( TAG.index.name() );
            constructor.setParameterToCurrentElement( INDEX_PARAM.index_name.name(), entry.getValue() );
            constructor.setParameterToCurrentElement( INDEX_PARAM.column_name.name(), entry.getKey() );
            constructor.setParameterToCurrentElement( INDEX_PARAM.isprimarykey.name(), "true" );
            constructor.endCurrentElement( TAG.index.name() );
        }
        // The name of the first key column's entry is used to skip the primary key's own index in
        // the listing below. For example, if PK_NAME is PK_USERS and getIndexInfo also lists
        // PK_USERS, that row is skipped so it is not written twice.
        String primaryName = primary.isEmpty() ? null : primary.values().iterator().next();
        // unique=false lists unique and non-unique indexes alike, and approximate=false asks for
        // exact values.
        try( ResultSet rs = md.getIndexInfo( catalog, schema, table, false, false ) ) {
            while( rs.next() ) {
                String indexName = rs.getString( "INDEX_NAME" );
                String column = rs.getString( "COLUMN_NAME" );
                // Statistic rows describe the table rather than an index, and rows without an
                // index or column name cannot form an index element, so both kinds are skipped.
                if( indexName == null || column == null || rs.getShort( "TYPE" ) == DatabaseMetaData.tableIndexStatistic || indexName.equals( primaryName ) ) {
                    continue;
                }
                constructor.startElement( TAG.index.name() );
                constructor.setParameterToCurrentElement( INDEX_PARAM.index_name.name(), indexName );
                constructor.setParameterToCurrentElement( INDEX_PARAM.column_name.name(), column );
                constructor.setParameterToCurrentElement( INDEX_PARAM.isprimarykey.name(), "false" );
                constructor.setParameterToCurrentElement( INDEX_PARAM.non_unique.name(), Boolean.toString( rs.getBoolean( "NON_UNIQUE" ) ) );
                constructor.endCurrentElement( TAG.index.name() );
            }
        }
    }

    private void readReferences( DatabaseMetaData md, String catalog, String schema, String table ) throws SQLException {
        // Imported keys are this table's foreign keys. A key over several columns gives one
        // element per column, all sharing fk_name.
        try( ResultSet rs = md.getImportedKeys( catalog, schema, table ) ) {
            while( rs.next() ) {
                constructor.startElement( TAG.reference.name() );
                constructor.setParameterToCurrentElement( REFERENCE_PARAM.fk_name.name(), rs.getString( "FK_NAME" ) );
                constructor.setParameterToCurrentElement( REFERENCE_PARAM.fkcolumn_name.name(), rs.getString( "FKCOLUMN_NAME" ) );
                constructor.setParameterToCurrentElement( REFERENCE_PARAM.pktable_name.name(), rs.getString( "PKTABLE_NAME" ) );
                constructor.setParameterToCurrentElement( REFERENCE_PARAM.pkcolumn_name.name(), rs.getString( "PKCOLUMN_NAME" ) );
                constructor.setParameterToCurrentElement( REFERENCE_PARAM.ondelete.name(), toOnChange( rs.getShort( "DELETE_RULE" ) ).name() );
                constructor.setParameterToCurrentElement( REFERENCE_PARAM.onupdate.name(), toOnChange( rs.getShort( "UPDATE_RULE" ) ).name() );
                constructor.endCurrentElement( TAG.reference.name() );
            }
        }
    }

    private static NodeReference.onChange toOnChange( short rule ) {
        switch( rule ) {
            case DatabaseMetaData.importedKeyCascade:
                return NodeReference.onChange.cascade;
            case DatabaseMetaData.importedKeyRestrict:
                return NodeReference.onChange.restrict;
            case DatabaseMetaData.importedKeySetNull:
                return NodeReference.onChange.setnull;
            case DatabaseMetaData.importedKeySetDefault:
                return NodeReference.onChange.setdefault;
            default:
                // Any other rule, including importedKeyNoAction, maps to noaction.
                return NodeReference.onChange.noaction;
        }
    }

    /**
     * Reads the names of the stored procedures and functions. Their definitions are not read; the structure XML
     * recreates them when it changes them.
     */
    public void readProceduresAndFunction() {
        try {
            DatabaseMetaData md = connection().getMetaData();
            try( ResultSet rs = md.getProcedures( catalog(), schema(), "%" ) ) {
                while( rs.next() ) {
                    // Only procedureReturnsResult marks a function; procedureNoResult and
                    // procedureResultUnknown are written as procedures.
                    boolean isFunction = rs.getShort( "PROCEDURE_TYPE" ) == DatabaseMetaData.procedureReturnsResult;
                    TAG tag = isFunction ? TAG.function : TAG.procedure;
                    constructor.startElement( tag.name() );
                    constructor.setParameterToCurrentElement( "name", rs.getString( "PROCEDURE_NAME" ) );
                    constructor.endCurrentElement( tag.name() );
                }
            }
        } catch( SQLException e ) {
            LOGGER.debug( e );
        }
    }

    /**
     * Reads the triggers, if the database can list them.
     */
    public void readTriggers() {
        // dbinfo returns null when the database can't list triggers, and try-with-resources
        // accepts a null resource without closing it. The result set must provide the labels
        // Trigger, Table, Timing, Event and Statement.
        try( ResultSet rs = dbinfo.getTriggers() ) {
            if( rs == null ) {
                return;
            }
            while( rs.next() ) {
                constructor.startElement( TAG.trigger.name() );
                constructor.setParameterToCurrentElement( TRIGGER_PARAM.name.name(), rs.getString( "Trigger" ) );
                constructor.setParameterToCurrentElement( TRIGGER_PARAM.table.name(), rs.getString( "Table" ) );
                constructor.setParameterToCurrentElement( TRIGGER_PARAM.timing.name(), rs.getString( "Timing" ) );
                constructor.setParameterToCurrentElement( TRIGGER_PARAM.event.name(), rs.getString( "Event" ) );
                constructor.addContentToCurrentElement( rs.getString( "Statement" ) );
                constructor.endCurrentElement( TAG.trigger.name() );
            }
        } catch( SQLException e ) {
            LOGGER.debug( e );
        }
    }

    /**
     * Reads the sequences, if the database has them.
     */
    public void readSequences() {
        // As with triggers, null means no sequences. Columns are read by position: 1 is the name
        // and 2 the start value.
        try( ResultSet rs = dbinfo.getSequences() ) {
            if( rs == null ) {
                return;
            }
            while( rs.next() ) {
                constructor.startElement( TAG.sequence.name() );
                constructor.setParameterToCurrentElement( "name", rs.getString( 1 ) );
                constructor.startElement( TAG.startvalue.name() );
                constructor.addContentToCurrentElement( rs.getString( 2 ) );
                constructor.endCurrentElement( TAG.startvalue.name() );
                constructor.endCurrentElement( TAG.sequence.name() );
            }
        } catch( SQLException e ) {
            LOGGER.debug( e );
        }
    }

    /**
     * Reads the rows of a table as a data element whose content inserts them.
     * @param table the table
     */
    public void readDatasets( String table ) {
        // No element is started here, so the caller must have opened the data element that
        // receives the table parameter and the content.
        constructor.setParameterToCurrentElement( "table", table );
        String quoted;
        try {
            // If checking whether the name needs quotes fails, it is quoted unconditionally
            // instead.
            quoted = dbinfo.getQuoteIdentiferIfNeeded( table );
        } catch( SQLException e ) {
            quoted = dbinfo.getQuote( table );
        }
        try( Statement st = connection().createStatement(); ResultSet rs = st.executeQuery( "SELECT * FROM " + quoted ) ) {
            ResultSetMetaData meta = rs.getMetaData();
            StringBuilder columns = new StringBuilder();
            // The quoted column list is built once and reused for every row.
            for( int i = 1; i <= meta.getColumnCount(); i++ ) {
                if( i > 1 ) {
                    columns.append( ',' );
                }
                columns.append( dbinfo.getQuoteIdentiferIfNeeded( meta.getColumnName( i ) ) );
            }
            StringBuilder content = new StringBuilder();
            while( rs.next() ) {
                content.append( "INSERT INTO " ).append( quoted ).append( " (" ).append( columns ).append( ") VALUES (" );
                for( int i = 1; i <= meta.getColumnCount(); i++ ) {
                    if( i > 1 ) {
                        content.append( ',' );
                    }
                    int type = meta.getColumnType( i );
                    String value = rs.getString( i );
                    // SQL NULL becomes the keyword NULL, and BIT and BOOLEAN become 1 or 0. Text
                    // and date or time types are quoted as VARCHAR, and other types go to
                    // getQuotedValue with their own type. For example, a row of id 5, a name and
                    // true yields VALUES (<quoted 5>,<quoted name>,1).
                    content.append( value == null ? "NULL" : type == Types.BIT || type == Types.BOOLEAN ? (rs.getBoolean( i ) ? "1" : "0") : dbinfo.getQuotedValue( value, isText( type ) ? Types.VARCHAR : type ) );
                }
                content.append( ");\n" );
            }
            // All inserts are added as one block. On failure nothing is added and the error is
            // logged.
            constructor.addContentToCurrentElement( content.toString() );
        } catch( SQLException e ) {
            LOGGER.error( "Reading the data of " + table + " failed" );
            LOGGER.error( e );
        }
    }

    /**
     * Date and time types count as text here, so their values are quoted as strings.
     */
    private static boolean isText( int type ) {
        switch( type ) {
            case Types.TIMESTAMP:
            case Types.TIME:
            case Types.DATE:
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.LONGVARCHAR:
            case Types.NCHAR:
            case Types.NVARCHAR:
            case Types.LONGNVARCHAR:
            case Types.CLOB:
                return true;
            default:
                return false;
        }
    }
}
