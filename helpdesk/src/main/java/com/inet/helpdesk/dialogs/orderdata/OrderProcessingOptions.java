/*
 * Works out, for each ticket selection, which actions and features the ticket dialog offers, and
 * dispatches ticket events to listeners. setCurrentTicket drives fireChangedEvent. That method
 * rebuilds the permitted action list from the data cache, then lets selection listeners narrow it
 * through veto, add and the disable methods. It builds the final action list and has the
 * TicketController reset and then finally update the dialog. Listeners come from the constructor's
 * default listener and from plugin extensions created by class name, with this instance injected.
 * Data-change and action listeners veto by throwing TicketVetoException.
 */
package com.inet.helpdesk.dialogs.orderdata;

import com.inet.helpdesk.core.TicketActionsHandler;
import com.inet.helpdesk.core.TicketSelectionChangeEvent;
import com.inet.helpdesk.core.TicketSelectionChangeListener;
import com.inet.helpdesk.core.TicketVetoException;
import com.inet.helpdesk.core.VetoableTicketActionEvent;
import com.inet.helpdesk.core.VetoableTicketActionListener;
import com.inet.helpdesk.core.VetoableTicketDataChangeEvent;
import com.inet.helpdesk.core.VetoableTicketDataChangeListener;
import com.inet.helpdesk.core.model.ActionModel;
import com.inet.helpdesk.core.model.ResourceMembershipInformations;
import com.inet.helpdesk.core.model.TicketViewModel;
import com.inet.helpdesk.dialogs.HelpDeskDialog;
import com.inet.helpdesk.dialogs.orderdata.ticketlist.DefaultTicketSelectionChangeListener;
import com.inet.helpdesk.plugin.InjectableInstance;
import com.inet.helpdesk.plugin.InjectingFactory;
import com.inet.helpdesk.plugin.PluginManager;
import com.inet.helpdesk.plugin.extensionpoint.TicketSelectionChangeListenerExtension;
import com.inet.helpdesk.plugin.extensionpoint.TicketVetoableActionListenerExtension;
import com.inet.helpdesk.plugin.extensionpoint.TicketVetoableChangeListenerExtension;
import com.inet.helpdesk.shared.model.DataObjectDescription;

