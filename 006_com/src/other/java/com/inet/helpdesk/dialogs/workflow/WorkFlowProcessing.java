/*
 * Shows the workflow sub-tickets of one main ticket in a table inside this scroll pane and lets
 * the user edit or add steps. loadData runs the "WfInfo" query for a key and fills the table model
 * row by row, then passes the previously remembered tickets back to the model's selection.
 * wfSelection is a snapshot of the selected rows taken only by fetchSelectedWFOrders;
 * getSelectedTicketId, getFieldValue, getSelectedTickets and the popup menu all read that snapshot
 * rather than the live table selection. Adding a step opens an editor, then creates the ticket,
 * its workflow row and its link in a worker, and on success adds a locally built row.
 */
package com.inet.helpdesk.dialogs.workflow;

import com.inet.guilib.AsyncWorker;
import com.inet.guilib.LockPane;
import com.inet.helpdesk.components.LinkedItemsPanel;
import com.inet.helpdesk.components.table.JTableImplementierung;
import com.inet.helpdesk.core.model.StatusModel;
import com.inet.helpdesk.db.CachedDataDisposer;
import com.inet.helpdesk.db.DataObject;
import com.inet.helpdesk.db.DbFieldValues;
import com.inet.helpdesk.db.DbFieldValuesFactory;
import com.inet.helpdesk.dialogs.AuftragsListe;
import com.inet.helpdesk.dialogs.EditorText;
import com.inet.helpdesk.dialogs.HelpDeskDialog;
import com.inet.helpdesk.dialogs.orderdata.displaycomponents.GeneralFormattingInformation;
import com.inet.helpdesk.dialogs.orderdata.model.ActiveWorkflowData;
import com.inet.helpdesk.dialogs.orderdata.model.ClassificationModel;
import com.inet.helpdesk.dialogs.orderdata.model.ItilTicketDataModel;
import com.inet.helpdesk.dialogs.orderdata.model.PriorityModel;
import com.inet.helpdesk.dialogs.orderdata.model.ResourceModel;
import com.inet.helpdesk.dialogs.orderdata.model.TicketDataModel;
import com.inet.helpdesk.dialogs.orderdata.model.TicketProcessingModelImpl;
import com.inet.helpdesk.dialogs.orderdata.model.UserModel;
import com.inet.helpdesk.dialogs.orderdata.processing.OpenTicketsInNewWindow;
import com.inet.helpdesk.dialogs.orderdata.ticketlist.OrderDataTableColumnModel;
import com.inet.helpdesk.dialogs.orderdata.ticketlist.TicketBuilder;
import com.inet.helpdesk.dialogs.orderdata.ticketlist.WorkflowOrdersTableModel;
import com.inet.helpdesk.dialogs.subdlgs.MandatoryFieldPanel;
import com.inet.helpdesk.util.CommandHandler;
import com.inet.helpdesk.util.UtilFunctions;

import inet.HelpDeskClient;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.AbstractAction;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableColumnModel;

public class WorkFlowProcessing extends JScrollPane {

    /**
     * Selected tickets as last copied by fetchSelectedWFOrders; table selection changes do not
     * update it by themselves. getSelectedTickets hands out this same list, so callers see later
     * refreshes.
     */
    private ArrayList<TicketProcessingModelImpl> wfSelection = new ArrayList<TicketProcessingModelImpl>();

    private WorkflowOrdersTableModel workflowDataModel;

    private JTableImplementierung workflowTabelle;

    private HelpDeskClient instance;

    private CachedDataDisposer cache;

    private AuftragsListe liste;

    public WorkFlowProcessing( HelpDeskClient instance, AuftragsListe liste, CachedDataDisposer cache,
                               GeneralFormattingInformation formattingInfos )
    {
        // The view starts as null and is set to the table once the table is built below.
        super( null, VERTICAL_SCROLLBAR_AS_NEEDED, HORIZONTAL_SCROLLBAR_AS_NEEDED );
        workflowDataModel = new WorkflowOrdersTableModel();
        this.instance = instance;
        this.cache = cache;
        this.liste = liste;
        // WorkFlow Tabelle erstellen
        DefaultTableColumnModel wfdtcm = OrderDataTableColumnModel.getWorklowTableColumnModel( instance, this, formattingInfos );
        workflowTabelle = new JTableImplementierung( workflowDataModel, wfdtcm, 0 );
        workflowTabelle.showColumnToolTips();
        this.setViewportView( workflowTabelle );
        workflowTabelle.setName( "workflowTabelle" );
        // The popup is checked on both press and release because Swing reports isPopupTrigger on
        // press on some platforms and on release on others.
        workflowTabelle.addMouseListener( new MouseAdapter()
        {
            @Override
            public void mousePressed( MouseEvent me )
            {
                showPopup( me );
            }

            @Override
            public void mouseReleased( MouseEvent me )
            {
                showPopup( me );
            }
        } );
    }

