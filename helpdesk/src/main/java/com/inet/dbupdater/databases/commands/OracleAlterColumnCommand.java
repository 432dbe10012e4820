/*
 * Builds an Oracle ALTER TABLE ... MODIFY statement for a changed column. When the data_type
 * attribute is -1 and the node has a diff target, it also builds commands that move the column's
 * data through a temporary column. addCommand keeps the first SQL string as this command's own
 * statement and wraps each later one as a preset command. addDataset returns the extra commands
 * for the caller to schedule. execute() runs only the stored first statement.
 */
package com.inet.dbupdater.databases.commands;

import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.dbupdater.databases.IDatabaseInfos;
import com.inet.dbupdater.model.AttributeMap;
import com.inet.dbupdater.model.ISchemaNode;
import com.inet.dbupdater.model.Node;
import com.inet.dbupdater.model.NodeFactory;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Command to alter a Oracle column.
 * 
 */
public class OracleAlterColumnCommand implements ITableCommand
{

    private DatabaseInfos         dbInfo;

    /**
     * Table node; it is the container for the add and drop column commands created below, and
     * appears in the unnamed-column message.
     */
    private final Node            name;

    /**
     * Supplies getTypeString, which renders the column type from a node.
     */
    private DefaultCommandSyntax  syntax;

    private final String          prefix;

    /**
     * First SQL string passed to addCommand. Because accepts has no exclusivity check, a second
     * addDataset call sends its MODIFY into a returned preset command instead.
     */
    private String                firstSQL;

    /**
     * Source name of the table, placed into the UPDATE statements as it is.
     */
    private String                tabName;

