/*
 * Runs database setup work for an action as an AsyncWorker. For a DataBaseAccessAction, call
 * obtains a plain or prepared statement and hands it to the action; for a CompleteAction, it runs
 * startExecution instead. initExecution runs the work through LockPane.callInPool when on the
 * event thread, and runs it directly otherwise, falling back to the pool if that throws. The
 * callbacks then let a DataBaseAccessAction finish, record a failure or mark a cancel, closing its
 * SQL objects in the last two cases.
 */
package com.inet.helpdesk.db;

import com.inet.guilib.AsyncWorker;
import com.inet.guilib.LockPane;
import com.inet.guilib.WorkerPool;
import com.inet.helpdesk.core.components.CompleteAction;
import com.inet.helpdesk.util.CommandHandler;

import inet.HelpDeskClient;

import java.awt.Component;
import java.awt.EventQueue;

import javax.swing.SwingUtilities;

/**
 * is responsible for creating a statement
 */
public class StatementProvider extends AsyncWorker<Object, Object>
{

    /**
     * Passed to the command handler when the statement is created.
     */
    private boolean scrollable = false;

    /**
     * Set as soon as call begins, whether or not a statement is obtained.
     */
    private boolean started = false;

    /**
     * Stays true unless initExecution runs off the event thread; passed on to the command handler.
     */
    private boolean eventQueueProcess = true;

    private String connectionName;

    /**
     * Exactly one of these two is set, depending on the constructor used.
     */
    private DataBaseAccessAction executeAction;
    private CompleteAction actionToExecute;

    private HelpDeskClient instance;

    /**
     * Component locked while the pool runs; defaults to the client frame.
     */
    private Component lockReference;

    public StatementProvider(HelpDeskClient instance, DataBaseAccessAction executeAction, String connectionName)
    {
        // A command name is required, because call reads it to choose the statement kind.
        if (executeAction == null || instance == null || connectionName == null || executeAction.getCommandName() == null)
        {
            throw new IllegalArgumentException("not supported parameters");
        }
        this.connectionName = connectionName;
        this.executeAction = executeAction;
        this.instance = instance;
        lockReference = instance.getFrame();
    }

    public StatementProvider(HelpDeskClient instance, CompleteAction executeAction)
    {
        if (executeAction == null || instance == null)
        {
            throw new IllegalArgumentException("not supported parameters");
        }
        this.actionToExecute = executeAction;
        this.instance = instance;
        lockReference = instance.getFrame();
    }

    public void setWindowReferenz(Component lockReference)
    {
        // Null is ignored, so the frame default is kept.
        if (lockReference != null)
        {
            this.lockReference = lockReference;
        }
    }

    public void setScrollable(boolean scrollable)
    {
        this.scrollable = scrollable;
    }

    /**
     * start the statement creation. if called in the event dispatch thread,
     * the work is done in a pool which is returned; you can find the methods
     * for start, stop , ... in the pool object. otherwise the work is done in
     * the current thread and null is returned, a pool is only used if this fails.
     */
    public WorkerPool initExecution()
    {
        if (EventQueue.isDispatchThread())
        {
            return LockPane.callInPool(lockReference, this);
        }
        else
        {
            eventQueueProcess = false;
            try
            {
                // Synchronous path: call and onSuccess both run in the current thread.
                onSuccess(call());
                return null;
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                if (executeAction != null)
                {
                    // SQL objects are closed before the pool runs call again; eventQueueProcess
                    // stays false for that run.
                    executeAction.closeSqlObjects();
                }
                return LockPane.callInPool(lockReference, this);
            }
        }
    }

    public Object call() throws Exception
    {
        started = true;
        // The CompleteAction path skips statement setup entirely.
        if (actionToExecute != null)
        {
            actionToExecute.startExecution();
        }
        else if (executeAction.getPreparedStatementParamCount() == -1 && !executeAction.isCanceled()
                && !executeAction.getCommandName().equals("QuickTicket") && !executeAction.getCommandName().equals("QuickSelect"))
        {
            // A parameter count of -1 means a plain statement; QuickTicket and QuickSelect go to
            // the prepared branch even with -1. A canceled action gets no statement at all.
            CommandHandler.StatementWrapper statementWrapper = instance.getCommandHandler().getStatement(connectionName,
                    scrollable, eventQueueProcess);
            executeAction.setStatement(statementWrapper);
        }
        else if (!executeAction.isCanceled())
        {
            CommandHandler.PreparedStatementWrapper preparedStatementWrapper = instance.getCommandHandler().getPreparedStatement(
                    connectionName, executeAction.getCommandName(), executeAction.getPreparedStatementParamCount(), scrollable,
                    eventQueueProcess);
            executeAction.setPreparedStatement(preparedStatementWrapper);
        }
        // The result is ignored by onSuccess; the statement reaches the action through its setter.
        return null;
    }

    @Override
    public void onFailure(Throwable ex)
    {
        try
        {
            if (executeAction != null)
            {
                // The exception is stored so the action can read it back through getException.
                executeAction.setException(ex);
                executeAction.closeSqlObjects();
                System.out.println("Error while executing: " + executeAction.toString());
            }
            else
            {
                System.out.println("Error while executing startExecution()");
            }
            HelpDeskClient.stacktraceOut(ex, "Action", instance);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onCancel()
    {
        try
        {
            if (executeAction != null)
            {
                executeAction.setCanceled();
                executeAction.closeSqlObjects();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onSuccess(Object result)
    {
        try
        {
            if (executeAction != null)
            {
                // Posted to the event thread only when running elsewhere and the lock component is
                // showing; otherwise finishExecution runs in the current thread.
                if (!EventQueue.isDispatchThread() && lockReference.isShowing())
                {
                    SwingUtilities.invokeLater(new Runnable()
                    {

                        @Override
                        public void run()
                        {
                            executeAction.finishExecution();
                        }
                    });
                }
                else
                {
                    executeAction.finishExecution();
                }
            }
        }
        catch (Exception ex)
        {
            HelpDeskClient.stacktraceOut(ex, "Action", instance);
        }
    }

    /**
     * @return the executeAction
     */
    public DataBaseAccessAction getExecuteAction()
    {
        return executeAction;
    }

    /**
     * True once call has run, even if it obtained no statement.
     */
    public boolean wasStarted()
    {
        return started;
    }

}