    /**
     * The selection listener goes on the table's selection model and fires on every selection
     * change; it does not refresh wfSelection, which only fetchSelectedWFOrders does.
     */
    public void addTableListeners( ActionListener actionListener, ListSelectionListener selectionListener )
    {
        workflowTabelle.addActionListener( actionListener );
        workflowTabelle.getSelectionModel().addListSelectionListener( selectionListener );
    }

    public void loadData( Object key )
    {
        // The remembered selection is copied to an array before the model is cleared, so its
        // contents at call time are kept even if a selection listener refreshes wfSelection while
        // rows are removed.
        TicketProcessingModelImpl[] selected = wfSelection.toArray( new TicketProcessingModelImpl[wfSelection.size()] );
        workflowDataModel.clear();
        // A null key leaves the table empty and skips restoring the selection.
        if( key != null ) {
            CommandHandler.PreparedStatementWrapper pstWf = null;
            ResultSet rsWf = null;
            try {
                // The statement takes one parameter, the key of the main ticket whose workflow
                // rows are loaded.
                pstWf = instance.getCommandHandler().getPreparedStatement( "HDS", "WfInfo", 1, false );
                pstWf.setObject( 1, key );
                rsWf = pstWf.executeQuery();
                while( rsWf.next() ) {
                    // The key's string form is parsed as an Integer, so an Integer key 4711 gives
                    // "4711" and then 4711; a key whose text is not a number throws here and ends
                    // the loop.
                    TicketProcessingModelImpl ticket = TicketBuilder.getWorkflowTicket( rsWf, new Integer(key.toString()),
                            cache, instance.getPluginManager() );
                    workflowDataModel.addRow( ticket );
                }
            } catch( Exception e ) {
                // Any failure is only logged; rows already added before the failure stay in the
                // table.
                HelpDeskClient.stacktraceOut( e, "AuftragsListe load workflow", instance );
            } finally {
                // Close errors are ignored; if the statement could not be prepared, the null
                // result set and statement make these closes throw, which the catch blocks absorb.
                try {
                    rsWf.close();
                } catch( Throwable e ) {
                }
                try {
                    pstWf.close();
                } catch( Throwable e ) {
                }
                // The cursor is reset to default whether the query succeeded or not.
                instance.setCursor( Cursor.getPredefinedCursor( Cursor.DEFAULT_CURSOR ) );
            }
            // Reselection runs after the finally block, so it happens even when the query failed
            // part way.
            for (int i = 0; i < selected.length; i++ ) {
                workflowDataModel.addRowToSelection( selected[i] );
            }
        }
    }

    public JComponent getDefaultFocusableComponent()
    {
        return workflowTabelle;
    }

    /**
     * Linear search by ticket id; only the first matching row is changed, and an id not in the
     * table changes nothing.
     */
    public void setAttachmentFlag( int aufid, boolean b )
    {
        for( int i = 0; i < workflowDataModel.getRowCount(); i++ ) {
            TicketProcessingModelImpl auf = workflowDataModel.getTicketAtRow( i );
            if( auf.getTicketId().intValue() == aufid ) {
                auf.getData().setAttachments( b );
                return;
            }
        }
    }

