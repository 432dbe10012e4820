/*
 * Adapts the generic schema handling of its base class to MySQL. It supplies MySQL command and
 * model-patch factories, maps JDBC type codes to MySQL column types, and reads view, trigger and
 * InnoDB table metadata through INFORMATION_SCHEMA queries and SHOW statements. Several methods
 * change session state on the shared connection. dropTable turns foreign key checks off and back
 * on around the base drop. prepareInsertInto and prepareAlter set sql_mode to
 * NO_AUTO_VALUE_ON_ZERO, and finishInsertInto sets it back to an empty mode. Value quoting goes
 * through the base class, except that timestamp keywords pass through unquoted.
 */
package com.inet.dbupdater.databases;

import com.inet.dbupdater.databases.commands.ICommandFactory;
import com.inet.dbupdater.databases.commands.MySQLCommandFactory;
import com.inet.dbupdater.databases.modelpatch.IModelPatcher;
import com.inet.dbupdater.databases.modelpatch.MySQLModelPatcher;
import com.inet.dbupdater.dbconnection.DBConnection;
import com.inet.dbupdater.model.IModelComparator;
import com.inet.dbupdater.model.MySQLPatcher;
import com.inet.dbupdater.model.NodeFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.HashSet;
import java.util.Set;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Schema manipulation functions for MySQL Databases
 */
public class DatabaseInfosMySQL extends DatabaseInfos {

    /**
     * @param dbcon
     *            {@link DBConnection}
     */
    public DatabaseInfosMySQL( DBConnection dbcon ) {
        super( dbcon );
    }

