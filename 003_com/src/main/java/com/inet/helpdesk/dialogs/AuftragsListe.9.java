package com.inet.helpdesk.dialogs;

import com.inet.gui.annotations.EdtRequired;
import com.inet.guilib.AsyncWorker;
import com.inet.guilib.LockPane;
import com.inet.helpdesk.components.auftrag.ReaStep;
import com.inet.helpdesk.components.table.JTableImplementierung;
import com.inet.helpdesk.core.components.FinalOperation;
import com.inet.helpdesk.core.control.PluginStepEditing;
import com.inet.helpdesk.core.model.ActionModel;
import com.inet.helpdesk.core.model.StatusModel;
import com.inet.helpdesk.core.provider.TicketViewModelProvider;
import com.inet.helpdesk.db.CachedDataDisposer;
import com.inet.helpdesk.dialogs.orderdata.DialogStateExecuter;
import com.inet.helpdesk.dialogs.orderdata.model.TicketProcessingModelImpl;
import com.inet.helpdesk.dialogs.orderdata.threadactions.CancelListener;
import com.inet.helpdesk.dialogs.orderdata.threadactions.ListDialog;
import com.inet.helpdesk.dialogs.orderdata.threadactions.WriteBuendelStatus;
import com.inet.helpdesk.dialogs.orderdata.ticketlist.FinishProcessHandler;
import com.inet.helpdesk.dialogs.orderdata.ticketlist.OrderDataTableModel;
import com.inet.helpdesk.dialogs.orderdata.ticketlist.OrderOverviewDialogCoordinator;
import com.inet.helpdesk.dialogs.workflow.Anwenden;
import com.inet.helpdesk.dialogs.workflow.WorkFlowProcessing;
import com.inet.helpdesk.shared.model.Status;
import com.inet.helpdesk.util.DefaultAsyncWorker;
import com.inet.helpdesk.util.UtilFunctions;

import inet.HelpDeskClient;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionListener;

public class AuftragsListe extends HelpDeskDialog implements TreeSelectionListener, ListSelectionListener, DialogStateExecuter, ListDialog, CancelListener, TicketViewModelProvider
{

    /** Stores the selcted orders in the table */
    private ArrayList<TicketProcessingModelImpl> listSelection = new ArrayList<TicketProcessingModelImpl>();

    /** Model with all needed data */
    private final OrderOverviewDialogCoordinator settings;

    /** List with orders */
    private JTableImplementierung tabelle;

    /** Used table model */
    private OrderDataTableModel ticketDataModel;

    /** Shows workflows */
    private WorkFlowProcessing workFlowPanel;

    private AbstractButton workflowBtn;

    /** Selected orders */
    private ArrayList<TicketProcessingModelImpl> selectedOrders;

    /** Caching of elements (navigation) */
    private CachedDataDisposer cache;

    /** Handlers for step editing */
    private List<PluginStepEditing> stepChangesHandler;