    /**
     * Rebuilds wfSelection from the table and must be called before the selection-based methods
     * reflect a new selection.
     */
    public void fetchSelectedWFOrders()
    {
        wfSelection.clear();
        // The cast requires the table to use a DefaultListSelectionModel; any other model type
        // throws ClassCastException.
        DefaultListSelectionModel dlsm = ((DefaultListSelectionModel)workflowTabelle.getSelectionModel());
        if( !dlsm.isSelectionEmpty() ) {
            int min = dlsm.getMinSelectionIndex();
            int max = dlsm.getMaxSelectionIndex();
            // Every index between min and max is tested because the selection can have gaps: with
            // rows 1 and 4 selected, indexes 1 to 4 are checked and only rows 1 and 4 are added.
            for( int i = min; i <= max; i++ ) {
                if( dlsm.isSelectedIndex( i ) ) {
                    wfSelection.add( workflowDataModel.getTicketAtRow( i ) );
                }
            }
        }
    }

    public TicketProcessingModelImpl getTicketAtRow( int row )
    {
        return workflowDataModel.getTicketAtRow( row );
    }

    public int getSelectedTicketId()
    {
        // Gives -1 both when nothing is selected and when several tickets are selected.
        return wfSelection.size() == 1 ? wfSelection.get( 0 ).getTicketId().intValue() : -1;
    }

    /**
     * Resolves a [table, column] name pair to a value of the single selected ticket, e.g.
     * {"tblAuftraege", TBLAUF_PRIO[1]} returns its priority model; with zero or several selected
     * tickets, or a name not of length two, it returns null without logging.
     */
    public Object getFieldValue( String[] name )
    {
        if( wfSelection.size() == 1 && name != null && name.length == 2 ) {
            if( "tblAuftraege".equals( name[0] ) ) {
                if( HelpDeskDialog.TBLAUF_RES[1].equals( name[1] ) ) {
                    return (wfSelection.get( 0 ).getResource());
                } else if( HelpDeskDialog.TBLAUF_AUFTRAG[1].equals( name[1] ) ) {
                    return new EditorText( wfSelection.get( 0 ).getData().getInquiryText(),
                            wfSelection.get( 0 ).getData().isInquiryHtmlText() );
                } else if( HelpDeskDialog.TBLAUF_AUFNR[1].equals( name[1] ) ) {
                    return (wfSelection.get( 0 ).getTicketId());
                } else if( HelpDeskDialog.TBLAUF_WORKFLOW[1].equals( name[1] ) ) {
                    return (wfSelection.get( 0 ).getData().getWorkFlowId());
                } else if( HelpDeskDialog.TBLAUF_KATEG[1].equals( name[1] ) ) {
                    return (wfSelection.get( 0 ).getData().getCategory());
                } else if( HelpDeskDialog.TBLAUF_SUBJ[1].equals( name[1] ) ) {
                    return (wfSelection.get( 0 ).getData().getSubject());
                } else if( HelpDeskDialog.TBLAUF_ITI[1].equals( name[1] ) ) {
                    return (wfSelection.get( 0 ).getItilData().getItilType());
                } else if( HelpDeskDialog.TBLAUF_KLA[1].equals( name[1] ) ) {
                    return (wfSelection.get( 0 ).getClassification());
                } else if( HelpDeskDialog.TBLAUF_PRIO[1].equals( name[1] ) ) {
                    return (wfSelection.get( 0 ).getPriority());
                } else if( HelpDeskDialog.TBLAUF_SPEZ[1].equals( name[1] ) ) {
                    return (wfSelection.get( 0 ).getData().getIdentifier());
                }
            } else if( "tblBuendel".equals( name[0] ) ) {
                if( HelpDeskDialog.TBLBUN_STATUS[1].equals( name[1] ) ) {
                    StatusModel status = wfSelection.get( 0 ).getStatus();
                    // The status is not returned as its model but as the cached object looked up
                    // by its status id in cache data set 0.
                    return (cache.getData( 0, false ).getDao( status.getStatusId() ));
                }
            } else if( EditPane.TBLWF_SPAETESTENS[0].equals( name[0] ) && EditPane.TBLWF_SPAETESTENS[1].equals( name[1] ) ) {
                return wfSelection.get( 0 ).getActiveWorkflowData().getLatestStart();
            }
            // Reached only for a single selection whose name pair matched none of the branches
            // above; null is then returned.
            HelpDeskClient.debugOut( this, "Value not found: " + name[0] + " " + name[1], true );
        }
        return null;
    }

    /**
     * @return the selectedTickets
     */
    public ArrayList<TicketProcessingModelImpl> getSelectedTickets()
    {
        return wfSelection;
    }

