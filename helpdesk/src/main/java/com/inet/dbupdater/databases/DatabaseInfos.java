package com.inet.dbupdater.databases;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import com.inet.dbupdater.databases.commands.DefaultCommandFactory;
import com.inet.dbupdater.databases.commands.ICommandFactory;
import com.inet.dbupdater.databases.modelpatch.IModelPatcher;
import com.inet.dbupdater.databases.modelpatch.ModelPatcherBase;
import com.inet.dbupdater.dbconnection.DBConnection;
import com.inet.dbupdater.model.IModelComparator;
import com.inet.dbupdater.model.Node;
import com.inet.dbupdater.model.NodeFactory;
import com.inet.dbupdater.model.NodeReference;

/**
 * What the updater knows about a database, in a form for any SQL database; the subclasses adapt it to their product:
 * quoting, data types, the commands to change the structure.
 */
public class DatabaseInfos implements IDatabaseInfos {

    /**
     * Words that need quoting as identifiers, besides those the driver names.
     */
    private static final Set<String> RESERVED = new HashSet<>( Arrays.asList( "ADD", "ALL", "ALTER", "AND", "AS", "ASC", "BETWEEN", "BY", "CASE", "CHECK", "COLUMN",
                                                                              "CONSTRAINT", "CREATE", "CROSS", "CURRENT", "DATABASE", "DEFAULT", "DELETE", "DESC",
                                                                              "DISTINCT", "DROP", "ELSE", "END", "EXISTS", "FOR", "FOREIGN", "FROM", "FULL", "GRANT",
                                                                              "GROUP", "HAVING", "IN", "INDEX", "INNER", "INSERT", "INTO", "IS", "JOIN", "KEY", "KEYS",
                                                                              "LEFT", "LIKE", "LIMIT", "NOT", "NULL", "ON", "OR", "ORDER", "OUTER", "PRIMARY",
                                                                              "REFERENCES", "RELEASE", "RIGHT", "SELECT", "SET", "TABLE", "THEN", "TO", "UNION",
                                                                              "UNIQUE", "UPDATE", "USER", "USING", "VALUES", "WHEN", "WHERE", "WITH", "READ", "WRITE",
                                                                              "CONDITION", "LEVEL", "OPTION", "RANGE", "STATUS", "SCHEMA", "TRIGGER", "VIEW" ) );

    private DBConnection      dbConnection;

    private ICommandFactory   commandFactory;

    private IModelPatcher     modelPatcher;

    private Set<String>       keywords;

    /**
     * @param dbcon the connection, may be null
     */
    public DatabaseInfos( DBConnection dbcon ) {
        this.dbConnection = dbcon;
    }

    /**
     * @return the connection
     */
    public DBConnection getDBConnection() {
        return dbConnection;
    }

    /**
     * @param dbConnection the connection to use from now on
     */
    public void setDBConnection( DBConnection dbConnection ) {
        this.dbConnection = dbConnection;
    }

    /**
     * @return the factory of the commands that change this database
     */
    public ICommandFactory getCommandFactory() {
        if( commandFactory == null ) {
            commandFactory = createCommandFactory();
        }
        return commandFactory;
    }

    /**
     * @return a new command factory for this database
     */
    protected ICommandFactory createCommandFactory() {
        return new DefaultCommandFactory( this );
    }

    /**
     * @return the patcher that brings a scanned model of this database to the form of the structure XML
     */
    public IModelPatcher getModelPatcher() {
        if( modelPatcher == null ) {
            modelPatcher = createModelPatcher();
        }
        return modelPatcher;
    }

    /**
     * @return a new model patcher for this database
     */
    protected IModelPatcher createModelPatcher() {
        return new ModelPatcherBase();
    }

    /**
     * @return the comparator that adapts a model of another database to this one before a migration; by default it
     *         hands back a copy of the source
     */
    public IModelComparator getModelPatchComparator() {
        return ( source, target, sourceInfos, targetInfos ) -> source == null ? null : source.replicate( Node.STATE_NEW );
    }

    /**
     * Makes the named database the current one of the connection.
     * @param connection the connection
     * @param databaseName the database
     * @throws SQLException if the database does not exist
     */
    public void activateDatabase( Connection connection, String databaseName ) throws SQLException {
        activateDatabase( getDBConnection(), connection, databaseName );
    }

