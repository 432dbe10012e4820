/*
 * Builds and runs the SQL Server batch that changes one column's type and nullability, handling
 * the objects that stand in the way of that change. getSqlStatement looks up a primary key and a
 * bound default on the column and drops them. It then alters the column and re-adds a default
 * (when a column_def is set) and the primary key. addDataset stores the column node and, when
 * nullability is part of the change, places this command between drop and re-create commands for
 * foreign keys pointing at the column and for an index on it. accepts takes one column alter per
 * instance, and addDataset must run before getSqlStatement or execute, which read the stored node.
 */
package com.inet.dbupdater.databases.commands;

import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.dbupdater.databases.IDatabaseInfos;
import com.inet.dbupdater.databases.IDatabaseInfos.COLUMN_PARAM;
import com.inet.dbupdater.databases.commands.ICommandFactory.COMMAND_TYPE;
import com.inet.dbupdater.databases.commands.IDatabaseCommand.TIME;
import com.inet.dbupdater.model.AttributeMap;
import com.inet.dbupdater.model.ISchemaNode;
import com.inet.dbupdater.model.Node;
import com.inet.dbupdater.model.NodeFactory.TAG;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Creates a command to alter a column in mssql databases. Also drops and recreates constraints, defaults, primary keys, etc.
 *
 */
public class MSSQLAlterColumnCommand implements ITableCommand {

    private static final Logger logger = LogManager.getLogger( "DB Updater" );

    private DatabaseInfos dbInfo;

    /**
     * Table node; it is cast to ISchemaNode to get both the source name used in SQL and the plain
     * name used in catalog lookups.
     */
    private final Node name;

    /**
     * Text "ALTER TABLE <source name> " with a trailing space, put in front of every statement in
     * the batch.
     */
    private final String prefix;

    /**
     * Batch built by getSqlStatement; it stays null until a data type is known, and once set,
     * accepts refuses further nodes.
     */
    private String statement;

    /**
     * Drop text for the bound default exactly as it appears in the batch, so execute can find it
     * and replace it on failure.
     */
    private String origDropDefault;

    /**
     * The sp_unbindefault call used in place of the constraint drop; set together with
     * origDropDefault, and only when a bound default was found.
     */
    private String altDropDefault;

    /**
     * Column node stored by addDataset; its recent values drive all generated SQL.
     */
    private Node element;

    private COMMAND_TYPE action;

    /**
     * Passed on to the drop and add-reference commands created in addDataset.
     */
    private DefaultCommandSyntax syntax;

    /**
     * @param dbInfo
     *            the infos for the db
     * @param syntax
     *            the command syntax
     * @param tableName
     *            The table to alter
     */
    public MSSQLAlterColumnCommand( DatabaseInfos dbInfo, DefaultCommandSyntax syntax, Node tableName ) {
        this.syntax = syntax;
        name = tableName;
        this.dbInfo = dbInfo;
        prefix = "ALTER TABLE " + ( (ISchemaNode)name ).getSourceName( dbInfo ) + " ";
    }

    @Override
    public int execute() throws SQLException {
        // The statement is rebuilt on every call, so the catalog lookups run again against the
        // current database.
        String sqlStatement = getSqlStatement();
        try {
            int executeUpdate = dbInfo.getDBConnection().executeUpdate( sqlStatement );
            return executeUpdate;
        } catch( SQLException sqle ) {
            // The batch is retried once with the constraint drop replaced by the sp_unbindefault
            // call. The retry's row count is folded to 1 when positive and -1 otherwise, while a
            // first successful run returns the raw count.
            if( origDropDefault != null && altDropDefault != null ) {
                sqlStatement = sqlStatement.replace( origDropDefault, altDropDefault );
                return dbInfo.getDBConnection().executeUpdate( sqlStatement ) > 0 ? 1 : -1;
            } else {
                throw sqle;
            }
        }
    }