    /**
     * Show the popup menue if this was a trigger for opening it.
     * 
     * @param evt
     *            the mouse event
     */
    private void showPopup( MouseEvent evt )
    {
        if( evt.isPopupTrigger() ) {
            JPopupMenu spm = new JPopupMenu();
            // The change item appears only for exactly one selected ticket with status id -217,
            // the same status that new steps with a dependency or latest start receive when added.
            if( wfSelection.size() == 1 ) {
                TicketProcessingModelImpl ticket = wfSelection.get( 0 );
                if( ticket.getStatus().getStatusId() == -217 ) {
                    JMenuItem menItem = new JMenuItem( new WorkflowDataChangeAction( ticket ) );
                    menItem.setName( "WorkFlowDataChange" );
                    spm.add( menItem );
                }
            }
            // The add and open-in-new-window items are always offered, whatever the selection.
            JMenuItem menItem = new JMenuItem( new WorkflowDataAddAction() );
            menItem.setName( "WorkflowAddNew" );
            spm.add( menItem );
            menItem = new JMenuItem( new OpenTicketsInNewWindow( liste, instance ) );
            spm.add( menItem );
            spm.show( evt.getComponent(), evt.getX(), evt.getY() );
        }
    }

    /**
     * Edits the resource and latest start of one workflow ticket through a MandatoryFieldPanel and
     * writes back only the values that changed.
     */
    private class WorkflowDataChangeAction extends AbstractAction
    {

        private static final long serialVersionUID = 1L;

        private TicketProcessingModelImpl auf;

        private WorkflowDataChangeAction( TicketProcessingModelImpl auf )
        {
            super( HelpDeskClient.getTranslation( "WorkFlowDataChange" ) );
            this.auf = auf;
        }

        @Override
        public void actionPerformed( ActionEvent e )
        {
            ArrayList<DbFieldValues> problems = new ArrayList<DbFieldValues>();
            // The order of the two fields matters: index 0 is read back as the resource and index
            // 1 as the latest start.
            DbFieldValues feld = DbFieldValuesFactory.createDbFieldValues( 0,
                    HelpDeskDialog.TBLAUF_RES, instance, null, liste );
            int resID = auf.getResource().getResourceId();
            // The current resource is preset as the DataObject from cache data set 1, so its key
            // can be compared with the chosen one afterwards.
            feld.setValue( cache.getData( 1, false ).getDao( resID ) );
            problems.add( feld );
            feld = DbFieldValuesFactory.createDbFieldValues( 0,
                    EditPane.TBLWF_SPAETESTENS, instance, null, liste );
            feld.setValue( auf.getCurrentValue( "spaetestens" ) );
            problems.add( feld );
            // The update only proceeds if allValuesSet reports true for the panel built with the
            // two fields.
            if( new MandatoryFieldPanel( instance.getFrame(), liste, problems ).allValuesSet() ) {
                try {
                    DataObject currentRes = (DataObject)problems.get( 0 ).getInternValue();
                    // The resource is changed on the server and in the local model only when the
                    // chosen key differs from the original one.
                    if( resID != currentRes.key ) {
                        instance.setNewRessource( auf.getTicketId(), currentRes.key );
                        auf.setResource( (ResourceModel)cache.getResource( currentRes.key ) );
                    }
                    Object spatestens = problems.get( 1 ).getInternValue();
                    // The latest start is written only when it differs from the ticket's current
                    // "spaetestens" value.
                    if( !UtilFunctions.objectsEqual( auf.getCurrentValue( "spaetestens" ),
                            spatestens ) ) {
                        CommandHandler.PreparedStatementWrapper pstBun;
                        pstBun = instance.getCommandHandler().getPreparedStatement( "HDS", "ChangeSpaetestens",
                                2, false );
                        try {
                            // Parameter order is the new latest start first, then the ticket id.
                            pstBun.setObject( 1, spatestens );
                            pstBun.setInt( 2, auf.getTicketId() );
                            pstBun.execute();
                        } finally {
                            try {
                                pstBun.close();
                            } catch( Exception ex1 ) {
                            }
                        }
                        // The local model is updated only after the statement ran, in both the
                        // plugin data and the active workflow data; the cast needs a Date or null.
                        auf.setPluginData( "spaetestens", spatestens );
                        auf.getActiveWorkflowData().setLatestStart( (Date)spatestens );
                    }
                } catch( Exception ex ) {
                    HelpDeskClient.stacktraceOut( ex, "Workflow Data edit", instance );
                }
            }
        }
    }

