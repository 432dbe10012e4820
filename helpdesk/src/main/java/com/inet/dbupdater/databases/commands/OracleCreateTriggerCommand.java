/*
 * Builds an Oracle CREATE TRIGGER statement from the trigger node given to addDataset and runs it
 * in the createtriggers phase. The text is assembled on each getSqlStatement call, so addDataset
 * must come before getSqlStatement or execute.
 */
package com.inet.dbupdater.databases.commands;

import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.dbupdater.databases.IDatabaseInfos;
import com.inet.dbupdater.model.Node;

import java.sql.SQLException;
import java.util.List;

/**
 * Command to create an Oracle trigger.
 */
public class OracleCreateTriggerCommand implements ITriggerCommand
{

    private final DatabaseInfos dbInfo;

    /**
     * Null until addDataset stores the trigger node that getSqlStatement reads.
     */
    private Node                element;

    /**
     * Command to create a trigger
     * 
     * @param dbInfo db connection
     */
    public OracleCreateTriggerCommand( DatabaseInfos dbInfo )
    {
        this.dbInfo = dbInfo;
    }

    /*
     * (non-Javadoc)
     * @see com.inet.dbupdater.databases.commands.IComposedCommand#execute()
     */
    @Override
    public int execute() throws SQLException
    {
        return dbInfo.getDBConnection().executeUpdate( getSqlStatement() );
    }

    /*
     * (non-Javadoc)
     * @see com.inet.dbupdater.databases.commands.IComposedCommand#getEvaluationTime()
     */
    @Override
    public IDatabaseCommand.TIME getEvaluationTime()
    {
        return IDatabaseCommand.TIME.createtriggers;
    }

    /*
     * (non-Javadoc)
     * @see com.inet.dbupdater.databases.commands.IComposedCommand#getSqlStatement()
     */
    @Override
    public String getSqlStatement()
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append( "CREATE TRIGGER " );
        // Name and table are quoted. The event text and the trigger body from getContent are
        // inserted unchanged.
        buffer.append( dbInfo.getQuote( element.getRecentValue( IDatabaseInfos.TRIGGER_PARAM.name.name() ) ) );
        buffer.append( " " );
        buffer.append( getTiming( element.getRecentValue( IDatabaseInfos.TRIGGER_PARAM.timing.name() ) ) );
        buffer.append( " " );
        buffer.append( element.getRecentValue( IDatabaseInfos.TRIGGER_PARAM.event.name() ) );
        buffer.append( " ON " );
        buffer.append( dbInfo.getQuote( element.getRecentValue( IDatabaseInfos.TRIGGER_PARAM.table.name() ) ) );
        buffer.append( " FOR EACH ROW " );
        buffer.append( element.getContent() );
        return buffer.toString();
    }

    /**
     * The time will translated to Oracle keywords
     * 
     * @param timing from the schema
     * @return the timing for Oracle
     */
    private String getTiming( String timing )
    {
        // Matching ignores case and only looks at the start, e.g. "before insert" gives "BEFORE".
        // Any other timing text is returned unchanged; a null timing throws NullPointerException.
        String t = timing.toLowerCase();
        if( t.startsWith( "before" ) )
        {
            return "BEFORE";
        }
        else if( t.startsWith( "after" ) )
        {
            return "AFTER";
        }
        return timing;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean accepts( Node element, ICommandFactory.COMMAND_TYPE action )
    {
        // Rejects every node, so each instance creates exactly one trigger.
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<IComposedCommand> addDataset( Node element, ICommandFactory.COMMAND_TYPE action ) throws SQLException
    {
        // Only stores the node; no follow-up commands are produced.
        this.element = element;
        return null;
    }
}