    /**
     * Escapes single quotes for use inside an SQL string literal.
     *
     * @param value
     *            the value to escape, may be null
     * @return the escaped value or null
     */
    private static String escapeSql( String value ) {
        // Doubles each single quote, e.g. O'Hara becomes O''Hara.
        return value == null ? null : value.replace( "'", "''" );
    }

    @Override
    public String getSqlStatement() {

        AttributeMap<String> attributes = element.getAttributeMap();
        String sourceTable = ( (ISchemaNode)name ).getSourceName( dbInfo );
        String origTableName = ( (ISchemaNode)name ).getName( dbInfo );
        // The attribute map is only used to reject a column without a name; the SQL below uses
        // colName from the recent values.
        String name = attributes.get( COLUMN_PARAM.column_name );
        if( name == null ) {
            throw new IllegalStateException( "Cannot alter an unnamed column in table '" + sourceTable + "'" );
        }

        // getRecentValue supplies the values the column should end up with; each of them may be
        // null.
        String data_type = element.getRecentValue( COLUMN_PARAM.data_type.name() );
        String decimal_digits = element.getRecentValue( COLUMN_PARAM.decimal_digits.name() );
        String column_size = element.getRecentValue( COLUMN_PARAM.column_size.name() );
        String type_name = element.getRecentValue( COLUMN_PARAM.type_name.name() );
        String column_def = element.getRecentValue( COLUMN_PARAM.column_def.name() );
        String isnotnullable = element.getRecentValue( COLUMN_PARAM.isnotnullable.name() );
        String colName = element.getRecentValue( COLUMN_PARAM.column_name.name() );

        if( data_type != null ) {
            try {
                // Each number falls back to 0 when its text is null or not an integer, e.g. a
                // missing column_size passes iSize 0 to getDestDataType.
                int iData_Type = 0;
                int iSize = 0;
                int iScale = 0;
                try {
                    iData_Type = Integer.parseInt( data_type );
                } catch( Exception e ) {
                }

                try {
                    iSize = Integer.parseInt( column_size );
                } catch( Exception e ) {
                }

                try {
                    iScale = Integer.parseInt( decimal_digits );
                } catch( Exception e ) {
                }

                try {
                    iData_Type = Integer.parseInt( data_type );
                } catch( Exception e ) {
                }

                // Turns the numeric type, size, scale and type name into the column type text for
                // the target database.
                String dataType = dbInfo.getDestDataType( iData_Type, iSize, iScale, type_name, false );

                StringBuilder b = new StringBuilder();
                ResultSet result = null;
                String tempPk = null;

                try {
                    // Joins table constraints with key column usage on table and constraint name
                    // to find the primary key containing this column; if several rows come back,
                    // the last name is kept.
                    result = dbInfo.getDBConnection().executeQuery(
                            "select pk.CONSTRAINT_NAME as constrName from INFORMATION_SCHEMA.TABLE_CONSTRAINTS pk , INFORMATION_SCHEMA.KEY_COLUMN_USAGE c "
                                    + "where pk.TABLE_NAME = '" + escapeSql( origTableName ) + "' AND c.COLUMN_NAME = '" + escapeSql( colName )
                                    + "' and CONSTRAINT_TYPE = 'PRIMARY KEY' and c.TABLE_NAME = pk.TABLE_NAME and c.CONSTRAINT_NAME = pk.CONSTRAINT_NAME;" );
                    while( result != null && result.next() ) {
                        tempPk = result.getString( "constrName" );
                    }
                } catch( SQLException sqle ) {
                    // A failed lookup is logged and treated as no primary key, so the batch is
                    // built without dropping one.
                    logger.error( sqle );
                } finally {
                    if( result != null ) {
                        result.close();
                    }
                }
                if( tempPk != null ) {
                    // The key is dropped before the column change and re-added under the same name
                    // at the end of the batch.
                    b.append( prefix + "DROP CONSTRAINT " + dbInfo.getQuote( tempPk ) + "; " );
                }

                String tempDF = null;
                result = null;
                try {
                    try {
                        // Reads the name of the default bound to the column from the sys catalog
                        // views, matching table and column by their plain names.
                        result = dbInfo
                                .getDBConnection()
                                .executeQuery(
                                        "select object_name(c.default_object_id) as bound_to_default from sys.columns as c "
                                                + "join sys.tables as t on t.object_id = c.object_id "
                                                + "join sys.schemas as s on s.schema_id = t.schema_id "
                                                + "where c.default_object_id is not null and c.default_object_id is not null AND t.name='"
                                                + escapeSql( origTableName ) + "' AND c.name='" + escapeSql( colName ) + "';" );
                    } catch( SQLException sqle ) {
                        // fallback for older MSSQL versions without the sys catalog views
                        result = dbInfo.getDBConnection().executeQuery(
                                "select o.name as bound_to_default from syscolumns c inner join sysobjects o on c.cdefault = o.id  where "
                                        + "c.cdefault > 0 and object_name(c.id) = '" + escapeSql( origTableName ) + "' and c.name = '" + escapeSql( colName ) + "';" );
                    }
                    while( result != null && result.next() ) {
                        tempDF = result.getString( "bound_to_default" );
                    }
                } catch( SQLException sqle ) {
                    // If both queries fail, the error is logged and the column is treated as
                    // having no bound default.
                    logger.error( sqle );
                } finally {
                    if( result != null ) {
                        result.close();
                    }
                }
                if( tempDF != null ) {
                    // Kept in fields so execute can swap this drop for the sp_unbindefault call if
                    // the batch fails.
                    origDropDefault = prefix + "DROP CONSTRAINT " + dbInfo.getQuote( tempDF ) + "; ";
                    altDropDefault = "EXEC sp_unbindefault '" + sourceTable + "." + dbInfo.getQuote( colName ) + "'; ";
                    b.append( origDropDefault );
                } else {
                    // Without a bound default, a name for the new default is built from the table
                    // and column, e.g. table Orders and column Status give DF_Orders_Status.
                    tempDF = "DF_" + origTableName + "_" + colName;
                }

                b.append( prefix );
                b.append( " ALTER COLUMN " );
                b.append( dbInfo.getQuote( colName ) ).append( " " );
                b.append( dataType ).append( " " );
                // Only the exact text "true" gives NOT NULL; null or any other value gives NULL.
                b.append( Boolean.TRUE.toString().equals( isnotnullable ) ? "NOT NULL" : "NULL" ).append( " " );

                b.append( ";" );

                // A column_def equal to the marker "#removed#" adds no default, so the column ends
                // up without one.
                if( column_def != null && !"#removed#".equals( column_def ) ) {
                    // The default value is quoted according to the parsed numeric data type.
                    b.append( prefix + "add Constraint " + tempDF + " Default " + dbInfo.getQuotedValue( column_def, iData_Type ) + " For "
                            + dbInfo.getQuote( colName ) + ";" );
                }

                // Re-adds the primary key on this column alone, under its old name.
                if( tempPk != null ) {
                    b.append( prefix + "ADD CONSTRAINT " + dbInfo.getQuote( tempPk ) + " PRIMARY KEY (" + dbInfo.getQuote( colName ) + "); " );
                }

                // With primary key PK_T and bound default D, the batch reads: drop PK_T; drop D;
                // ALTER COLUMN c <type> NOT NULL; add constraint D default; add PK_T primary key
                // (c).
                statement = b.toString();

            } catch( SQLException e ) {
                // Errors from closing a result set land here; they are logged, and statement keeps
                // its earlier value, possibly null.
                logger.error( "Alter for MSSQL failed" );
                logger.error( e );
            }
        }

        // Null when data_type is null and no batch was built by an earlier call.
        return statement;
    }