    /**
     * Makes the named database the current one of the connection.
     * @param wrappedConnection the updater's connection or null
     * @param connection the JDBC connection
     * @param databaseName the database
     * @throws SQLException if the database does not exist
     */
    public void activateDatabase( DBConnection wrappedConnection, Connection connection, String databaseName ) throws SQLException {
        connection.setCatalog( databaseName );
    }

    /**
     * @return the current catalog of the connection
     * @throws SQLException if the database can't be asked
     */
    public String getCurrentSchema() throws SQLException {
        Connection con = getDBConnection().getConnection();
        String catalog = con.getCatalog();
        return catalog != null && !catalog.isEmpty() ? catalog : con.getSchema();
    }

    /**
     * @return the string that quotes identifiers
     */
    protected String getIdentifierQuoteString() {
        try {
            Connection con = getDBConnection() == null ? null : getDBConnection().getConnection();
            if( con != null ) {
                String quote = con.getMetaData().getIdentifierQuoteString();
                if( quote != null && !quote.trim().isEmpty() ) {
                    return quote.trim();
                }
            }
        } catch( SQLException e ) {
            // the standard quote
        }
        return "\"";
    }

    /**
     * @param name an identifier
     * @return the identifier in quotes
     */
    public String getQuote( String name ) {
        if( name == null ) {
            return null;
        }
        String quote = getIdentifierQuoteString();
        if( name.startsWith( quote ) && name.endsWith( quote ) && name.length() > 1 ) {
            return name;
        }
        return quote + name + quote;
    }

    /**
     * @param name an identifier
     * @return the identifier, in quotes if it is no plain identifier or a reserved word
     * @throws SQLException if the database can't be asked for its key words
     */
    public String getQuoteIdentiferIfNeeded( String name ) throws SQLException {
        if( name == null ) {
            return null;
        }
        return isIdentiferQuoteRequired( name ) ? getQuote( name ) : name;
    }

    /**
     * @param name an identifier
     * @return true if it must be quoted
     * @throws SQLException if the database can't be asked for its key words
     */
    boolean isIdentiferQuoteRequired( String name ) throws SQLException {
        if( !name.matches( "[A-Za-z_][A-Za-z0-9_]*" ) ) {
            return !(name.startsWith( getIdentifierQuoteString() ) && name.endsWith( getIdentifierQuoteString() ));
        }
        String upper = name.toUpperCase( Locale.ROOT );
        if( RESERVED.contains( upper ) ) {
            return true;
        }
        if( keywords == null ) {
            Set<String> words = new HashSet<>();
            Connection con = getDBConnection() == null ? null : getDBConnection().getConnection();
            if( con != null ) {
                for( String word : con.getMetaData().getSQLKeywords().split( "," ) ) {
                    words.add( word.trim().toUpperCase( Locale.ROOT ) );
                }
                keywords = words;
            } else {
                return false;
            }
        }
        return keywords.contains( upper );
    }

    /**
     * @param node a table or another named object of the schema
     * @return the schema and a dot if the node names a schema, else empty
     */
    public String getSchemaPrefix( Node node ) {
        if( node == null ) {
            return "";
        }
        String schema = node.getParameter( TABLE_PARAM.schema.name() );
        if( schema == null || schema.isEmpty() ) {
            return "";
        }
        try {
            return getQuoteIdentiferIfNeeded( schema ) + '.';
        } catch( SQLException e ) {
            return getQuote( schema ) + '.';
        }
    }

    @Override
    public String getSourceName( Node node ) {
        String[] keys = node.getKeyParamNames();
        String name = keys == null ? null : node.getParameter( keys[0] );
        try {
            return getSchemaPrefix( node ) + getQuoteIdentiferIfNeeded( name );
        } catch( SQLException e ) {
            return getSchemaPrefix( node ) + getQuote( name );
        }
    }