    @Override
    public void executeWorkflow( int id, Anwenden wfAnwendenDialog )
    {
        try
        {
            // The workflow button stays disabled for the whole run.
            this.workflowBtn.setEnabled( false );
            Integer usr = wfAnwendenDialog.getUsrID();
            final ActionModel actWf = cache.getAction( -20 );
            // write the step
            writeWorkflowSteps( wfAnwendenDialog, actWf, usr, id, "Res_Ticket" );
            // And finally set status of Ticket
            final TicketProcessingModelImpl ticket = findAuftrag( id );
            if ( ticket != null )
            {
                FinalOperation todoAfter = new FinalOperation() // NOSONAR anonymous class is fine here
                {

                    @Override
                    public void everythingDone()
                    {
                        loadAuftrag( id ); // result is ignored

                    }

                };
                // The ticket is in the list, so it is reloaded once the status has been written.
                WriteBuendelStatus statusWriter = new WriteBuendelStatus( getStartClass(), ticket, actWf.getResultingStatus(), this, todoAfter );
                statusWriter.setServerExecutionFlag( 2 );
                statusWriter.sendData();
            }
            else
            {
                // The ticket is not shown in this list, so a model holding only the id is enough.
                // No reload follows.
                WriteBuendelStatus statusWriter = new WriteBuendelStatus( getStartClass(), new TicketProcessingModelImpl( id ), actWf.getResultingStatus(), this, null );
                statusWriter.setServerExecutionFlag( 2 );
                statusWriter.sendData();
            }
        }
        catch ( Exception ex )
        {
            // Any failure while writing the steps or the status is shown to the user and logged.
            // It is not passed on to the caller.
            JOptionPane.showMessageDialog( this, UtilFunctions.getMessageFromError( ex ), HelpDeskClient.getTranslation( "Fehler" ), JOptionPane.ERROR_MESSAGE );
            HelpDeskClient.stacktraceOut( ex, "AuftragsListe", getStartClass() );
        }

    }