    @Override
    public boolean accepts( Node element, COMMAND_TYPE action ) {
        // One column per instance: once addDataset has stored a node or action, or a statement
        // exists, every further node is refused.
        if( this.element != null || this.action != null || statement != null ) {
            return false;
        }
        // Only alter actions on column nodes are accepted.
        if( action != COMMAND_TYPE.alter ) {
            return false;
        }
        TAG type = element.getName();
        if( type == TAG.column ) {
            return true;
        }

        return false;
    }

    @Override
    public TIME getEvaluationTime() {
        return TIME.alterstructure;
    }

    /**
     * We need to add special commands if the column is referenced or indexed and its nullability changes.
     */
    @Override
    public List<IComposedCommand> addDataset( Node element, COMMAND_TYPE action ) throws SQLException {

        // Stored before the checks so that getSqlStatement can use the node even when this method
        // returns null.
        this.element = element;
        this.action = action;

        // Extra commands are built only for an alter that carries an isnotnullable parameter;
        // otherwise null means this command runs on its own.
        if( action == COMMAND_TYPE.alter && element.getParameter( COLUMN_PARAM.isnotnullable.name() ) != null ) {
            // We must check all references and delete them if they use the column that must become not null
            List<Node> allRefs = getAllRefsOnColumn( element );
            // We must check index and delete it if it use the column that must become not null
            Node index = getIndexBind( element );
            if( allRefs.size() > 0 || index != null ) {
                // Create the list of commands that will drop, update and add again the node
                List<IComposedCommand> commands = new ArrayList<>();
                // The order is: drop each foreign key, drop the index, alter the column, re-create
                // the index, re-add the foreign keys. This way nothing that depends on the column
                // exists while it changes.
                if( allRefs.size() > 0 ) {
                    for( Node ref : allRefs ) {
                        MSSQLAlterDropCommand dropRef = new MSSQLAlterDropCommand( dbInfo, syntax, ref.getParent() );
                        commands.add( dropRef );
                        // Any follow-up commands returned by the drop command are appended right
                        // after it.
                        IComposedCommand.addToList( commands, dropRef.addDataset( ref, COMMAND_TYPE.remove ) );
                    }
                }
                if( index != null ) {
                    MSSQLAlterDropCommand dropIndex = new MSSQLAlterDropCommand( dbInfo, syntax, index.getParent() );
                    commands.add( dropIndex );
                    IComposedCommand.addToList( commands, dropIndex.addDataset( index, COMMAND_TYPE.remove ) );
                }
                // This command sits in the middle of the list it returns.
                commands.add( this );
                if( index != null ) {
                    // The index is re-created from the source index node that was dropped.
                    IComposedCommand addIndex = new DefaultCreateIndexCommand( dbInfo, index.getParent() );
                    commands.add( addIndex );
                    IComposedCommand.addToList( commands, addIndex.addDataset( index, COMMAND_TYPE.create ) );
                }
                if( allRefs.size() > 0 ) {
                    for( Node ref : allRefs ) {
                        // Each reference is re-added from the same source node it was dropped
                        // from.
                        IComposedCommand addRef = new DefaultAddReferenceCommand( dbInfo, syntax, ref.getParent() );
                        commands.add( addRef );
                        IComposedCommand.addToList( commands, addRef.addDataset( ref, COMMAND_TYPE.create ) );
                    }
                }

                return commands;
            }

        }

        return null;
    }

