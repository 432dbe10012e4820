/*
 * Builds one ALTER TABLE ... ADD CONSTRAINT ... FOREIGN KEY statement for a table and runs it in
 * the addreferences phase. The constructor fixes the ALTER TABLE prefix from the table node's
 * source name. accepts takes a create action for a reference node only while no statement has been
 * built. addDataset then checks the reference attributes and stores the finished SQL, which
 * execute sends as an update. Because accepts checks the stored statement, each instance takes at
 * most one reference.
 */
package com.inet.dbupdater.databases.commands;

import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.dbupdater.databases.IDatabaseInfos;
import com.inet.dbupdater.model.AttributeMap;
import com.inet.dbupdater.model.ISchemaNode;
import com.inet.dbupdater.model.Node;
import com.inet.dbupdater.model.NodeFactory;
import com.inet.dbupdater.model.NodeReference;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;

import java.sql.SQLException;
import java.util.List;

/**
 * A simple command to create foreign key constraints
 */
public class DefaultAddReferenceCommand implements ITableCommand {

    private DatabaseInfos dbInfo;

    /**
     * Table node the constraint is added to. It also supplies the schema prefix for the referenced
     * table.
     */
    private final Node name;

    /**
     * Complete SQL built by addDataset. It stays null until then, and accepts checks exactly that.
     */
    private String reference;

    private final String prefix;

    /**
     * Schema-prefixed, quoted name of the referenced table from the last addDataset call, or null
     * before it.
     */
    private String refName;

    private static Logger LOGGER = LogManager.getLogger( "DB Updater" );

    /**
     * @param dbInfo DBInfos
     * @param syntax syntax for differ commands
     * @param tableName tablename
     */
    public DefaultAddReferenceCommand( DatabaseInfos dbInfo, DefaultCommandSyntax syntax, Node tableName ) {
        this.name = tableName;
        this.dbInfo = dbInfo;
        // The table node must be an ISchemaNode, otherwise this cast throws ClassCastException.
        this.prefix = "ALTER TABLE " + ( (ISchemaNode)tableName ).getSourceName( dbInfo );
    }

    /**
     * @see IComposedCommand#execute()
     */
    @Override
    public int execute() throws SQLException {
        return dbInfo.getDBConnection().executeUpdate( getSqlStatement() );
    }

    /**
     * @see ICommand#getSqlStatement()
     */
    @Override
    public String getSqlStatement() {
        return reference;
    }

    /**
     * @see ICommand#accepts(com.inet.dbupdater.model.Node,
     *      com.inet.dbupdater.databases.commands.ICommandFactory.COMMAND_TYPE)
     */
    @Override
    public boolean accepts( Node element, ICommandFactory.COMMAND_TYPE action ) {
        if( action == ICommandFactory.COMMAND_TYPE.create && element != null && element.getName() == NodeFactory.TAG.reference
                && reference == null ) {
            return true;
        }
        return false;
    }

    /**
     * @see com.inet.dbupdater.databases.commands.IDatabaseCommand#getEvaluationTime()
     */
    @Override
    public IDatabaseCommand.TIME getEvaluationTime() {
        return IDatabaseCommand.TIME.addreferences;
    }