    /**
     * Create an command to alter columns.
     * 
     * @param dbInfo database connection
     * @param syntax to get the create syntax.
     * @param tableName the name of the table node.
     */
    public OracleAlterColumnCommand( DatabaseInfos dbInfo, DefaultCommandSyntax syntax, Node tableName )
    {
        this.name = tableName;
        this.dbInfo = dbInfo;
        this.syntax = syntax;
        tabName = ( (ISchemaNode)tableName ).getSourceName( dbInfo );
        this.prefix = "ALTER TABLE " + tabName + " ";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int execute() throws SQLException
    {
        String sqlStatement = getSqlStatement();
        // With no statement built, execute does not touch the database and reports 1.
        if( firstSQL != null )
        {
            return dbInfo.getDBConnection().executeUpdate( sqlStatement );
        }
        return 1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getSqlStatement()
    {
        return firstSQL;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean accepts( Node element, ICommandFactory.COMMAND_TYPE action )
    {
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
        return IDatabaseCommand.TIME.alterstructure;
    }

    /**
     * The first call stores the string as this command's statement. Each later call adds a preset
     * update at alterstructure with mayFail false.
     */
    private void addCommand( List<IComposedCommand> commands, String command )
    {
        if( firstSQL == null )
        {
            firstSQL = command;
        }
        else
        {
            commands.add( dbInfo.getCommandFactory().getPresetCommand( command, true, IDatabaseCommand.TIME.alterstructure, false ) );
        }
    }

    /**
     * Returns five commands in this list order: add a temporary column, copy the column into it,
     * set the column to NULL, copy the temporary column into the target's column, drop the column.
     * Each one carries its own phase: addstructure, dropreferences, dropreferences, copydata,
     * dropstructure.
     */
    private List<IComposedCommand> createCommandsForChangeToLong( Node element ) throws SQLException
    {
        List<IComposedCommand> commands = new ArrayList<IComposedCommand>();
        AttributeMap<String> attributes = element.getAttributeMap();

        // copy the data into a temporary column, clear and drop the old column
        // and copy the data from the temporary column into the target column

        ICommandFactory factory = dbInfo.getCommandFactory();
        Node diffTarget = element.getDiffTarget();
        Node diffSource = element.getDiffSource();

        String colName = attributes.get( IDatabaseInfos.COLUMN_PARAM.column_name );
        // For example, a column named NOTES gets the temporary column NOTESTEMP.
        String colNameTemp = colName + "TEMP";

        String targetName = diffTarget.getParameter( IDatabaseInfos.COLUMN_PARAM.column_name.name() );
        String sourceName = diffSource.getParameter( IDatabaseInfos.COLUMN_PARAM.column_name.name() );

        // The source node's column_name is switched to the temporary name, so the add-column
        // command builds its definition from the source under that name.
        diffSource.readParameter( IDatabaseInfos.COLUMN_PARAM.column_name.name(), colNameTemp );

        IComposedCommand createColCommand = factory.getCommand( ICommandFactory.COMMAND_TYPE.alter, NodeFactory.TAG.column, IDatabaseCommand.TIME.addstructure, name, colNameTemp );
        createColCommand.addDataset( diffSource, ICommandFactory.COMMAND_TYPE.alter );
        commands.add( createColCommand );

        commands.add( factory.getPresetCommand( "UPDATE " + tabName + " SET " + colNameTemp + "=" + colName, true, IDatabaseCommand.TIME.dropreferences,
                                                false ) );

        commands.add( factory.getPresetCommand( "UPDATE " + tabName + " SET " + colName + " = NULL", true, IDatabaseCommand.TIME.dropreferences, false ) );

        // The final copy writes into the column name held by the diff target, which may differ
        // from the source name.
        commands.add( factory.getPresetCommand( "UPDATE " + tabName + " SET " + targetName + "=" + colNameTemp, true, IDatabaseCommand.TIME.copydata, false ) );

        IComposedCommand dropColumnCommand = factory.getCommand( ICommandFactory.COMMAND_TYPE.alter, NodeFactory.TAG.column, IDatabaseCommand.TIME.dropstructure, name, colName );
        dropColumnCommand.addDataset( element.getDiffSource(), ICommandFactory.COMMAND_TYPE.remove );
        commands.add( dropColumnCommand );

        diffSource.readParameter( IDatabaseInfos.COLUMN_PARAM.column_name.name(), sourceName ); // reset source parameter

        return commands;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<IComposedCommand> addDataset( Node element, ICommandFactory.COMMAND_TYPE action ) throws SQLException
    {
        AttributeMap<String> attributes = element.getAttributeMap();
        String name = attributes.get( IDatabaseInfos.COLUMN_PARAM.column_name );
        String type = attributes.get( IDatabaseInfos.COLUMN_PARAM.data_type );

        List<IComposedCommand> commands = new ArrayList<IComposedCommand>();

        if( name == null )
        {
            throw new IllegalStateException( "Cannot alter an unnamed column in table '" + this.name + "'" );
        }

        if( type != null )
        {
            try
            {
                int typeInt = Integer.parseInt( type );
                // The data-move commands need a diff target, because the final copy takes its
                // column name from there.
                if( typeInt == -1 && element.getDiffTarget() != null )
                {
                    commands.addAll( createCommandsForChangeToLong( element ) );
                }
            }
            catch( NumberFormatException e )
            {
                // type is not a int, no data
            }

        }

        StringBuilder builder = new StringBuilder();
        builder.append( prefix ).append( "MODIFY " ).append( dbInfo.getQuote( name ) );

        String size = attributes.get( IDatabaseInfos.COLUMN_PARAM.column_size );
        String dec_digits = attributes.get( IDatabaseInfos.COLUMN_PARAM.decimal_digits );
        String autoinc = attributes.get( IDatabaseInfos.COLUMN_PARAM.isautoincrement );
        String typename = attributes.get( IDatabaseInfos.COLUMN_PARAM.type_name );
        // A type clause is written if any of the five type-related attributes changed. It is
        // rendered from the diff target when there is one, otherwise from the node itself.
        if( size != null || type != null || dec_digits != null || autoinc != null || typename != null )
        {
            Node target = element.getDiffTarget();
            if( target == null )
            {
                target = element;
            }
            builder.append( " " ).append( syntax.getTypeString( target ) );
        }

        String defValue = attributes.get( IDatabaseInfos.COLUMN_PARAM.column_def );

        if( defValue != null )
        {
            String typeString = element.getRecentValue( IDatabaseInfos.COLUMN_PARAM.data_type.name() );
            // The recent data_type must be numeric here, otherwise NumberFormatException leaves
            // addDataset.
            int typeInt = Integer.parseInt( typeString.toString() );
            String defaultValue = attributes.get( IDatabaseInfos.COLUMN_PARAM.column_def );

            // For a removed default, a NOT NULL column (case-insensitive "true") gets the type's
            // default string from getDefaultStringByType; any other column gets DEFAULT NULL.
            if( "#removed#".equals( defaultValue ) )
            {
                if( "true".equalsIgnoreCase( element.getRecentValue( IDatabaseInfos.COLUMN_PARAM.isnotnullable.name() ) ) )
                {
                    builder.append( " DEFAULT " + dbInfo.getDefaultStringByType( typeInt ) );
                }
                else
                {
                    builder.append( " DEFAULT NULL" );
                }
            }
            else
            {
                builder.append( defValue == null ? "" : " DEFAULT " + dbInfo.getQuotedValue( defaultValue, typeInt ) );
            }
        }

        String notNullable = attributes.get( IDatabaseInfos.COLUMN_PARAM.isnotnullable );
        // The null/not-null clause appears only when isnotnullable changed; "false" gives NULL and
        // any other value gives NOT NULL.
        if( notNullable != null )
        {
            builder.append( notNullable == null || notNullable.equals( "false" ) ? " NULL" : " NOT NULL" );
        }
        addCommand( commands, builder.toString() );
        // Returns null rather than an empty list when only the MODIFY statement exists.
        return commands.size() > 0 ? commands : null;
    }

}
