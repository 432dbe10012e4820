/*
 * Builds one CREATE TABLE statement from a table node's children during the add-structure phase.
 * addProvider routes each child by tag: columns become definition strings collected in order, and
 * a primary-key index is merged into one shared primary command whose text follows the columns.
 * Non-primary indexes and references come back as separate command lists for the caller to run.
 * getSqlStatement joins the collected parts into one comma-separated list inside the parentheses,
 * and execute sends it over the connection.
 */
package com.inet.dbupdater.databases.commands;

import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.dbupdater.databases.IDatabaseInfos.COLUMN_PARAM;
import com.inet.dbupdater.databases.IDatabaseInfos.INDEX_PARAM;
import com.inet.dbupdater.databases.commands.ICommandFactory.COMMAND_TYPE;
import com.inet.dbupdater.databases.commands.IDatabaseCommand.TIME;
import com.inet.dbupdater.model.AttributeMap;
import com.inet.dbupdater.model.ISchemaNode;
import com.inet.dbupdater.model.Node;
import com.inet.dbupdater.model.NodeFactory;
import com.inet.dbupdater.model.NodeFactory.TAG;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class DefaultCreateTableCommand extends BaseComposedCommand implements ITableCommand {

    private DatabaseInfos dbInfo;

    /**
     * Finished column definitions, one per addColumn call, in call order; getSqlStatement writes
     * them first.
     */
    private List<String> columns = new ArrayList<String>();

    private List<String> references = new ArrayList<String>();

    /**
     * Created on the first primary-key index; later primary-key index nodes are added to this same
     * command instead of creating another.
     */
    private IComposedCommand primary;

    /**
     * Table node; getSqlStatement casts it to ISchemaNode for its name, and it is passed to the
     * index and reference commands built here.
     */
    private final Node name;

    private DefaultCommandSyntax syntax;

    public DefaultCreateTableCommand( DatabaseInfos dbInfo, DefaultCommandSyntax syntax, Node name )
    {
        this.name = name;
        this.dbInfo = dbInfo;
        this.syntax = syntax;
    }

    /**
     * Adds the column definition of the given column node to the statement.
     * 
     * @param element the column node
     */
    public void addColumn( Node element ) throws SQLException
    {
        AttributeMap<String> attributes = element.getAttributeMap();
        // Column name and data type are mandatory; either one missing throws before anything is
        // stored.
        if( !attributes.containsKey( COLUMN_PARAM.column_name ) )
        {
            throw new SQLException( "Cannot create an empty column in table '" + name + "'" );
        }
        if( !attributes.containsKey( COLUMN_PARAM.data_type ) )
        {
            throw new SQLException( "Cannot create a table colum in table '" + name + "' without a data type" );
        }

        StringBuilder b = new StringBuilder();
        String colName = attributes.get( COLUMN_PARAM.column_name ).toString();
        b.append( dbInfo.getQuoteIdentiferIfNeeded( colName ) ).append( " " );

        b.append( syntax.getTypeString( element ) ).append( " " );

        String defaultValue = attributes.get( COLUMN_PARAM.column_def );
        // Auto-increment columns never get a DEFAULT clause.
        boolean identity = attributes.containsKey( COLUMN_PARAM.isautoincrement )
            && "true".equals( attributes.get( COLUMN_PARAM.isautoincrement ) ); //$NON-NLS-1$

        // For a quoteable type, a default of abc goes through getQuotedValue while the keyword
        // null is written bare; for other types an empty default is skipped, so DEFAULT 0 is kept
        // but a DEFAULT without a value is not written.
        if( !identity && defaultValue != null )
        {
            // data_type must hold a numeric type code here, since it is parsed to choose the
            // quoting rule.
            int type = Integer.parseInt( attributes.get( COLUMN_PARAM.data_type ) );
            if( dbInfo.isQuoteableDataType( type ) )
            {
                if( !"null".equalsIgnoreCase( defaultValue ) )
                {
                    // null is a keyword and should not be quoted
                    defaultValue = dbInfo.getQuotedValue( defaultValue, type );
                }
                b.append( "DEFAULT " ).append( defaultValue ).append( " " );
            }
            else if( defaultValue.length() > 0 )
            {
                b.append( "DEFAULT " ).append( defaultValue ).append( " " );
            }
        }

        if( attributes.containsKey( COLUMN_PARAM.isnotnullable ) )
        {
            String nullableValue = attributes.get( COLUMN_PARAM.isnotnullable ).toString();
            // Only the exact value true adds NOT NULL; any other value adds nothing.
            if( "true".equals( nullableValue ) )
            {
                b.append( "NOT NULL " );
            }
        }

        columns.add( b.toString() );
    }

    /**
     * Adds an index. A primary key becomes part of the statement, other indexes get their own commands.
     * 
     * @param element the index node
     * @return the commands for a non primary index, else null
     */
    public List<IComposedCommand> addIndex( Node element ) throws SQLException
    {
        // Anything but isprimarykey equal to true is an ordinary index that gets its own CREATE
        // command, run apart from the table statement.
        if( !"true".equals( element.getAttributeMap().get( INDEX_PARAM.isprimarykey ) ) )
        {
            IComposedCommand command = dbInfo.getCommandFactory().getCommand( COMMAND_TYPE.create, NodeFactory.TAG.index,
                null, name, null );
            return IComposedCommand.createCommandList( command, element, COMMAND_TYPE.create );
        }
        if( primary == null )
        {
            primary = dbInfo.getCommandFactory().getCommand( COMMAND_TYPE.create, NodeFactory.TAG.index, null, name,
                "PRIMARY" );
        }
        primary.addDataset( element, COMMAND_TYPE.create );
        // Null means no extra commands; the key text is written by getSqlStatement.
        return null;
    }

    /**
     * addReference
     * 
     * @param element the reference node
     * @return the commands for the reference
     */
    public List<IComposedCommand> addReference( Node element ) throws SQLException
    {
        // References are not written into the table statement; each becomes an alter command timed
        // for the add-structure phase.
        IComposedCommand command = dbInfo.getCommandFactory().getCommand( COMMAND_TYPE.alter, NodeFactory.TAG.reference,
            TIME.addstructure, name, null );
        return IComposedCommand.createCommandList( command, element, COMMAND_TYPE.alter );
    }

    @Override
    public int execute() throws SQLException
    {
        try
        {
            return dbInfo.getDBConnection().executeUpdate( getSqlStatement() );
        }
        catch( SQLException e )
        {
            throw e;
        }
    }

    @Override
    public String getSqlStatement()
    {
        StringBuilder b = new StringBuilder();
        String tableName = ((ISchemaNode)name).getName( dbInfo );
        // If quoting the table name fails, the unquoted name is used.
        try
        {
            tableName = dbInfo.getQuoteIdentiferIfNeeded( tableName );
        }
        catch( SQLException e )
        {
        }
        b.append( "CREATE TABLE " ).append( tableName ).append( "(" );
        // Each part is followed by a comma and the last comma is cut off below; columns id and
        // name plus a key give CREATE TABLE t(id ...,name ...,key text).
        for( String column : columns )
        {
            b.append( column ).append( "," );
        }
        if( primary != null )
        {
            // The key text is fetched from the primary command when the statement is built, so key
            // datasets added before this call are reflected.
            b.append( primary.getSqlStatement() ).append( ',' );
        }
        for( String reference : references )
        {
            b.append( reference ).append( ',' );
        }
        b.deleteCharAt( b.length() - 1 );
        b.append( ")" );
        return b.toString();
    }

    @Override
    public boolean accepts( Node element, COMMAND_TYPE action )
    {
        // Columns and references are always accepted; an index only when it is a primary key, so
        // ordinary indexes are not taken through accepts.
        TAG type = element.getName();
        if( type == NodeFactory.TAG.column )
        {
            return true;
        }
        if( type == NodeFactory.TAG.reference )
        {
            return true;
        }
        if( type == NodeFactory.TAG.index )
        {
            if( "true".equals( element.getAttributeMap().get( INDEX_PARAM.isprimarykey ) ) )
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public List<IComposedCommand> addProvider( Node element, COMMAND_TYPE action ) throws SQLException
    {
        // Columns return null because they only add to this statement; references and indexes pass
        // on whatever command lists their handlers build.
        TAG type = element.getName();
        if( type == NodeFactory.TAG.column )
        {
            addColumn( element );
            return null;
        }
        if( type == NodeFactory.TAG.reference )
        {
            List<IComposedCommand> addReference = addReference( element );
            return addReference != null ? addReference : null;
        }
        if( type == NodeFactory.TAG.index )
        {
            List<IComposedCommand> addIndex = addIndex( element );
            return addIndex != null ? addIndex : null;
        }
        return null;
    }

    @Override
    public TIME getEvaluationTime()
    {
        return IDatabaseCommand.TIME.addstructure;
    }
}
