package com.inet.helpdesk.dialogs.orderdata.threadactions;

import com.inet.helpdesk.db.DataBaseAccessAction;
import com.inet.helpdesk.db.StatementProvider;

import inet.HelpDeskClient;

import java.awt.Component;

/**
 * Internal usage only.<br>
 * Command Executer for submitting the sql and waiting for result of a order list.
 * 
 * design: command pattern
 * 
 */
public class ContinueListFill extends DataBaseAccessAction
{

    private ListDialog listDialog;
    private Component lockReference;
    /**
     * This is the default connection. Change it before calling setCommandName(HelpDeskClient,
     * String), because the provider takes the name when it is created.
     */
    private String connectionName = "HDS";

    /**
     * Crate a new instance of this class
     * 
     * @param listDailog the dialog as reference to that the executer is to requested
     * @param lockReference the windowreference on that the log out progress should be lock
     */
    public ContinueListFill( ListDialog listDailog, Component lockReference )
    {
        this.listDialog = listDailog;
        this.lockReference = lockReference;
        if( listDailog == null || lockReference == null ) {
            throw new IllegalArgumentException( "invalid parameter" );
        }
    }

    /**
     * Set a connectionname
     * 
     * @param connectionName a connection name to use
     */
    public void setConnectionName( String connectionName )
    {
        this.connectionName = connectionName;
    }

    /**
     * Set a predefined command name and crates a StatementProvider.
     * 
     * @param instance the reference for connection to db
     * @param commandName a predefined command name
     * @return a new Provider for sql execution initiated with name of the called helpdeskinstance
     * @see com.inet.helpdesk.db.DataBaseAccessAction#setCommandName(java.lang.String)
     */
    public StatementProvider setCommandName( HelpDeskClient instance, String commandName )
    {
        setCommandName( commandName );
        StatementProvider executer = new StatementProvider( instance, this, connectionName );
        executer.setWindowReferenz( lockReference );
        return executer;
    }

    protected void finishExecution()
    {
        Throwable ex = null;
        // A canceled run only releases the SQL objects, and the dialog is not called.
        if( isCanceled() ) {
            closeSqlObjects();
        } else {
            ex = getException();
            if( (getPreparedStatement() == null || getResult() == null) && ex == null ) {
                // A missing statement or result without an exception is reported as an error, so
                // the dialog never gets missing data silently.
                ex = new Throwable( "Illegal state" );
            }
            // Statement and result are handed over open, because this branch does not call
            // closeSqlObjects.
            listDialog.loadListDaten( getPreparedStatement(), getResult(), ex );
        }
    }

    /**
     * Stores the exception and finishes the execution.
     */
    @Override
    protected void setException( Throwable exception )
    {
        super.setException( exception );
        // An error ends the execution right away, so the dialog gets the stored exception through
        // getException().
        finishExecution();
    }
}