    /**
     * Deletes the given elements if not opened in another client.
     *
     * @param ordersToDelete tickets to be deleted
     * @param normalOrders if normal tickets are selected (false = WF-tickets)
     */
    @EdtRequired
    private void executeDeleteWithTicketOwnerCheck( final ArrayList<TicketProcessingModelImpl> ordersToDelete, final boolean normalOrders )
    {
        // First pass: collect the lock holder of each ticket without changing anything. The result
        // maps ticket id to the holder. The actual deletion only starts from onSuccess, after the
        // user confirms.
        LockPane.callInPool( getStartClass().getFrame(), new DefaultAsyncWorker<HashMap<Integer, String>, Void>( HelpDeskClient.getTranslation( "Löschen" ) + " ...", false, "Auftragsliste", this ) {

            @Override
            public HashMap<Integer, String> call() throws Exception
            {
                HashMap<Integer, String> beingEdited = new HashMap<Integer, String>();
                for ( int i = 0; i < ordersToDelete.size() && !isCancelled(); i++ )
                {
                    TicketProcessingModelImpl auftrag = ordersToDelete.get( i );
                    String ticketHolder = getTicketLockHolder( auftrag );
                    if ( ticketHolder != null )
                    {
                        beingEdited.put( auftrag.getTicketId(), ticketHolder );
                    }
                }
                return beingEdited;
            }

            @Override
            public void onSuccess( HashMap<Integer, String> beingEdited )
            {
                // If every ticket is locked by another client, nothing can be deleted, so only an
                // information message is shown.
                if ( beingEdited.size() == ordersToDelete.size() )
                {
                    JOptionPane.showMessageDialog( AuftragsListe.this, HelpDeskClient.getTranslation( ordersToDelete.size() == 1 ? "msgLoeschen" : "msgLoeschenMore" ), "Information", JOptionPane.INFORMATION_MESSAGE ); // NOI18N
                    return;
                }
                if ( beingEdited.size() > 0 )
                {

                    if ( JOptionPane.showConfirmDialog( AuftragsListe.this, HelpDeskClient.getTranslation( "msgLoeschenNotAll" ), "Information", JOptionPane.YES_NO_OPTION ) != JOptionPane.YES_OPTION )
                    {
                        return;
                    }
                    // The caller's list is changed in place, so the delete worker below only sees
                    // the tickets that are not locked.
                    ArrayList<TicketProcessingModelImpl> toDelete = new ArrayList<TicketProcessingModelImpl>(); // keep only the tickets not edited by others
                    Set<Integer> auftragIds = beingEdited.keySet();
                    for ( TicketProcessingModelImpl auf : ordersToDelete )
                    {
                        if ( !auftragIds.contains( auf.getTicketId() ) )
                        {
                            toDelete.add( auf );
                        }
                    }
                    ordersToDelete.clear();
                    ordersToDelete.addAll( toDelete );
                }
                else
                {

                    // The confirmation text lists all ticket numbers. splitString breaks it after
                    // commas so long lists stay readable in the dialog.
                    String str = splitString( HelpDeskClient.getCombinedTranslation( ordersToDelete.size() > 1 ? "msgLoeschenAuftragM" : "msgLoeschenAuftrag", getOrdersString( ordersToDelete, true ) ), "\n" ); // NOI18N
                    if ( JOptionPane.showConfirmDialog( AuftragsListe.this, str, HelpDeskClient.getTranslation( "Löschen" ), JOptionPane.YES_NO_OPTION ) != JOptionPane.YES_OPTION )
                    {
                        return; // nothing needs to be done;
                    }
                }

                LockPane.callInPool( getStartClass().getFrame(), new DefaultAsyncWorker<Void, Void>( HelpDeskClient.getTranslation( "Löschen" ) + " ...", false, "Auftragsliste", AuftragsListe.this ) {

                    private List<TicketProcessingModelImpl> removed = new ArrayList<TicketProcessingModelImpl>();

                    @Override
                    public Void call() throws Exception
                    {
                        // An SQLException only skips the ticket it happened on. Only tickets that
                        // were really deleted go into removed, which drives the later table
                        // update.
                        for ( int i = 0; i < ordersToDelete.size() && !isCancelled(); i++ )
                        {
                            try
                            {
                                TicketProcessingModelImpl auftrag = ordersToDelete.get( i );
                                executeDeleteWithoutTicketOwnerCheck( normalOrders, auftrag, this );
                                removed.add( auftrag );
                            }
                            catch ( SQLException e )
                            {
                                HelpDeskClient.stacktraceOut( e, "AuftragsListe", getStartClass() );
                            }
                        }
                        return null;
                    }

                    @Override
                    public void onSuccess( Void t )
                    {
                        int bottomRow = tabelle.calcVisibleRows()[1];
                        int[] selectedRows = tabelle.getSelectedRows();
                        // The target starts on the row just after the last selected row. It is -1
                        // when every row is selected, so nothing would be left to select.
                        int selectionTargetPosition = tabelle.getRowCount() > selectedRows.length ?
                            selectedRows[selectedRows.length - 1] + 1 :
                                -1;
                        int change = 0;
                        // Counts the selected rows at or above the bottom visible row. Shifting
                        // bottomRow by this count keeps the same rows in view once the deleted
                        // lines are gone.
                        for ( int selectedRow : selectedRows )
                        {
                            if ( selectedRow <= bottomRow )
                            {
                                change++;
                            }
                        }
                        if ( selectionTargetPosition != -1 )
                        {
                            boolean selectionPossible = false;
                            // Moves forward past rows that are themselves selected, because those
                            // rows are about to be deleted.
                            while ( !selectionPossible && tabelle.getRowCount() > selectionTargetPosition )
                            {
                                if ( UtilFunctions.isOnPosition( selectionTargetPosition, selectedRows ) > -1 )
                                {
                                    selectionTargetPosition++;
                                }
                                else
                                {
                                    selectionPossible = true;
                                }
                            }
                            // Past the end of the table the target is clamped to the last row and
                            // then searched backwards. Example: 10 rows with {3,4,9} selected
                            // gives start 10, clamp to 9, 9 is selected, so the target is 8.
                            if ( tabelle.getRowCount() <= selectionTargetPosition )
                            {
                                selectionTargetPosition = tabelle.getRowCount() - 1;
                            }
                            while ( !selectionPossible && selectionTargetPosition > -1 )
                            {
                                if ( UtilFunctions.isOnPosition( selectionTargetPosition, selectedRows ) > -1 )
                                {
                                    selectionTargetPosition--;

                                }
                                else
                                {
                                    selectionPossible = true;
                                }
                            }
                        }
                        // The target ticket is read before any rows are removed, because its row
                        // index changes after the removal.
                        final TicketProcessingModelImpl selectionTarget = ticketDataModel.getTicketAtRow( selectionTargetPosition );
                        bottomRow -= change;
                        for ( int i = 0; i < removed.size() && !isCancelled(); i++ )
                        {
                            TicketProcessingModelImpl auftrag = removed.get( i );
                            removeTicketFromList( auftrag, auftrag.getTicketId(), 400 );
                        }
                        if ( settings.isTableShowing() )
                        {
                            if ( listSelection.size() == 0 )
                            {
                                if ( selectionTarget != null )
                                {
                                    listSelection.add( selectionTarget );
                                    selectedOrders = getSelectedTickets();
                                }
                                refreshTree();
                                // Copied into a final local so the Runnable below can read the
                                // adjusted bottom row.
                                final int showIndex = bottomRow;
                                SwingUtilities.invokeLater( new Runnable() {

                                    @Override
                                    public void run()
                                    {
                                        tabelle.ensureRowIsVisible( showIndex );
                                        tabelle.requestFocus(); // this has to be requested after the remove of the deleted lines on the table
                                    }

                                } );
                            }
                            else
                            {
                                TicketProcessingModelImpl[] newSelection = listSelection.toArray( new TicketProcessingModelImpl[listSelection.size()] );
                                tabelle.repaint();
                                settings.setCurrentTicket( newSelection );
                            }
                        }
                        else
                        {
                            TicketProcessingModelImpl[] newSelection = workFlowPanel.getSelectedTickets().toArray( new TicketProcessingModelImpl[workFlowPanel.getSelectedTickets().size()] );
                            workFlowPanel.repaint();
                            settings.setCurrentTicket( newSelection );
                        }
                    }

                    @Override
                    public void onFailure( Throwable caught )
                    {
                        HelpDeskClient.stacktraceOut( caught, "Auftragsbearbeitung", getStartClass() );
                    }

                    @Override
                    public void onCancel()
                    {
                        // On cancel, the tickets deleted before the cancel are still taken out of
                        // the list, so the view matches the database.
                        for ( int i = 0; i < removed.size(); i++ )
                        {
                            TicketProcessingModelImpl ticket = removed.get( i );
                            removeTicketFromList( ticket, ticket.getTicketId(), 400 );
                        }
                        refreshTree();
                    }

                } );

            }
        } );
    }