    /**
     * The type of a column in this database.
     * @param datatype the JDBC type, see {@link Types}
     * @param size the size or precision
     * @param scale the digits after the decimal point
     * @param originalName the type name of the model, may be null
     * @param identity whether the column numbers its rows itself
     * @return the type for CREATE or ALTER TABLE
     * @throws SQLException if the type can't be mapped
     */
    public String getDestDataType( int datatype, int size, int scale, String originalName, boolean identity ) throws SQLException {
        switch( datatype ) {
            case Types.BIT:
                return "bit";
            case Types.BOOLEAN:
                return "boolean";
            case Types.TINYINT:
                return "tinyint";
            case Types.SMALLINT:
                return "smallint";
            case Types.INTEGER:
                return "int";
            case Types.BIGINT:
                return "bigint";
            case Types.REAL:
                return "real";
            case Types.FLOAT:
                return "float";
            case Types.DOUBLE:
                return "double precision";
            case Types.NUMERIC:
            case Types.DECIMAL:
                return (datatype == Types.NUMERIC ? "numeric" : "decimal") + (size > 0 ? "(" + size + "," + Math.max( scale, 0 ) + ")" : "");
            case Types.CHAR:
            case Types.NCHAR:
                return "char(" + Math.max( size, 1 ) + ")";
            case Types.VARCHAR:
            case Types.NVARCHAR:
                return "varchar(" + Math.max( size, 1 ) + ")";
            case Types.LONGVARCHAR:
            case Types.LONGNVARCHAR:
            case Types.CLOB:
            case Types.NCLOB:
                return "text";
            case Types.DATE:
                return "date";
            case Types.TIME:
                return "time";
            case Types.TIMESTAMP:
                return "timestamp";
            case Types.BINARY:
                return "binary(" + Math.max( size, 1 ) + ")";
            case Types.VARBINARY:
                return "varbinary(" + Math.max( size, 1 ) + ")";
            case Types.LONGVARBINARY:
            case Types.BLOB:
                return "blob";
            default:
                if( originalName != null ) {
                    return originalName;
                }
                throw new SQLException( "Unsupported data type " + datatype );
        }
    }

    /**
     * @param cat the catalog or null
     * @param schema the schema or null
     * @param name the view
     * @return the SELECT statement of the view
     * @throws SQLException if the database can't tell it
     */
    public String readView( String cat, String schema, String name ) throws SQLException {
        throw new SQLException( "Reading views is not supported for " + getDBMSTypeName() );
    }

    /**
     * @return the tables that use the InnoDB engine (MySQL only)
     */
    public Set<String> getInnoDBTables() {
        return new HashSet<>();
    }

    /**
     * @param tableName the table to drop
     * @throws SQLException if it fails
     */
    public void dropTable( String tableName ) throws SQLException {
        getDBConnection().executeUpdate( "DROP TABLE " + getQuoteIdentiferIfNeeded( tableName ) );
    }

    /**
     * @param tableName the table
     * @param constraintName the foreign key
     * @return the statement that drops the foreign key
     * @throws SQLException if a name can't be quoted
     */
    public String getDropForeignKeyStatement( String tableName, String constraintName ) throws SQLException {
        return dropForeignKeySql( tableName, constraintName );
    }

    /**
     * @param tableName the table
     * @param constraintName the foreign key
     * @return the statement that drops the foreign key
     * @throws SQLException if a name can't be quoted
     */
    protected String dropForeignKeySql( String tableName, String constraintName ) throws SQLException {
        return "ALTER TABLE " + getQuoteIdentiferIfNeeded( tableName ) + " DROP CONSTRAINT " + getQuoteIdentiferIfNeeded( constraintName );
    }

    /**
     * @return the triggers (columns Trigger, Event, Table, Statement, Timing) or null if the database can't list them
     * @throws SQLException if the query fails
     */
    public ResultSet getTriggers() throws SQLException {
        return null;
    }

    /**
     * @return the sequences (column 1: name, column 2: next value) or null if the database has none
     * @throws SQLException if the query fails
     */
    public ResultSet getSequences() throws SQLException {
        return null;
    }

    /**
     * Called before rows are copied into a table.
     * @param tableName the table
     * @param rs the columns of the rows
     * @throws SQLException if it fails
     */
    public void prepareInsertInto( String tableName, ResultSetMetaData rs ) throws SQLException {
        // nothing to do
    }

    /**
     * Called after rows were copied into a table.
     * @param tableName the table
     * @param rs the columns of the rows
     * @throws SQLException if it fails
     */
    public void finishInsertInto( String tableName, ResultSetMetaData rs ) throws SQLException {
        // nothing to do
    }

    /**
     * Called before the structure is altered.
     * @throws SQLException if it fails
     */
    public void prepareAlter() throws SQLException {
        // nothing to do
    }

