/*
 * Builds one MySQL ALTER TABLE ... CHANGE COLUMN statement for a single altered column node and
 * runs it. The constructor fixes the table prefix. accepts() lets in alter actions on column nodes
 * only while no statement exists. addDataset() reads the column's recent values, maps the type
 * through DatabaseInfos.getDestDataType and stores the statement text. execute() sends that text
 * to the connection.
 */
package com.inet.dbupdater.databases.commands;

import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.dbupdater.databases.IDatabaseInfos;
import com.inet.dbupdater.model.AttributeMap;
import com.inet.dbupdater.model.ISchemaNode;
import com.inet.dbupdater.model.Node;
import com.inet.dbupdater.model.NodeFactory;

import java.sql.SQLException;
import java.util.List;

/**
 * Command to modify a MySQL column.
 */
public class MySQLAlterColumnCommand implements ITableCommand
{

    /**
     * Gives the quoting, type mapping and default-value formatting used to build the statement,
     * and the connection that execute uses.
     */
    private DatabaseInfos dbInfo;

    /**
     * Table node; here it only appears in the message thrown for an unnamed column.
     */
    private final Node     name;

    /**
     * "ALTER TABLE <source name> " is computed once in the constructor and starts the statement
     * built in addDataset.
     */
    private final String   prefix;

    /**
     * Stays null until addDataset sees a data_type value. Once it is set, accepts rejects every
     * further node.
     */
    private String         statement;

    /**
     * Create an command to alter columns.
     * 
     * @param dbInfo database connection
     * @param syntax to get the create syntax.
     * @param tableName the name of the table node.
     */
    public MySQLAlterColumnCommand( DatabaseInfos dbInfo, DefaultCommandSyntax syntax, Node tableName )
    {
        this.name = tableName;
        this.dbInfo = dbInfo;
        // The table node must implement ISchemaNode, otherwise this cast throws
        // ClassCastException.
        this.prefix = "ALTER TABLE " + ( (ISchemaNode)tableName ).getSourceName( dbInfo ) + " ";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int execute() throws SQLException
    {
        return dbInfo.getDBConnection().executeUpdate( getSqlStatement() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getSqlStatement()
    {
        return statement;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean accepts( Node element, ICommandFactory.COMMAND_TYPE action )
    {
        if( statement != null )
        {
            // alter column command must be exclusive there must be only one alter to the column
            return false;
        }
        if( action != ICommandFactory.COMMAND_TYPE.alter )
        {
            return false;
        }
        NodeFactory.TAG type = element.getName();
        if( type == NodeFactory.TAG.column )
        {
            return true;
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IDatabaseCommand.TIME getEvaluationTime()
    {
        return IDatabaseCommand.TIME.addstructure;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<IComposedCommand> addDataset( Node element, ICommandFactory.COMMAND_TYPE action ) throws SQLException
    {
        AttributeMap<String> attributes = element.getAttributeMap();
        // The column_name entry of the node's attribute map must be present; the quoted name below
        // is taken from the recent value instead.
        String name = attributes.get( IDatabaseInfos.COLUMN_PARAM.column_name );
        if( name == null )
        {
            throw new IllegalStateException( "Cannot alter an unnamed column in table '" + this.name + "'" );
        }

        String data_type = element.getRecentValue( IDatabaseInfos.COLUMN_PARAM.data_type.name() );
        String decimal_digits = element.getRecentValue( IDatabaseInfos.COLUMN_PARAM.decimal_digits.name() );
        String isautoincrement = element.getRecentValue( IDatabaseInfos.COLUMN_PARAM.isautoincrement.name() );
        String column_size = element.getRecentValue( IDatabaseInfos.COLUMN_PARAM.column_size.name() );
        String type_name = element.getRecentValue( IDatabaseInfos.COLUMN_PARAM.type_name.name() );
        String column_def = element.getRecentValue( IDatabaseInfos.COLUMN_PARAM.column_def.name() );
        String isnotnullable = element.getRecentValue( IDatabaseInfos.COLUMN_PARAM.isnotnullable.name() );

        // The same quoted name goes in twice below, because CHANGE COLUMN takes the old and the
        // new name; the column therefore keeps its name.
        String colName = dbInfo.getQuote( element.getRecentValue( IDatabaseInfos.COLUMN_PARAM.column_name.name() ) );

        // Without a data_type value no statement is built, so the command keeps accepting nodes.
        if( data_type != null )
        {
            // Each number stays 0 when its text is null or not numeric, because Integer.parseInt
            // throws and the catch ignores it; e.g. column_size "abc" gives iSize 0.
            int iData_Type = 0;
            int iSize = 0;
            int iScale = 0;
            try
            {
                iData_Type = Integer.parseInt( data_type );
            }
            catch( Exception e )
            {
                // not valid value
            }

            try
            {
                iSize = Integer.parseInt( column_size );
            }
            catch( Exception e )
            {
                // not valid value
            }

            try
            {
                iScale = Integer.parseInt( decimal_digits );
            }
            catch( Exception e )
            {
                // not valid value
            }

            try
            {
                iData_Type = Integer.parseInt( data_type );
            }
            catch( Exception e )
            {
                // not valid value
            }

            // Auto-increment is passed as true only for the exact, case-sensitive string "true".
            String dataType = dbInfo.getDestDataType( iData_Type, iSize, iScale, type_name, "true".equals( isautoincrement ) );
            StringBuilder builder = new StringBuilder();
            builder.append( prefix );
            builder.append( " CHANGE COLUMN " );
            builder.append( colName ).append( " " );
            builder.append( colName ).append( " " );
            builder.append( dataType ).append( " " );
            // Only the exact string "true" gives NOT NULL; a missing or any other value gives
            // NULL.
            builder.append( "true".equals( isnotnullable ) ? "NOT NULL" : "NULL" ).append( " " );
            // "#removed#" marks a dropped default, so no DEFAULT clause is written.
            if( column_def != null && !"#removed#".equals( column_def ) )
            {
                // Quoteable types always get a DEFAULT clause, even for an empty string. Other
                // types get one only for a non-empty value, e.g. "" on a numeric column adds
                // nothing.
                if( dbInfo.isQuoteableDataType( iData_Type ) )
                {
                    builder.append( "DEFAULT " ).append( dbInfo.getQuotedValue( column_def.toString(), iData_Type ) ).append( " " );
                }
                else
                {
                    // also add value for not quoted values to set default values
                    String defaultString = column_def.toString();

                    if( defaultString.length() > 0 )
                    {
                        builder.append( "DEFAULT " ).append( dbInfo.getQuotedValue( defaultString, iData_Type ) ).append( " " );
                    }
                }
            }
            statement = builder.toString();
        }

        // No follow-up commands are ever returned; all the work is in the statement.
        return null;
    }

}