    private void refreshTree()
    {
        // forceRefreshCycle runs through startThread rather than directly on the calling thread.
        getStartClass().startThread( new Runnable() {
            @Override
            public void run()
            {
                getStartClass().forceRefreshCycle();
            }
        } );
    }

    /**
     * Executes the deletion without the check for another ticket owner.
     *
     * @param normalOrders if normal tickets are selected (false = WF-tickets)
     * @param auftrag to be deleted
     * @param worker executing worker
     * @throws Exception if the deletion has failed
     */
    protected void executeDeleteWithoutTicketOwnerCheck( boolean normalOrders, TicketProcessingModelImpl auftrag, AsyncWorker<?, ?> worker ) throws Exception
    {
        // create a step for the operation
        ReaStep step = new ReaStep( getStartClass(), null, -1, null, null, false, false, false, cache.getAction( 7 ), null, null, null, null, null, null, null, null, 0, null );
        // write the step
        if ( normalOrders )
        {
            // Normal tickets get status 400, which is a done status, with flag 0 and mail type 0.
            doChange( step, auftrag, auftrag.getTicketId(), 400, 0, 0, worker, stepChangesHandler );
        }
        else
        {
            // Workflow tickets take their status from the step's action instead of a fixed value.
            doWfChange( step, auftrag, worker );
        }
    }

