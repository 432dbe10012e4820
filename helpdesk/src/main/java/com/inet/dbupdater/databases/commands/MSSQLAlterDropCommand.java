/*
 * Builds and runs one DROP statement for a column, an index or a foreign key of a table on SQL
 * Server. addDataset reads the node's type and name; for a column it first looks up a bound
 * default, so that the default's constraint is dropped ahead of the column. After that, accepts
 * takes only nodes of the same type and name. execute reruns a failed batch with sp_unbindefault
 * in place of the default's constraint drop. Column drops run in the dropstructure phase and
 * everything else in dropreferences.
 */
package com.inet.dbupdater.databases.commands;

import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.dbupdater.databases.IDatabaseInfos;
import com.inet.dbupdater.databases.commands.ICommandFactory.COMMAND_TYPE;
import com.inet.dbupdater.databases.commands.IDatabaseCommand.TIME;
import com.inet.dbupdater.model.ISchemaNode;
import com.inet.dbupdater.model.Node;
import com.inet.dbupdater.model.NodeFactory.TAG;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * Drops a column, an index or a reference of a table.
 *
 */
public class MSSQLAlterDropCommand implements IComposedCommand {

    private static final Logger logger = LogManager.getLogger( "DB Updater" );

    private DatabaseInfos dbInfo;

    /**
     * Table node; it is cast to ISchemaNode for the source name used in SQL and the plain name
     * used in catalog lookups.
     */
    private final Node tableName;

    /**
     * Name of the dropped object, set by addDataset; while it is null, accepts matches any name.
     */
    private String name;

    /**
     * Null until addDataset runs; once it is set, further addDataset calls do nothing.
     */
    private String statement;

    /**
     * Type of the node given to addDataset; it decides the evaluation phase and which nodes
     * accepts takes.
     */
    private TAG type;

    /**
     * Default constraint drop text inside statement; execute replaces it with altDropDefault on
     * retry.
     */
    private String origDropDefault;

    private String altDropDefault;

    /**
     * @param dbInfo
     *            the data base infos
     * @param syntax
     *            the syntax to use for commands
     * @param tableName
     *            the table where the remove is performed
     */
    protected MSSQLAlterDropCommand( DatabaseInfos dbInfo, DefaultCommandSyntax syntax, Node tableName ) {
        this.tableName = tableName;
        this.dbInfo = dbInfo;
    }

    @Override
    public boolean accepts( Node element, COMMAND_TYPE action ) {
        if( element == null ) {
            return false;
        }
        TAG localType = element.getName();
        // Before addDataset, any column, index or reference node is accepted; afterwards, only
        // nodes of the same type.
        if( type == null ) {
            if( localType != TAG.column && localType != TAG.index && localType != TAG.reference ) {
                return false;
            }
        } else {
            if( type != localType ) {
                return false;
            }
        }
        // Names are compared case-sensitively.
        if( name == null || name.equals( getNameFromNode( element ) ) ) {
            return true;
        }

        return false;
    }

    /**
     * Reads the name parameter that fits the node type; returns null for other types.
     */
    private String getNameFromNode( Node element ) {
        TAG localType = element.getName();
        if( localType == TAG.column ) {
            return element.getParameter( IDatabaseInfos.COLUMN_PARAM.column_name.toString() );
        } else if( localType == TAG.index ) {
            return element.getParameter( IDatabaseInfos.INDEX_PARAM.index_name.toString() );
        } else if( localType == TAG.reference ) {
            return element.getParameter( IDatabaseInfos.REFERENCE_PARAM.fk_name.toString() );
        }
        return null;
    }

    /**
     * Escapes single quotes for use inside an SQL string literal.
     *
     * @param value
     *            the value to escape, may be null
     * @return the escaped value or null
     */
    private static String escapeSql( String value ) {
        return value == null ? null : value.replace( "'", "''" );
    }