    /**
     * Collects foreign keys in any table of the database that point at this column, matched by
     * primary key column and table name, ignoring case. Only references whose fk_name occurs in
     * both the diff source and the diff target are returned, as source nodes. For example, FK_a
     * found on both sides is returned, while FK_b found only in the source is left out. A later
     * reference with the same fk_name replaces an earlier one.
     */
    private List<Node> getAllRefsOnColumn( Node column ) {
        String refColumn = column.getParameter( IDatabaseInfos.COLUMN_PARAM.column_name.name() );
        String refTable = column.getParent().getParameter( IDatabaseInfos.TABLE_PARAM.name.name() );
        Node thisTable = column.getParent();
        Node database = thisTable.getParent();
        List<? extends Node> allTables = database.getDiffSource().getChildren( TAG.table );

        // First we get all references
        Map<String, Node> sourceRefs = new HashMap<>();
        for( Node table : allTables ) {
            Node ref = getReferenceBind( table, refColumn, refTable );
            if( ref != null ) {
                sourceRefs.put( ref.getParameter( IDatabaseInfos.REFERENCE_PARAM.fk_name.name() ), ref );
            }
        }

        // Second only get references that also exist in target node
        allTables = database.getDiffTarget().getChildren( TAG.table );
        Map<String, Node> targetRefs = new HashMap<>();
        for( Node table : allTables ) {
            Node ref = getReferenceBind( table, refColumn, refTable );
            if( ref != null ) {
                targetRefs.put( ref.getParameter( IDatabaseInfos.REFERENCE_PARAM.fk_name.name() ), ref );
            }
        }
        // Compare them and return the source references
        List<Node> refs = new ArrayList<>();
        for( Entry<String, Node> e : sourceRefs.entrySet() ) {
            if( targetRefs.containsKey( e.getKey() ) ) {
                refs.add( e.getValue() );
            }
        }
        return refs;
    }