    /**
     * Fügt bei Strings mit mehr als 150 Zeichen etwa alle 130 Zeichen nach dem nächsten Komma den Trenner ein.
     *
     * @param inString
     * @param split
     * @return String mit gesetzten Trennern
     */
    public static String splitString( String inString, String split )
    {
        // Only strings longer than 150 characters are split. count = length / 130, so a
        // 300-character string gets up to 2 breaks, searched from index 130 and index 260.
        if ( inString.length() > 150 )
        {
            int count = inString.length() / 130;
            for ( int i = 1; i <= count; i++ )
            {
                // Searches the current, already modified string. Replacing ", " with "," plus a
                // one-character separator such as "\n" keeps the length the same, so the later
                // search positions stay aligned. If no ", " follows the position, no break is
                // added for that step.
                int splitPos = inString.indexOf( ", ", i * 130 );
                if ( splitPos > -1 )
                {
                    // Keeps the comma, drops the following space and puts the separator in its
                    // place.
                    inString = inString.substring( 0, splitPos + 1 ) + split + inString.substring( splitPos + 2 );
                }
            }
        }
        return inString;
    }

    /**
     * Executes a workflow step.
     *
     * @param step to be executed
     * @param auf ticket
     * @param executingWorker worker performing this action
     * @throws Exception if the bundlestatus/step could not be set
     */
    protected void doWfChange( ReaStep step, TicketProcessingModelImpl auf, AsyncWorker<?, ?> executingWorker ) throws Exception
    {
        int aufID = auf.getTicketId();
        getStartClass().getMainTabPanel().addRealisierung( this, aufID, false, false, step );
        // Plugin handlers run after the step is added and before the status is written.
        for ( PluginStepEditing handler : stepChangesHandler )
        {
            handler.stepFinished( aufID, step.getReaId(), executingWorker );
        }
        // now handle the status
        ActionModel aktion = step.getAktion();
        StatusModel status = aktion.getResultingStatus();
        auf.setStatus( status );
        // Flag 4 is used only when the new status is closed and the ticket is the workflow ticket
        // itself, meaning its id equals the workflow id.
        int flag = ( Status.isClosedStatus( status.getStatusId() ) && auf.getTicketId().equals( auf.getData().getWorkFlowId() ) ) ?
            4 :
                0;
        getStartClass().setBuendelStatus( auf.getTicketId(), status.getStatusId(), 0, flag );
    }

    /**
     * Speichert den Reaschritt in die DB und setzt anschließend den Status des Auftrags.
     */
    protected int doChange( ReaStep step, TicketProcessingModelImpl auf, int aufID, int status, int flag, int autoMailTyp, AsyncWorker<?, ?> executingWorker, List<PluginStepEditing> handlers ) throws Exception
    {
        // The step is written first, then the handlers are told, then the status is set. The
        // version returned by setBuendelStatus is passed back to the caller.
        getStartClass().getMainTabPanel().addRealisierung( this, aufID, step.getLumpSum() != null, step.getWas() != null, step );
        for ( PluginStepEditing handler : handlers )
        {
            handler.stepFinished( aufID, step.getReaId(), executingWorker );
        }
        int version = getStartClass().setBuendelStatus( aufID, status, flag, autoMailTyp );
        return version;
    }