    @Override
    public List<IComposedCommand> addDataset( Node element, COMMAND_TYPE action ) throws SQLException {
        // First call only: it fixes the statement, and later calls return null without changes.
        if( statement != null ) {
            return null;
        }

        String tabName = ( (ISchemaNode)tableName ).getSourceName( dbInfo );
        String origTabName = ( (ISchemaNode)tableName ).getName( dbInfo );

        type = element.getName();
        name = getNameFromNode( element );

        if( type == TAG.column ) {
            // Starts empty so that default drops can be appended before the column drop.
            statement = "";
            ResultSet result = null;
            try {
                try {
                    result = dbInfo
                            .getDBConnection()
                            .executeQuery(
                                    "select object_name(c.default_object_id) as bound_to_default from sys.columns as c "
                                            + "join sys.tables as t on t.object_id = c.object_id "
                                            + "join sys.schemas as s on s.schema_id = t.schema_id "
                                            + "where c.default_object_id is not null and c.default_object_id is not null AND t.name='"
                                            + escapeSql( origTabName ) + "' AND c.name='" + escapeSql( name ) + "';" );
                } catch( SQLException sqle ) {
                    // fallback for older MSSQL versions without the sys catalog views
                    result = dbInfo.getDBConnection().executeQuery(
                            "select o.name as bound_to_default from syscolumns c inner join sysobjects o on c.cdefault = o.id  where "
                                    + "c.cdefault > 0 and object_name(c.id) = '" + escapeSql( origTabName ) + "' and c.name = '" + escapeSql( name ) + "';" );
                }
                // Each bound default adds its own drop, but the retry fields keep only the last
                // one, so execute swaps only that drop text.
                while( result != null && result.next() ) {
                    String defBound = result.getString( "bound_to_default" );
                    if( defBound != null ) {
                        altDropDefault = "EXEC sp_unbindefault '" + tabName + "." + name + "'; ";
                        origDropDefault = "ALTER TABLE " + tabName + " DROP CONSTRAINT " + dbInfo.getQuote( defBound ) + "; ";
                        statement += origDropDefault;
                    }
                }
            } catch( SQLException sqle ) {
                // A failed lookup is logged, and the column drop is still built, without any
                // default drops.
                logger.error( sqle );
            } finally {
                if( result != null ) {
                    result.close();
                }
            }
            // E.g. for column c with bound default D, statement becomes the drop of D followed by
            // "ALTER TABLE t DROP COLUMN <c>".
            statement += "ALTER TABLE " + tabName + " " + "DROP COLUMN " + dbInfo.getQuote( name );
        }
        if( type == TAG.index ) {
            // The primary key flag is read from the diff source node when there is one, and from
            // the node itself otherwise.
            Node constraint = element.getDiffSource() != null ? element.getDiffSource() : element;
            if( "true".equals( constraint.getParameter( IDatabaseInfos.INDEX_PARAM.isprimarykey.toString() ) ) ) {
                // Drop primary key
                statement = "ALTER TABLE " + tabName + " DROP CONSTRAINT " + dbInfo.getQuote( name );
            } else {
                // Other indexes are dropped with the table.index form of DROP INDEX.
                statement = "DROP INDEX " + tabName + "." + dbInfo.getQuote( name );
            }
        }
        if( type == TAG.reference ) {
            statement = "ALTER TABLE " + tabName + " DROP CONSTRAINT " + dbInfo.getQuote( name );
        }

        // Never returns follow-up commands.
        return null;
    }

    @Override
    public int execute() throws SQLException {
        String sqlStatement = getSqlStatement();
        try {
            return dbInfo.getDBConnection().executeUpdate( sqlStatement );
        } catch( SQLException sqle ) {
            // On failure the statement is retried once with sp_unbindefault in place of the
            // constraint drop. Otherwise the exception is rethrown.
            if( origDropDefault == null || altDropDefault == null ) {
                throw sqle;
            }
            // String.replace swaps every occurrence of the stored drop text.
            sqlStatement = sqlStatement.replace( origDropDefault, altDropDefault );
            return dbInfo.getDBConnection().executeUpdate( sqlStatement );
        }
    }

    @Override
    public TIME getEvaluationTime() {
        // Columns drop in dropstructure; indexes, references and a type not yet set all fall to
        // dropreferences.
        return type == TAG.column ? TIME.dropstructure : TIME.dropreferences;
    }

    @Override
    public String getSqlStatement() {
        // Null until addDataset has run, and also for node types other than column, index or
        // reference.
        return statement;
    }

}
