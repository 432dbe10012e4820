/*
 * Supplies the SQL text of a procedure or function node and runs it at the createroutines stage.
 * accepts always returns false, so the command never claims a node itself, and addDataset only
 * stores the node it is given. execute runs the first non-empty content among the node's own, its
 * diff target's and its diff source's.
 */
package com.inet.dbupdater.databases.commands;

import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.dbupdater.model.Node;

import java.sql.SQLException;
import java.util.List;

/**
 * Command that executes the content of a DB procedure or function node
 * 
 */
public class MSSQLCreateFunctionCommand implements IFunctionProcCommand
{
    private final DatabaseInfos dbInfo;

    private Node                element;

    /**
     * @param dbInfo current database context
     */
    public MSSQLCreateFunctionCommand(DatabaseInfos dbInfo)
    {
        this.dbInfo = dbInfo;
    }

    @Override
    public int execute() throws SQLException
    {
        return this.dbInfo.getDBConnection().executeUpdate(getSqlStatement());
    }

    @Override
    public IDatabaseCommand.TIME getEvaluationTime()
    {
        return IDatabaseCommand.TIME.createroutines;
    }

    @Override
    public String getSqlStatement()
    {
        String content = this.element.getContent();
        // An empty own content falls back to the diff target first and then the diff source; if
        // all three are empty, null or "" is executed.
        if ((content == null || content.length() == 0) && this.element.getDiffTarget() != null)
        {
            content = this.element.getDiffTarget().getContent();
        }
        if ((content == null || content.length() == 0) && this.element.getDiffSource() != null)
        {
            content = this.element.getDiffSource().getContent();
        }
        return content;
    }

    @Override
    public boolean accepts(Node element, ICommandFactory.COMMAND_TYPE action)
    {
        // Never claims nodes, so an instance only gets work through a direct addDataset call.
        return false;
    }

    @Override
    public List<IComposedCommand> addDataset(Node element, ICommandFactory.COMMAND_TYPE action) throws SQLException
    {
        this.element = element;
        return null;
    }

}