    /**
     * Revises the view, to show that the order was edited.
     *
     * @param auf order which was edited, may be null
     * @param aufID order which was edited
     * @param status new status of the order
     */
    private void removeTicketFromList( TicketProcessingModelImpl auf, int aufID, int status )
    {
        // Status values from 300 up mean done. The ticket leaves the table when the view no longer
        // matches its new status: tree structure 1 with an open status, or tree structure 0 with a
        // done status.
        if ( settings.getTreeStructure() == 1 && status < 300 || settings.getTreeStructure() == 0 && status > 299 ) // edit workflows
            // view and done or normal ticket view
            // an open order was processed or a finished order was reopened
        {
            if ( auf == null )
            {
                auf = findAuftrag( aufID );
            }
            if ( auf != null )
            {
                ticketDataModel.removeTicket( auf );
                // 300 is first status value which means "done", so only if the ticket is not part of the "open" ticket list, remove the formatifnos
                if ( status >= 300 )
                {
                    settings.removeFromFormatingInfos( auf );
                }
            }
        }
        // muss the order be included
        // in the selected view now?
        else if ( settings.getTreeStructure() != 0 )
        {
            // In all other views except tree structure 0, the ticket is reloaded so it appears
            // with its new state.
            loadAuftrag( aufID ); // result is not handled here
            // remove the action flag from the possible actions
            int possibleActions = this.getPossibleActions();
            // 0x200 is 512, so the subtraction clears exactly that bit. This is only done when the
            // bit is set.
            if ( status > 299 && ( possibleActions & 0x200 ) != 0 )
            {
                setPossibleActions( possibleActions - 512 );
                getStartClass().getMainTabPanel().setButtonState( getPossibleActions() );
            }
        }
        else
        {
            // Reached only with tree structure 0 and an open status. Here the whole view is
            // rebuilt.
            showView( true );
        }
    }

    /**
     * Reloads the order to check if it needs to be shown in the list.
     *
     * @param aufid number of the order
     * @param status new status of the order
     * @return if the order was reloaded.
     */
    public boolean reloadOrderIfNecessary( int aufid, int status )
    {
        // Returns true when this list has handled the change. It returns false when the view is
        // tree structure 0, or when the ticket is not in the list.
        if ( settings.getTreeStructure() == 1 && status < 300 )
        {
            TicketProcessingModelImpl auf = findAuftrag( aufid );
            if ( auf != null )
            {
                ticketDataModel.removeTicket( auf );
            }
            return true; // nothing else to do
        }
        else if ( settings.getTreeStructure() != 0 && findAuftrag( aufid ) != null )
        {
            if ( !loadAuftrag( aufid ) )
            { // reload the whole view if the single order could not be loaded
                // When the single ticket cannot be loaded, the execution type is switched and the
                // full view is reloaded.
                settings.setExecutionType( 1 );
                showView( true );
            }
            return true;
        }
        return false;
    }

    /**
     * Looks for the required order in the model.
     *
     * @param aufid order number
     * @return the required order (or null if it does not exist).
     */
    private TicketProcessingModelImpl findAuftrag( int aufid )
    {
        // Linear scan of the table model. Null rows are skipped and the first ticket with a
        // matching id is returned.
        for ( int i = 0; i < ticketDataModel.getRowCount(); i++ ) // search the element if it is in die list
        {
            TicketProcessingModelImpl auf = ticketDataModel.getTicketAtRow( i );
            if ( auf != null && auf.getTicketId().intValue() == aufid )
            {
                return auf;
            }
        }
        return null;
    }

    /**
     * Sets the new attachment flag for a ticket in the view.
     */
    protected void setAttachmentFlag( int aufid, boolean b )
    {
        // While the workflow panel is visible, the flag goes to that panel. Otherwise it goes to
        // the table model, and a ticket that is not in the list is ignored.
        if ( workFlowPanel.isShowing() )
        {
            workFlowPanel.setAttachmentFlag( aufid, b );
        }
        else
        {
            TicketProcessingModelImpl auf = findAuftrag( aufid );
            if ( auf != null )
            {
                auf.getData().setAttachments( b );
            }
        }
    }

    /**
     * Ends the editing of an order or order bundle.
     */
    private void executeFinish( ArrayList<TicketProcessingModelImpl> aufs, boolean supressEndBox )
    {
        ActionModel beendenAktion = cache.getAction( 2 );
        // The end box is shown unless it is suppressed. It is always shown when the finish action
        // needs text input.
        new FinishProcessHandler( getStartClass(), this, aufs, beendenAktion, settings.getStateController().getAvailableActions(), !supressEndBox || beendenAktion.isTextInputNeeded() );
        handleFocusation();
    }
}