    /**
     * Adds a new workflow step to the main ticket shown in this table.
     */
    private class WorkflowDataAddAction extends AbstractAction
    {

        private WorkflowDataAddAction()
        {
            super( HelpDeskClient.getTranslation( "WorkFlowDataNew" ) );
        }

        @Override
        public void actionPerformed( ActionEvent e )
        {
            ArrayList<WorkflowStep> listOfSteps = new ArrayList<WorkflowStep>();
            // Existing steps with a status id below 300 are handed to the editor as the list of
            // existing steps; only their number and subject are filled in.
            for( int i = 0; i < workflowDataModel.getRowCount(); i++ ) {
                TicketProcessingModelImpl tpm = workflowDataModel.getTicketAtModelRow( i );
                if( tpm.getStatus().getStatusId() < 300 ) {
                    WorkflowStep step = createStepFromTicket( tpm );
                    listOfSteps.add( step );
                }
            }
            WorkflowStep newStep = WorkflowStep.createNewStep( instance, null, 1 );
            // newStep.commited is read right after the editor is constructed, so the step is
            // created only if the editor set it by then.
            new EditPane( instance, instance.getFrame(), newStep, listOfSteps );
            if( newStep.commited ) {
                // The main ticket id and the owner of the new step are both taken from the first
                // model row.
                final Integer mainTicketId = workflowDataModel.getTicketAtModelRow( 0 ).getTicketId();
                // Status 100 is used when the step has no dependency and no latest start; if
                // dependencyA, dependencyB or spaetestens is set, the status is -217.
                final int status = newStep.dependencyA == null && newStep.dependencyB == null && newStep.spaetestens == null
                        ? 100 : -217;
                final UserModel owner = workflowDataModel.getTicketAtModelRow( 0 ).getTicketOwner();
                // The database work runs through LockPane.callInPool with liste; onSuccess adds
                // the new row and onFailure logs the error.
                LockPane.callInPool( liste, new AsyncWorker<Void, Void>() {

                    @Override
                    public Void call() throws Exception
                    {
                        // Creates the new ticket for the step under the main ticket id; a null
                        // sollZeit is passed as 0, and keys[0] is used as the new ticket's number.
                        int[] keys = instance.getMainTabPanel().neuerAuftrag( owner.getUsrId(), newStep.resource.getKeyValue(),
                                status, -8, newStep.betreff, newStep.auftrag, newStep.html,
                                newStep.kategorie, newStep.prioritaet, newStep.kennung, newStep.klassifizierung.getKeyValue(),
                                newStep.itil.getKeyValue(), newStep.bunFeld1, newStep.bunFeld2, newStep.bunFeld3,
                                newStep.bunFeld4, null, "Disp_Ticket", newStep.deadline,
                                mainTicketId.intValue(), null, false, newStep.sollZeit != null ? newStep.sollZeit.intValue()
                                                                                              : 0 );
                        // myNumber must be set before the WorkflowAdd row and createTicketFromStep
                        // use it.
                        newStep.myNumber = keys[0];
                        CommandHandler.PreparedStatementWrapper pstWf;
                        // Ende1 and Ende2 receive the ticket numbers of the steps this one depends
                        // on, or null when there is none.
                        pstWf = instance.getCommandHandler().getPreparedStatement( "HDS", "WorkflowAdd",
                                5, false );
                        try {
                            pstWf.setObject( "HauptAuftrag", mainTicketId );
                            pstWf.setObject( "TeilAuftrag", new Integer( newStep.myNumber ) );
                            pstWf.setObject( "Ende1",
                                    newStep.dependencyA != null ? new Integer( newStep.dependencyA.myNumber ) : null );
                            pstWf.setObject( "Ende2",
                                    newStep.dependencyB != null ? new Integer( newStep.dependencyB.myNumber ) : null );
                            pstWf.setObject( "Spaetestens", newStep.spaetestens );
                            pstWf.execute();
                        } finally {
                            try {
                                pstWf.close();
                            } catch( Throwable nothing ) {
                            }
                        }
                        // Links the main ticket and the new step ticket after the workflow row has
                        // been stored.
                        LinkedItemsPanel.createNewLink( instance, 3, mainTicketId, newStep.myNumber );
                        return null;
                    }

                    @Override
                    public void onFailure( Throwable ex )
                    {
                        HelpDeskClient.stacktraceOut( ex, "Workflow Data new", instance );
                    }

                    @Override
                    public void onSuccess( Void nothing )
                    {
                        // Den neuen Schritt direkt in der Ansicht anzeigen
                        TicketProcessingModelImpl ticket = createTicketFromStep( newStep, owner, status, mainTicketId );
                        // The new row is built from the step's values rather than reloaded from
                        // the database.
                        workflowDataModel.addRow( ticket );
                        instance.setCursor( Cursor.getPredefinedCursor( Cursor.DEFAULT_CURSOR ) );
                    }
                } );
            }
        }
    }

