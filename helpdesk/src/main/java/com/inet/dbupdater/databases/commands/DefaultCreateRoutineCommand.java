/*
 * Builds one create statement and an optional drop statement from a single schema node in
 * addDataset. execute then runs the drop, ignores any failure of it, and runs the create. accepts
 * refuses further nodes once create is set. Triggers move the phase to createtriggers, while
 * views, sequences, procedures and functions stay in createroutines.
 */
package com.inet.dbupdater.databases.commands;

import java.sql.SQLException;
import java.util.List;

import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.dbupdater.databases.IDatabaseInfos.TRIGGER_PARAM;
import com.inet.dbupdater.model.ISchemaNode;
import com.inet.dbupdater.model.Node;
import com.inet.dbupdater.model.NodeFactory;

/**
 * Creates or replaces a view, trigger, procedure or sequence from its node. A view's content is its SELECT, a
 * trigger's content its body, a procedure's content the whole CREATE statement, a sequence's start value its
 * startvalue child.
 */
public class DefaultCreateRoutineCommand implements ITriggerCommand {

    private final DatabaseInfos dbInfo;

    /**
     * When null, execute issues no drop before the create.
     */
    private String              drop;

    private String              create;

    /**
     * Phase reported by getEvaluationTime; only the trigger case changes it.
     */
    private TIME                time = TIME.createroutines;

    /**
     * @param dbInfo the database
     */
    public DefaultCreateRoutineCommand( DatabaseInfos dbInfo ) {
        this.dbInfo = dbInfo;
    }

    @Override
    public int execute() throws SQLException {
        // Before addDataset has filled create, nothing runs and 0 is returned.
        if( create == null ) {
            return 0;
        }
        if( drop != null ) {
            // A failed drop is swallowed so a missing object doesn't stop the create; a failed
            // create still throws.
            try {
                dbInfo.getDBConnection().execute( drop );
            } catch( SQLException e ) {
                // it did not exist
            }
        }
        dbInfo.getDBConnection().execute( create );
        return 1;
    }

    @Override
    public String getSqlStatement() {
        return create;
    }

    @Override
    public TIME getEvaluationTime() {
        return time;
    }

    @Override
    public boolean accepts( Node element, ICommandFactory.COMMAND_TYPE action ) {
        return element instanceof ISchemaNode && create == null;
    }

    @Override
    public List<IComposedCommand> addDataset( Node element, ICommandFactory.COMMAND_TYPE action ) throws SQLException {
        NodeFactory.TAG tag = element.getName();
        String name = ((ISchemaNode)element).getSourceName( dbInfo );
        // The node's content is passed through the dialect's modifyContent before it is used in
        // any statement.
        String content = dbInfo.modifyContent( tag, element.getContent() );
        switch( tag ) {
            case view:
                drop = "DROP VIEW " + name;
                create = "CREATE VIEW " + name + " AS " + content;
                break;
            case trigger:
                time = TIME.createtriggers;
                drop = "DROP TRIGGER " + name;
                // For example, timing BEFORE, event INSERT and table T give "CREATE TRIGGER name
                // BEFORE INSERT ON T FOR EACH ROW " followed by the body.
                create = "CREATE TRIGGER " + name + " " + element.getParameter( TRIGGER_PARAM.timing.name() ) + " " + element.getParameter( TRIGGER_PARAM.event.name() ) + " ON "
                         + dbInfo.getQuoteIdentiferIfNeeded( element.getParameter( TRIGGER_PARAM.table.name() ) ) + " FOR EACH ROW " + content;
                break;
            case sequence:
                List<? extends Node> start = element.getChildren( NodeFactory.TAG.startvalue );
                // Only the first startvalue child is used; with none, the statement has no START
                // WITH clause.
                String startValue = start == null || start.isEmpty() ? null : start.get( 0 ).getContent();
                drop = "DROP SEQUENCE " + name;
                create = "CREATE SEQUENCE " + name + (startValue != null ? " START WITH " + startValue : "");
                break;
            default: // procedure and function: the content is the whole statement
                // For example, the procedure tag gives "DROP PROCEDURE name".
                drop = "DROP " + tag.name().toUpperCase() + " " + name;
                create = content;
        }
        // A create for a node that has no diff source drops nothing first, so execute runs only
        // the create.
        if( action == ICommandFactory.COMMAND_TYPE.create && element.getDiffSource() == null ) {
            drop = null;
        }
        return null;
    }
}