    @Override
    protected ICommandFactory createCommandFactory() {
        return new MySQLCommandFactory( this );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected IModelPatcher createModelPatcher() {
        return new MySQLModelPatcher();
    }

    /**
     * Use new database
     *
     * @param wrappedConnection use this connection when present. If non say simply the connection.
     * @param connection used when no wrappedConnection set
     * @param databaseName the name the databased to activate
     * @throws SQLException raised if the database Name is wrong
     */
    @SuppressFBWarnings(value = { "SQL_INJECTION_JDBC" }, justification = "access only possible with server credentials")
    @Override
    public void activateDatabase( DBConnection wrappedConnection, Connection connection, String databaseName ) throws SQLException {
        String statement = "USE " + getQuoteIdentiferIfNeeded( databaseName );
        // When a wrapper is given, the statement goes through it. Otherwise a Statement on the raw
        // connection runs it and is closed by try-with-resources.
        if( wrappedConnection != null ) {
            wrappedConnection.execute( statement );
        } else {
            try( Statement stm = connection.createStatement() ) {
                stm.execute( statement );
            }
        }
        // The raw connection is used here even when a wrapper was given, so it must not be null.
        // setSchema runs only when the current schema differs. An AbstractMethodError from a
        // driver lacking these methods is ignored, because USE has already switched the database.
        try {
            if( !databaseName.equals( connection.getSchema() ) ) {
                connection.setSchema( databaseName );
            }
        } catch( AbstractMethodError e ) {
            // setSchema(..) has additional access to ensure to use the right
            // schema, than USE <db-name>. JDBC4 database drives must support
            // this method.
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDestDataType( int datatype, int size, int scale, String originalName, boolean identity ) throws SQLException {
        // National character types fall back to their plain forms. Any type not listed goes to the
        // base mapping, with AUTO_INCREMENT appended for identity columns.
        switch( datatype ) {
        case Types.LONGNVARCHAR:
            return "text";
        case -10:
            return "text";
        case Types.NVARCHAR:
            return "varchar(" + size + ")";
        case Types.ROWID:
            return "varchar(" + size + ")";
        case Types.LONGVARBINARY:
        case Types.BLOB:
            return "longblob";
        case Types.LONGVARCHAR:
            // Only a size of exactly 65535 gives text; any other size, e.g. 16777215, gives
            // longtext.
            if( size == 65535 ) {
                return "text";
            }
            return "longtext";
        case Types.TIMESTAMP:
            // A known source type name is reused in lower case, e.g. DATETIME becomes datetime,
            // and identity is ignored on this path.
            if( originalName != null ) {
                return originalName.toLowerCase();
            }
            // super gets identity false in both calls, so this class alone adds the suffix. For
            // example, an identity INTEGER becomes the base type name followed by AUTO_INCREMENT.
            return super.getDestDataType( datatype, size, scale, originalName, false ) + ( identity ? " AUTO_INCREMENT" : "" );
        case Types.CLOB:
            return "longtext";
        default:
            return super.getDestDataType( datatype, size, scale, originalName, false ) + ( identity ? " AUTO_INCREMENT" : "" );
        }
    }

    @Override
    public IModelComparator getModelPatchComparator() {
        return new MySQLPatcher();
    }

    @Override
    public String readView( String cat, String schema, String name ) throws SQLException {
        PreparedStatement pr = null;
        // Without a catalog, the view is matched by name alone across all schemas and the first
        // row returned is used. With a catalog, it is also matched against TABLE_SCHEMA.
        if( cat == null ) {
            pr = getDBConnection()
                    .prepareStatement( "SELECT * FROM INFORMATION_SCHEMA.VIEWS Where TABLE_NAME = ?" );
            pr.setString( 1, name );
        } else {
            pr = getDBConnection().prepareStatement(
                    "SELECT * FROM INFORMATION_SCHEMA.VIEWS Where TABLE_SCHEMA = ? and TABLE_NAME = ?" );
            pr.setString( 1, cat );
            pr.setString( 2, name );
        }
        try {
            ResultSet rs = pr.executeQuery();
            if( rs.next() ) {
                String viewdev = rs.getString( "VIEW_DEFINITION" );
                // A null or empty definition is reported as an error rather than returned.
                if( viewdev == null || viewdev.length() == 0 ) {
                    throw new SQLException( "View Definition not readable: " + name );
                }

                // Example: SELECT `CUSTOMERS`.`CUSTOMER_ID` ...
                // Example: SELECT "CUSTOMERS"."CUSTOMER_ID" ...
                // Example: SELECT CUSTOMERS.CUSTOMER_ID ...
                String quote = getDBConnection().getConnection().getMetaData().getIdentifierQuoteString();
                // The schema name to strip falls back from the given catalog, to the connection's
                // catalog, to the configured database name.
                String catalog = cat;
                if( catalog == null ) {
                    catalog = getDBConnection().getConnection().getCatalog();
                }
                if( ( catalog == null || catalog.length() == 0 ) && getDBConnection().getDatabaseName() != null ) {
                    catalog = getDBConnection().getDatabaseName();
                }
                // Removes each schema qualifier before a dot, in its given or lower-case spelling
                // and optionally wrapped in the identifier quote. For example, with catalog HD and
                // a backtick quote, `HD`.`T`.`C` becomes `T`.`C`.
                viewdev = viewdev.replaceAll(
                        "[" + quote + "]?(" + catalog + "|" + catalog.toLowerCase() + ")[" + quote + "]?\\.", "" );
                // clean string
                viewdev = viewdev.replace( "/* ALGORITHM=UNDEFINED */", "" );
                // The ALGORITHM comment and _latin1 charset introducers are removed from the
                // definition text.
                viewdev = viewdev.replace( "_latin1", "" );

                return viewdev;
            }
        } finally {
            // The statement is closed through the connection wrapper on the found, not-found and
            // error paths alike.
            getDBConnection().close( pr );
        }
        // Reached only when the query returned no row.
        throw new SQLException( "View Definition not found for " + name );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Set<String> getInnoDBTables() {
        try {
            // The database name is passed through getQuotedValue as VARCHAR, so it enters the
            // WHERE clause as a string literal.
            String sql = "SELECT table_name FROM INFORMATION_SCHEMA.TABLES WHERE engine = 'innodb' AND table_schema = "
                    + getQuotedValue( getDBConnection().getDatabaseName(), Types.VARCHAR );
            Set<String> tables = new HashSet<>();
            try( ResultSet rs = getDBConnection().executeQuery( sql ) ) {
                while( rs.next() ) {
                    tables.add( rs.getString( 1 ) );
                }
            }
            return tables;
        } catch( Exception e ) {
            return new HashSet<>();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void dropTable( String tableName ) throws SQLException {
        // Foreign key checks are off during the drop so a table still referenced by others can be
        // removed. The finally turns them back on even when the drop fails.
        getDBConnection().execute( "SET FOREIGN_KEY_CHECKS=0" );
        try {
            super.dropTable( tableName );
        } finally {
            getDBConnection().execute( "SET FOREIGN_KEY_CHECKS=1" );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String dropForeignKeySql( String tableName, String constraintName ) throws SQLException {
        // Example: table orders and constraint fk_cust give ALTER TABLE orders DROP FOREIGN KEY
        // fk_cust, with quotes added only where needed.
        return "ALTER TABLE " + getQuoteIdentiferIfNeeded( tableName ) + " DROP FOREIGN KEY " + getQuoteIdentiferIfNeeded( constraintName );
    }

    @Override
    public ResultSet getTriggers() throws SQLException {
        return getDBConnection().executeQuery( "SHOW TRIGGERS" );
    }

    /**
     * access Sequence Information
     *
     * @return a result set or null of DBMS not support native sequences
     */
    @Override
    public ResultSet getSequences() throws SQLException {
        // Returning null tells callers that no native sequences exist.
        return null;
    }

    @Override
    public void prepareInsertInto( String tableName, ResultSetMetaData rs ) throws SQLException {
        Statement st = getDBConnection().getConnection().createStatement();
        // With NO_AUTO_VALUE_ON_ZERO, a 0 inserted into an AUTO_INCREMENT column is stored as 0
        // instead of taking the next value, so copied rows keep their ids. The statement replaces
        // the whole session sql_mode, not only that flag.
        st.execute( "set session sql_mode = NO_AUTO_VALUE_ON_ZERO" );
        getDBConnection().close( st );
    }

    /**
     * prepare alter statements by setting the session sql mode
     */
    @Override
    public void prepareAlter() throws SQLException {
        // Sets the same session mode before ALTER statements that prepareInsertInto sets before
        // inserts.
        Statement st = getDBConnection().getConnection().createStatement();
        st.execute( "set session sql_mode = NO_AUTO_VALUE_ON_ZERO" );
        getDBConnection().close( st );
    }

    @Override
    public void finishInsertInto( String tableName, ResultSetMetaData rs ) throws SQLException {
        Statement st = getDBConnection().getConnection().createStatement();
        // An empty sql_mode clears every mode flag for the session, not just
        // NO_AUTO_VALUE_ON_ZERO.
        st.execute( "set session sql_mode = ''" );
        getDBConnection().close( st );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String translateDefault( String def, int datatype ) {
        if( def == null ) {
            return null;
        }
        // Example: a default of "1" gives "49", its character code, while a longer default such as
        // "10" is only trimmed.
        if( datatype == Types.BIT && def.length() == 1 ) {
            // a single character bit default is translated to its character code
            return Integer.toString( def.charAt( 0 ) );
        }
        // MariaDB names the keyword default CURRENT_TIMESTAMP as the function current_timestamp()
        if( "current_timestamp()".equalsIgnoreCase( def.trim() ) ) {
            return "CURRENT_TIMESTAMP";
        }
        // Every other default is returned trimmed, e.g. " 5 " gives "5".
        return def.trim();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getQuotedValue( String value, int dataType ) {
        switch( dataType ) {
        case Types.TIMESTAMP:
        case Types.TIME:
            // The value is upper-cased before the comparison, so current_timestamp gives
            // CURRENT_TIMESTAMP unquoted. Any other time value still reaches the base method
            // upper-cased, e.g. "10:00 am" is quoted as "10:00 AM".
            if( value != null ) {
                value = value.toUpperCase();
                if( "CURRENT_TIMESTAMP".equals( value ) || "NULL".equals( value ) ) {
                    return value;
                }
            }
        }
        return super.getQuotedValue( value, dataType );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String modifyContent( NodeFactory.TAG tag, String content ) {
        if( tag == NodeFactory.TAG.view && content != null ) {
            // remove the parentheses from the FROM clause of a view definition
            int fromPos = content.toLowerCase().indexOf( " from " );
            int wherePos = content.toLowerCase().indexOf( " where " );
            // Without " where ", the FROM clause reaches the end of the content. Example: "select a
            // from (t) where x=1" becomes "select a from t where x=1".
            if( wherePos == -1 ) {
                wherePos = content.length();
            }
            // After the fallback wherePos is never negative, so only a missing " from " skips the
            // rewrite and passes the content on to the base class.
            if( fromPos >= 0 && wherePos >= 0 ) {
                String fromClause = content.substring( fromPos, wherePos );
                String fromReplaced = fromClause.replaceAll( "[\\(\\)]", "" );
                return content.substring( 0, fromPos ) + fromReplaced + content.substring( wherePos );
            }
        }
        return super.modifyContent( tag, content );
    }

    @Override
    public String getDBMSTypeName() {
        return "MySQL";
    }

    /**
     * Override the default for MySQL. A boolean type uses '0' as default string.
     *
     * {@inheritDoc}
     */
    @Override
    public String getDefaultStringByType( int type ) {
        switch( type ) {
        case Types.BOOLEAN:
            return "0";
        }
        return super.getDefaultStringByType( type );
    }

    @Override
    public int getTypeID() {
        return 4;
    }

    @Override
    boolean isIdentiferQuoteRequired( String name ) throws SQLException {
        return super.isIdentiferQuoteRequired( name );
    }

    /**
     * @return the collation used when creating a database
     */
    public String getDatabaseCreateCollation() {
        return "utf8mb4_unicode_ci";
    }
}
