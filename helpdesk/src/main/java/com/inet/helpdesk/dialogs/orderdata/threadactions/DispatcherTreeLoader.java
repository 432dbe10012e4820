package com.inet.helpdesk.dialogs.orderdata.threadactions;

import com.inet.helpdesk.db.DataBaseAccessAction;
import com.inet.helpdesk.db.StatementProvider;
import com.inet.helpdesk.dialogs.Dispatch;

/**
 * Internal use only.<br>
 * Service Class for loading dispatcherTreeModel to the gui.
 * 
 */
public class DispatcherTreeLoader extends DataBaseAccessAction
{

    protected final static String COMMAND_NAME = "offene";

    private final static String[] PARAMETER_NAMES = { "usrID", "sessionID" };

    private Dispatch dispatcherDialog;

    /**
     * Creates an Instance for loading model to the gui.
     * @param dispatcherDialog the dispatchdialog to that the model should be set
     * @param usrId a user id for filtering the data for GUI e.g. if the current user is customer, only the orders of that customer will appear
     * @param sessionId Session ID of the current user used to identifying member resources
     */
    public DispatcherTreeLoader( Dispatch dispatcherDialog, Integer usrId, Integer sessionId )
    {
        this.dispatcherDialog = dispatcherDialog;
        // The values are given in the same order as PARAMETER_NAMES: user id first, then session
        // id.
        setPreparedStatementParameters( PARAMETER_NAMES, new Object[] { usrId, sessionId } );
        setCommandName( COMMAND_NAME );
    }

    public void loadTreeData()
    {
        StatementProvider stProvider = new StatementProvider( dispatcherDialog.getStartClass(), this,
                "HDS" );
        stProvider.setWindowReferenz( dispatcherDialog );
        // Starts the query. finishExecution then runs refreshTree.
        stProvider.initExecution();
    }

    protected void finishExecution()
    {
        refreshTree();
    }

    /**
     * Hands the loaded result to the dispatcher dialog unless canceled and closes the sql objects.
     */
    protected void refreshTree()
    {
        // The tree is only loaded when the run was not canceled and a result exists.
        if( !isCanceled() && getResult() != null ) {
            dispatcherDialog.loadTheTree( getResult() );
        }
        // SQL objects are closed in every case, but only after loadTheTree has read the result.
        closeSqlObjects();
    }

}