    /**
     * Only the ticket number and subject are copied into the step, which is all the editor's list
     * of existing steps gets from a ticket.
     */
    private WorkflowStep createStepFromTicket( TicketProcessingModelImpl ticket )
    {
        WorkflowStep wfStep = WorkflowStep.createNewStep( instance, null, 1 );
        wfStep.myNumber = ticket.getTicketId();
        wfStep.betreff = ticket.getData().getSubject();
        return wfStep;
    }

    /**
     * Builds the table row for a newly created step from the step's values and cache lookups by
     * key, without a database read.
     */
    private TicketProcessingModelImpl createTicketFromStep( WorkflowStep step, UserModel owner, int status, Integer mainTicketId )
    {
        TicketProcessingModelImpl ticket = new TicketProcessingModelImpl( new Integer( step.myNumber ) );
        ticket.setTicketOwner( owner );
        ticket.setResource( (ResourceModel)cache.getResource( step.resource.getKeyValue() ) );
        ticket.setStatus( cache.getStatus( status ) );
        ItilTicketDataModel itilData = new ItilTicketDataModel();
        itilData.setItilType( cache.getItilTyp( step.itil.getKeyValue() ) );
        itilData.setLinkCount( 0 );
        ticket.setItilData( itilData );
        ticket.setPriority( (PriorityModel)cache.getPriority( step.prioritaet.getKeyValue() ) );
        ticket.setClassification( (ClassificationModel)cache.getClassification( step.klassifizierung.getKeyValue() ) );
        ticket.setActiveWorkflowData( new ActiveWorkflowData() );
        // Dependencies are stored as the ticket numbers of the referenced steps, null where a step
        // has none.
        ticket.getActiveWorkflowData().setAfterExecutionOfOne( step.dependencyA != null
                                                                                       ? new Integer( step.dependencyA.myNumber )
                                                                                       : null );
        ticket.getActiveWorkflowData().setAfterExecutionOfTwo( step.dependencyB != null
                                                                                       ? new Integer( step.dependencyB.myNumber )
                                                                                       : null );
        ticket.getActiveWorkflowData().setLatestStart( step.spaetestens );
        TicketDataModel data = ticket.getData();
        data.setCategory( step.kategorie );
        data.setAttachments( Boolean.FALSE );
        data.setSubject( step.betreff );
        data.setWorkFlowId( mainTicketId );
        data.setAnnotation( null );
        data.setLastProcessor( instance.getUserDisplayName() );
        // Creation time and last processing time share this one timestamp, so a new row shows both
        // as the same moment.
        Timestamp date = new Timestamp( System.currentTimeMillis() );
        data.setLastProcessingTime( date );
        data.setIdentifier( step.kennung );
        data.setCustomizationField1( step.bunFeld1 );
        data.setCustomizationField2( step.bunFeld2 );
        data.setCustomizationField3( step.bunFeld3 );
        data.setCustomizationField4( step.bunFeld4 );
        data.setCreationTime( date );
        data.setReminderTime( null );
        // A new step starts with zero summed time, zero target time, no attachments and no
        // sub-orders.
        data.setSumOfTime( 0 );
        data.setTargetTime( 0 );
        data.setSubOrders( Boolean.FALSE );
        data.setDeadline( step.deadline );
        return ticket;
    }

}