import inet.HelpDeskClient;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class OrderProcessingOptions implements TicketActionsHandler
{

    private HelpDeskClient clientInstance;
    /**
     * Receives resetDialog and finalDialogUpdate at fixed points of every selection change.
     */
    private TicketController dialogStateController;

    // these actions do differ from ticket selection to ticket selection
    private ArrayList<ActionModel> currentActions = new ArrayList<ActionModel>();
    /** All actions which have been added by a selection listener */
    private ArrayList<ActionModel> additionalActions = new ArrayList<ActionModel>();
    /** All actions which have been determined by the static code */
    private ArrayList<ActionModel> currentOrdersActions = new ArrayList<ActionModel>();

    /**
     * Three separate lists: selection listeners configure actions, data-change listeners can veto
     * field edits, and action listeners can veto ticket actions.
     */
    private final ArrayList<TicketSelectionChangeListener> changeListeners = new ArrayList<TicketSelectionChangeListener>();
    private final ArrayList<VetoableTicketDataChangeListener> vetoListeners = new ArrayList<VetoableTicketDataChangeListener>();
    private final ArrayList<VetoableTicketActionListener> vetoActionlisteners = new ArrayList<VetoableTicketActionListener>();

    /**
     * Runs parallel to currentOrdersActions: entry i says whether action i is still offered. veto
     * and resetActions index both by the same position, so their lengths must match.
     */
    private boolean[] actionsAvailable = new boolean[0];
    /**
     * These flags start as true and the link count as zero for every selection; listeners can only
     * switch the flags off or add to the count.
     */
    private boolean quickticketPossible;
    private boolean workflowPossible;
    private int itilLinkCount;

    private boolean itilSlaveState;
    private final HelpDeskDialog parentDialog;

    /**
     * Number of tickets in the current selection; workflows and quicktickets need exactly one.
     */
    private int ticketCount = 0;

    /**
     * The default listener is handed this instance and registered first, so it is notified before
     * any plugin listener added later.
     */
    public OrderProcessingOptions( HelpDeskClient clientInstance, TicketController dialogStateController, DefaultTicketSelectionChangeListener defaultListener, HelpDeskDialog parentDialog )
    {
        this.dialogStateController = dialogStateController;
        this.clientInstance = clientInstance;
        this.parentDialog = parentDialog;
        defaultListener.setTicketDataChangeHandler( this );
        addTicketChangedListener( defaultListener );
    }

    /**
     * Creates each extension's listener class by name, with this instance available for injection.
     * A listener that fails to load or is not a TicketSelectionChangeListener is reported and
     * skipped, so the rest still load. A failed extension lookup is reported and adds no
     * listeners.
     */
    public void addSelectionChangeListeners( Class<? extends TicketSelectionChangeListenerExtension> targetExtension )
    {
        try
        {
            InjectingFactory injector = clientInstance.createInjectingFactory( new InjectableInstance( this ) );

            PluginManager manager = clientInstance.getPluginManager();

            List<TicketSelectionChangeListenerExtension> extensions = manager.getExtensionsByPoint( targetExtension );

            for( TicketSelectionChangeListenerExtension extension : extensions )
            {
                String className = extension.getListenerClass();
                try
                {
                    Object listener = injector.createAndInjectInstance( className );
                    addTicketChangedListener( (TicketSelectionChangeListener)listener );
                }
                catch( Throwable th )
                {
                    // TODO: adde error handling including UI Feedback
                    System.out.println( "Error incetion TicketSelectionChangeListener -" + className + "-" );
                    HelpDeskClient.stacktraceOut( th, "Add Plugin Listener", clientInstance );
                }
            }
        }
        catch( Throwable err )
        {
            HelpDeskClient.stacktraceOut( err, "getExtensionsByPoint", clientInstance );
        }
    }

    /**
     * Same pattern for data-change veto listeners; each one added here takes part in every later
     * ticketChanged call.
     */
    public void addVetoableChangeListenes( Class<? extends TicketVetoableChangeListenerExtension> targetExtension )
    {
        try
        {
            // setup the injector to give the listeners access to this instance
            InjectingFactory injector = clientInstance.createInjectingFactory( new InjectableInstance( this ) );

            PluginManager manager = clientInstance.getPluginManager();

            // here we look for all bindings or extensions registered to certain extension points
            List<TicketVetoableChangeListenerExtension> vetoExtensions = manager.getExtensionsByPoint( targetExtension );

            // add the inject to the extension
            for( TicketVetoableChangeListenerExtension extension : vetoExtensions )
            {
                String className = extension.getListenerClass();
                try
                {
                    Object listener = injector.createAndInjectInstance( className );
                    addVetoableDataChangeListener( (VetoableTicketDataChangeListener)listener );
                }
                catch( Throwable th )
                {
                    HelpDeskClient.stacktraceOut( th, "Add Plugin Listener", clientInstance );
                }

            }
        }
        catch( Throwable err )
        {
            HelpDeskClient.stacktraceOut( err, "getExtensionsByPoint", clientInstance );
        }

    }

    public void addVetoableActionListeners( Class<? extends TicketVetoableActionListenerExtension> targetExtension )
    {
        try
        {
            // setup the injector to give the listeners access to this instance and the parent dialog
            InjectingFactory injector = clientInstance.createInjectingFactory( new InjectableInstance( this ), new InjectableInstance( parentDialog ) );

            PluginManager manager = clientInstance.getPluginManager();

            // here we look for all bindings or extensions registered to certain extension points
            List<TicketVetoableActionListenerExtension> actionExtensions = manager.getExtensionsByPoint( targetExtension );

            // add the inject to the extension
            for( TicketVetoableActionListenerExtension extension : actionExtensions )
            {
                String className = extension.getListenerClass();
                try
                {
                    Object listener = injector.createAndInjectInstance( className );
                    addVetoableActionListener( (VetoableTicketActionListener)listener );
                }
                catch( Throwable th )
                {
                    // TODO: adde error handling including UI Feedback
                    System.out.println( "Error incetion VetoableTicketActionListener -" + className + "-" );
                    HelpDeskClient.stacktraceOut( th, "Add Plugin Listener", clientInstance );
                }

            }
        }
        catch( Throwable err )
        {
            HelpDeskClient.stacktraceOut( err, "getExtensionsByPoint", clientInstance );
        }
    }

    /**
     * Listeners are notified in registration order; a listener added twice is called twice.
     */
    public void addTicketChangedListener( TicketSelectionChangeListener listener )
    {
        changeListeners.add( listener );
    }

    public void addVetoableDataChangeListener( VetoableTicketDataChangeListener listener )
    {
        vetoListeners.add( listener );
    }

    public void addVetoableActionListener( VetoableTicketActionListener listener )
    {
        vetoActionlisteners.add( listener );
    }

    /**
     * Also removes the default listener from the constructor, so afterwards no selection listener
     * runs unless one is added again.
     */
    public void removeListeners()
    {
        changeListeners.clear();
        vetoListeners.clear();
        vetoActionlisteners.clear();
    }

    public void setCurrentTicket( TicketViewModel[] o )
    {
        // Set before firing, so listeners and quickticketsPossible already see the new selection
        // size.
        ticketCount = o.length;
        fireChangedEvent( new TicketSelectionChangeEvent( o ) );
    }

    /**
     * Fires notification about the change to all registered veto listeners.
     * 
     * @param target
     * @param dbColumn
     * @param oldValue
     * @param newValue
     * @throws TicketVetoException if the change gets vetoed
     */
    public void ticketChanged( TicketViewModel target, String dbColumn, DataObjectDescription oldValue, DataObjectDescription newValue ) throws TicketVetoException
    {
        // Each listener gets a fresh event, in registration order; the first veto ends the loop,
        // so later listeners never see that change.
        for( VetoableTicketDataChangeListener vetoListener : vetoListeners )
        {
            VetoableTicketDataChangeEvent evt = new VetoableTicketDataChangeEvent( target, dbColumn, oldValue, newValue );
            vetoListener.vetoableValueChange( evt );
        }
    }

    /**
     * Same rule as ticketChanged: each listener gets its own event, and the first
     * TicketVetoException aborts the rest.
     */
    public void fireTicketAction( Object source, TicketViewModel ticket, VetoableTicketActionEvent.ActionType actionType, String text ) throws TicketVetoException
    {
        for( VetoableTicketActionListener actionListener : vetoActionlisteners )
        {
            VetoableTicketActionEvent evt = new VetoableTicketActionEvent( source, ticket, actionType, text );
            actionListener.vetoableValueChange( evt );
        }
    }

    /**
     * This resets all dialogs controls to their initial state after propagating the change to all registered
     * listeners.
     * 
     * @param evt
     */
    private synchronized void fireChangedEvent( TicketSelectionChangeEvent evt )
    {
        // reset already configured orders actions
        setInitialStateForTicket();

        // all listeners may change the configured actions
        for( TicketSelectionChangeListener changeListener : changeListeners )
        {
            // A failing listener is reported and does not stop the others.
            try
            {
                changeListener.ticketChanged( evt );
            }
            catch( Throwable ex )
            {
                HelpDeskClient.stacktraceOut( ex, "fireChangedEvent", clientInstance );
            }
        }

        // now we have the actions for this set  of tickets
        // reset everything for this workflow
        resetActions( evt.getTickets() );
        // The action list is complete before the controller resets the dialog, so the reset sees
        // it; listeners then get ticketConfigComplete.
        dialogStateController.resetDialog( evt.getTickets() );

        for( TicketSelectionChangeListener changeListener : changeListeners )
        {
            try
            {
                changeListener.ticketConfigComplete( evt );
            }
            catch( Throwable ex )
            {
                HelpDeskClient.stacktraceOut( ex, "fireChangedEvent", clientInstance );
            }
        }
        // Example: with two tickets selected, quickticketsPossible is false, so the first ticket's
        // QuickiDefTit button is switched off. The same happens with one ticket after a listener
        // called disableQuicktickets. This runs before finalDialogUpdate, so the update sees the
        // change.
        if( !quickticketsPossible() && evt.getTickets() != null && evt.getTickets().length > 0 )
        {
            evt.getTickets()[0].setToolbarButtonEnabled( "QuickiDefTit", false );
        }

        dialogStateController.finalDialogUpdate( evt.getTickets() );
    }

    @Override
    public ActionModel getActionAt( int index )
    {
        // Indexes the permitted static actions, vetoed ones included and additional ones excluded;
        // an out-of-range index returns null.
        if( index > -1 && index < currentOrdersActions.size() )
        {
            return currentOrdersActions.get( index );
        }
        return null;
    }

    @Override
    public int getActionCount()
    {
        return currentOrdersActions.size();
    }

    @Override
    public void veto( ActionModel... doublet )
    {
        // When the system property debug.debugdeletebuttonstate is yes, each call appends a stack
        // trace for the action with id 7 to deletelog.txt in the working directory. The trace
        // records that action's previous availability and whether this call vetoes it.
        boolean debugFlag = false;
        try
        {
            debugFlag = "yes".equals( System.getProperty( "debug.debugdeletebuttonstate" ) );
        }
        catch( Exception ex )
        {
            // nothing to do
        }
        for( int i = 0; i < currentOrdersActions.size(); i++ )
        {
            if( debugFlag && currentOrdersActions.get( i ).getActionId() == 7 )
            {
                boolean vetoing = false;
                for( ActionModel action : doublet )
                {
                    if( action.getActionId() == currentOrdersActions.get( i ).getActionId() )
                    {
                        vetoing = true;
                    }
                }
                try
                {
                    PrintStream log = new PrintStream( new FileOutputStream( "deletelog.txt", true ) );
                    try
                    {
                        new Throwable( "In OPO: " + actionsAvailable[i] + " -> " + !vetoing ).printStackTrace( log );
                    }
                    finally
                    {
                        log.close();
                    }
                }
                catch( FileNotFoundException ex )
                {}
            }
            // Matching is by action id. An action that is already unavailable is skipped, and a
            // vetoed action stays unavailable until the next selection resets the array.
            if( actionsAvailable[i] )
            {
                for( ActionModel action : doublet )
                {
                    if( action.getActionId() == currentOrdersActions.get( i ).getActionId() )
                    {
                        actionsAvailable[i] = false;
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void add( ActionModel doublet )
    {
        // Null is ignored; additional actions are never subject to veto and are appended after the
        // static ones.
        if( doublet != null )
        {
            additionalActions.add( doublet );
        }
    }

    /**
     * Example: if the cache holds 12 actions, of which 9 are valid and pass checkAktionAccess, the
     * list gets those 9 in cache order and the array becomes 9 true entries.
     */
    private void setInitialStateForTicket()
    {
        currentOrdersActions.clear();
        additionalActions.clear();
        ArrayList<ActionModel> allActions = clientInstance.getDataCache().getActionsList();
        for( ActionModel action : allActions )
        {
            if( action.isValid() )
            {
                if( clientInstance.checkAktionAccess( action.getActionId() ) )
                {
                    currentOrdersActions.add( action );
                }
            }
        }
        // The array is reused when its size is unchanged, which is why every entry is reset to
        // true below.
        if( actionsAvailable.length != currentOrdersActions.size() )
        {
            actionsAvailable = new boolean[currentOrdersActions.size()];
        }
        for( int i = 0; i < actionsAvailable.length; i++ )
        {
            actionsAvailable[i] = true;
        }
        quickticketPossible = true;
        workflowPossible = true;
        itilLinkCount = 0;
        itilSlaveState = true;
    }

    private void resetActions( TicketViewModel[] evt )
    {
        try
        {
            // Example: static actions a, b and c with b vetoed, plus one additional action x, give
            // a, c, x.
            currentActions.clear();
            for( int i = 0; i < currentOrdersActions.size(); i++ )
            {
                if( actionsAvailable[i] )
                {
                    currentActions.add( currentOrdersActions.get( i ) );
                }
            }
            currentActions.addAll( additionalActions );
        }
        catch( Exception ex )
        {
            HelpDeskClient.stacktraceOut( ex, "order data configuration", clientInstance );
        }
    }

    public ActionModel[] getAvailableActions()
    {
        // Returns a new array on each call, so callers can change it without affecting
        // currentActions.
        return currentActions.toArray( new ActionModel[currentActions.size()] );
    }

    public boolean workflowsPossible()
    {
        // True only for exactly one ticket when no listener has called disableWorkflows since the
        // last selection change.
        return workflowPossible && ticketCount == 1;
    }

    @Override
    public void disableWorkflows()
    {
        workflowPossible = false;
    }

    public boolean quickticketsPossible()
    {
        return quickticketPossible && ticketCount == 1;
    }

    @Override
    public void disableQuicktickets()
    {
        quickticketPossible = false;
    }

    public int getItilLinkCount()
    {
        // Sum of all counts that listeners added since the last selection change.
        return itilLinkCount;
    }

    public boolean slavesSelected()
    {
        // True unless a listener called disableItilSlaveFunctions during the current selection
        // change.
        return itilSlaveState;
    }

    public void addToItilLinks( int count )
    {
        // Counts accumulate over repeated calls; a negative count lowers the total.
        itilLinkCount += count;
    }

    @Override
    public void disableItilSlaveFunctions()
    {
        itilSlaveState = false;
    }

    public ResourceMembershipInformations getMembershipInformations()
    {
        // Delegates to the data cache; nothing is computed here.
        return clientInstance.getDataCache().getResourceMemberships();
    }

    public boolean isTicketInAccess( Number ticketId )
    {
        // Example: ticket id 42 gives the key 101_42, which is looked up among the keys known to
        // the main tab panel.
        String key = "101_" + ticketId;
        // key must be <tablenumber>_<key>
        return clientInstance.getMainTabPanel().existsKey( key );
    }

    void setCurrentOrdersActions( ActionModel... actions )
    {
        // Replaces the static action list without touching actionsAvailable; pair it with
        // setAvailable of the same length before veto or resetActions run.
        currentOrdersActions = new ArrayList<ActionModel>();
        currentOrdersActions.addAll( Arrays.asList( actions ) );
    }

    boolean isAvailable( int i )
    {
        // Throws ArrayIndexOutOfBoundsException for an index outside the array.
        return actionsAvailable[i];
    }

    void setAvailable( boolean[] bs )
    {
        // Keeps the given array itself, so changes made by veto show up in the caller's array too.
        actionsAvailable = bs;
    }
}