    /**
     * @see com.inet.dbupdater.databases.commands.IComposedCommand#addDataset(com.inet.dbupdater.model.Node,
     *      com.inet.dbupdater.databases.commands.ICommandFactory.COMMAND_TYPE)
     */
    @Override
    public List<IComposedCommand> addDataset( Node element, ICommandFactory.COMMAND_TYPE action ) throws SQLException {
        AttributeMap<String> attributes = element.getAttributeMap();
        String tabName = ( (ISchemaNode)this.name ).getSourceName( dbInfo );

        // check refernce and its attributes
        if( !attributes.containsKey( IDatabaseInfos.REFERENCE_PARAM.fk_name ) ) {
            throw new SQLException( "Cannot create an unnamed reference in table " + tabName );
        } else if( !attributes.containsKey( IDatabaseInfos.REFERENCE_PARAM.fkcolumn_name ) ) {
            throw new SQLException( "Cannot create an reference without a column in table " + tabName );
        } else if( !attributes.containsKey( IDatabaseInfos.REFERENCE_PARAM.pkcolumn_name ) ) {
            throw new SQLException( "Cannot create an reference wihtout a referenced column in table " + tabName );
        } else if( !attributes.containsKey( IDatabaseInfos.REFERENCE_PARAM.pktable_name ) ) {
            throw new SQLException( "Cannot create an reference without a referenced table in table " + tabName );
        }

        /*
         * resulting sql statement:
         * ALTER TABLE <table>
         * ADD CONSTRAINT <constraintname>
         * FOREIGN KEY (<column>) REFERENCES <usedtable> (<referencedcolumn>)
         * --> append on delete and on update if present
         */

        StringBuilder b = new StringBuilder();
        b.append( prefix );
        // Names are quoted by dbInfo.getQuote. The referenced table gets this table's schema
        // prefix, so the key always points into the same schema. Example: fk_name FK_A,
        // fkcolumn_name B, pktable_name C and pkcolumn_name D yield ALTER TABLE <table> ADD
        // CONSTRAINT FK_A FOREIGN KEY (B) REFERENCES <prefix>C (D).
        String fkName = dbInfo.getQuote( attributes.get( IDatabaseInfos.REFERENCE_PARAM.fk_name ) );
        b.append( " ADD CONSTRAINT " ).append( fkName );
        b.append( " FOREIGN KEY (" ).append( dbInfo.getQuote( attributes.get( IDatabaseInfos.REFERENCE_PARAM.fkcolumn_name ) ) );
        refName = dbInfo.getSchemaPrefix( name ) + dbInfo.getQuote( attributes.get( IDatabaseInfos.REFERENCE_PARAM.pktable_name ) );
        b.append( ") REFERENCES " ).append( refName );
        b.append( " (" ).append( dbInfo.getQuote( attributes.get( IDatabaseInfos.REFERENCE_PARAM.pkcolumn_name ) ) );
        b.append( ")" );
        b.append( getOnDeleteOnUpdate( element ) );
        reference = b.toString();
        // No follow-up commands are produced; the statement is only stored here.
        return null;
    }

    /**
     * append the onDelete/onUpdate to sql statement if it is set
     *
     * @param referenceElement the reference element <reference> ... </reference> in xml
     * @return string, if set with ON DELETE/UPDATE, else empty string
     */
    public String getOnDeleteOnUpdate( Node referenceElement ) {
        StringBuilder b = new StringBuilder();
        // Each clause is appended only when its parameter is defined. The value is lower-cased to
        // match the onChange constant names. An unknown or null value is logged and left out, and
        // the constraint is still created without it.
        if( referenceElement.isDefined( IDatabaseInfos.REFERENCE_PARAM.ondelete.name() ) ) {
            String onDelete = referenceElement.getParameter( IDatabaseInfos.REFERENCE_PARAM.ondelete.name() );
            try {
                NodeReference.onChange action = NodeReference.onChange.valueOf( onDelete != null ? onDelete.toLowerCase() : "" );
                b.append( dbInfo.getOnChangeDirective( IDatabaseInfos.REFERENCE_PARAM.ondelete, action ) );
            } catch( IllegalArgumentException e ) {
                LOGGER.error( "Unknown reference 'onDelete' directive: " + onDelete );
            }
        }
        if( referenceElement.isDefined( IDatabaseInfos.REFERENCE_PARAM.onupdate.name() ) ) {
            String onUpdate = referenceElement.getParameter( IDatabaseInfos.REFERENCE_PARAM.onupdate.name() );
            try {
                NodeReference.onChange action = NodeReference.onChange.valueOf( onUpdate != null ? onUpdate.toLowerCase() : "" );
                b.append( dbInfo.getOnChangeDirective( IDatabaseInfos.REFERENCE_PARAM.onupdate, action ) );
            } catch( IllegalArgumentException e ) {
                LOGGER.error( "Unknown reference 'onUpdate' directive: " + onUpdate );
            }
        }
        return b.toString();
    }

    /**
     * Null until addDataset has run.
     */
    public String getRefName() {
        return refName;
    }
}