    /**
     * @param def the default value as the database reports it
     * @param datatype the JDBC type of the column
     * @return the default value as the model writes it
     */
    public String translateDefault( String def, int datatype ) {
        if( def == null ) {
            return null;
        }
        def = def.trim();
        while( def.length() > 1 && def.startsWith( "(" ) && def.endsWith( ")" ) ) {
            def = def.substring( 1, def.length() - 1 ).trim();
        }
        if( isQuoteableDataType( datatype ) && def.length() > 1 && def.startsWith( "'" ) && def.endsWith( "'" ) ) {
            def = def.substring( 1, def.length() - 1 ).replace( "''", "'" );
        }
        return def;
    }

    /**
     * @param type the JDBC type
     * @return true if values of the type are written in quotes
     */
    public boolean isQuoteableDataType( int type ) {
        switch( type ) {
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.LONGVARCHAR:
            case Types.NCHAR:
            case Types.NVARCHAR:
            case Types.LONGNVARCHAR:
            case Types.CLOB:
            case Types.NCLOB:
            case Types.DATE:
            case Types.TIME:
            case Types.TIMESTAMP:
                return true;
            default:
                return false;
        }
    }

    /**
     * @param value a value
     * @param dataType its JDBC type
     * @return the value as SQL literal
     */
    public String getQuotedValue( String value, int dataType ) {
        if( value == null ) {
            return "NULL";
        }
        if( !isQuoteableDataType( dataType ) ) {
            return value;
        }
        // The keyword default of a date and time column stays a keyword.
        if( (dataType == Types.TIME || dataType == Types.TIMESTAMP) && "CURRENT_TIMESTAMP".equalsIgnoreCase( value ) ) {
            return value;
        }
        if( value.length() > 1 && value.startsWith( "'" ) && value.endsWith( "'" ) ) {
            return value;
        }
        return '\'' + value.replace( "'", "''" ) + '\'';
    }

    /**
     * @param tag the kind of the node
     * @param content the SQL content of a view, trigger or routine
     * @return the content in the form this database accepts
     */
    public String modifyContent( NodeFactory.TAG tag, String content ) {
        return content;
    }

    @Override
    public String getDBMSTypeName() {
        return "GENERAL";
    }

    /**
     * @param type the JDBC type
     * @return the value that fills a new NOT NULL column of the type in existing rows
     */
    public String getDefaultStringByType( int type ) {
        switch( type ) {
            case Types.BIT:
            case Types.BOOLEAN:
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
            case Types.BIGINT:
            case Types.REAL:
            case Types.FLOAT:
            case Types.DOUBLE:
            case Types.NUMERIC:
            case Types.DECIMAL:
                return "0";
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.LONGVARCHAR:
            case Types.NCHAR:
            case Types.NVARCHAR:
            case Types.LONGNVARCHAR:
            case Types.CLOB:
                return "''";
            default:
                return null;
        }
    }

    @Override
    public int getTypeID() {
        return DatabaseInfoFactory.GENERIC;
    }

    /**
     * @param param ondelete or onupdate
     * @param action the action
     * @return the clause for the foreign key, with a leading space
     */
    public String getOnChangeDirective( REFERENCE_PARAM param, NodeReference.onChange action ) {
        String on = param == REFERENCE_PARAM.onupdate ? " ON UPDATE " : " ON DELETE ";
        switch( action ) {
            case cascade:
                return on + "CASCADE";
            case restrict:
                return on + "RESTRICT";
            case setnull:
                return on + "SET NULL";
            case setdefault:
                return on + "SET DEFAULT";
            default:
                return on + "NO ACTION";
        }
    }

    /**
     * Converts a value read from another database for this one.
     * @param data the value
     * @param type the JDBC type of the target column
     * @param convertNull true if the target column takes no null: null then becomes the type's default value
     * @return the value to write
     */
    public Object convertData( Object data, int type, boolean convertNull ) {
        if( data == null ) {
            if( !convertNull ) {
                return null;
            }
            String def = getDefaultStringByType( type );
            if( def == null ) {
                return null;
            }
            return "''".equals( def ) ? "" : def;
        }
        if( data instanceof Boolean && type != Types.BIT && type != Types.BOOLEAN ) {
            return ((Boolean)data).booleanValue() ? Integer.valueOf( 1 ) : Integer.valueOf( 0 );
        }
        return data;
    }

    /**
     * @return the meta data of the connection
     * @throws SQLException if there is no connection
     */
    public DatabaseMetaData getMetaData() throws SQLException {
        Connection con = getDBConnection().getConnection();
        if( con == null ) {
            throw new SQLException( "Database connection not available." );
        }
        return con.getMetaData();
    }
}