    /**
     * We must check if the index use the column we want update only in such case we return this index
     *
     * @param element
     *            Column that will be altered
     * @return the dependent index or null
     */
    private Node getIndexBind( Node element ) {
        String refColumn = element.getParameter( IDatabaseInfos.COLUMN_PARAM.column_name.name() );
        List<? extends Node> indices = element.getDiffSource().getParent().getChildren( TAG.index );
        if( indices == null || indices.size() == 0 ) {
            return null;
        }

        Node dependentIndex = null;
        // Takes the first source index whose column_name matches, ignoring case.
        for( Node ref : indices ) {
            if( refColumn.equalsIgnoreCase( ref.getParameter( IDatabaseInfos.INDEX_PARAM.column_name.name() ) ) ) {
                dependentIndex = ref;
                break;
            }
        }
        if( dependentIndex == null ) {
            return null;
        }
        // The index list of the column's own table node shows whether the matching index changes.
        indices = element.getParent().getChildren( TAG.index );
        if( indices == null || indices.size() == 0 ) {
            return dependentIndex; // if there is no local index anymore, we have to recreate the index
        }
        for( Node ref : indices ) {
            // The local node paired with the source index decides: a target that still uses the
            // column means the index is affected; anything else means no index work is needed.
            if( ref.getDiffSource() == dependentIndex ) {
                if( ref.getDiffTarget() != null
                        && refColumn.equalsIgnoreCase( ref.getDiffTarget().getParameter( IDatabaseInfos.INDEX_PARAM.column_name.name() ) ) ) {
                    return dependentIndex; // Change on existing index
                } else {
                    return null; // no change, no index modification needed
                }
            }
        }
        // No local node pairs with the source index, so it is returned as affected.
        return dependentIndex;
    }

    /**
     * Returns the first reference of the table whose primary key column and table equal refColumn
     * and refTable, ignoring case, or null if none does. refColumn and refTable must be non-null,
     * since equalsIgnoreCase is called on them.
     */
    private Node getReferenceBind( Node table, String refColumn, String refTable ) {
        List<? extends Node> refs = table.getChildren( TAG.reference );
        if( refs == null || refs.size() == 0 ) {
            return null;
        }
        for( Node ref : refs ) {
            if( refColumn.equalsIgnoreCase( ref.getParameter( IDatabaseInfos.REFERENCE_PARAM.pkcolumn_name.name() ) )
                    && refTable.equalsIgnoreCase( ref.getParameter( IDatabaseInfos.REFERENCE_PARAM.pktable_name.name() ) ) ) {
                return ref;
            }
        }
        return null;
    }
}
