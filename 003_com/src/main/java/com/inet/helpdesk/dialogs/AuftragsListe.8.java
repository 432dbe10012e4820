package com.inet.helpdesk.dialogs;

import com.inet.gui.annotations.EdtForbidden;
import com.inet.gui.annotations.EdtRequired;
import com.inet.guilib.AsyncWorker;
import com.inet.guilib.LockPane;
import com.inet.helpdesk.components.BasicValueDialog;
import com.inet.helpdesk.components.SelectionPanel;
import com.inet.helpdesk.components.auftrag.ReaStep;
import com.inet.helpdesk.components.editor.SimpleEditor;
import com.inet.helpdesk.components.table.JTableImplementierung;
import com.inet.helpdesk.core.components.FinalOperation;
import com.inet.helpdesk.core.model.ActionModel;
import com.inet.helpdesk.core.model.StatusModel;
import com.inet.helpdesk.core.provider.TicketViewModelProvider;
import com.inet.helpdesk.db.CachedDataDisposer;
import com.inet.helpdesk.db.DataObject;
import com.inet.helpdesk.dialogs.orderdata.DialogStateExecuter;
import com.inet.helpdesk.dialogs.orderdata.TicketReadStatusManager;
import com.inet.helpdesk.dialogs.orderdata.TicketValues;
import com.inet.helpdesk.dialogs.orderdata.model.ItilModel;
import com.inet.helpdesk.dialogs.orderdata.model.ResourceModel;
import com.inet.helpdesk.dialogs.orderdata.model.TicketProcessingModelImpl;
import com.inet.helpdesk.dialogs.orderdata.threadactions.CancelListener;
import com.inet.helpdesk.dialogs.orderdata.threadactions.ListDialog;
import com.inet.helpdesk.dialogs.orderdata.ticketlist.OrderDataTableModel;
import com.inet.helpdesk.dialogs.orderdata.ticketlist.OrderOverviewDialogCoordinator;
import com.inet.helpdesk.dialogs.orderdata.ticketlist.ScopeChecker;
import com.inet.helpdesk.dialogs.subdlgs.FinishOrders;
import com.inet.helpdesk.rpc.JsonRpcClient;
import com.inet.helpdesk.shared.communication.BundleTickets;
import com.inet.helpdesk.shared.communication.Processing;
import com.inet.helpdesk.shared.communication.ServerDataAccess;
import com.inet.helpdesk.shared.model.ticket.ReaStepData;
import com.inet.helpdesk.util.DefaultAsyncWorker;
import com.inet.helpdesk.util.UtilFunctions;

import inet.HelpDeskClient;
import java.io.IOException;
import java.sql.Timestamp;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JOptionPane;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionListener;

/**
 * Ticket list dialog. It keeps the chosen tickets in listSelection and offers navigation to
 * tickets not open in a tab, reactivation, bundling and appointments.
 */
public class AuftragsListe extends HelpDeskDialog
    implements TreeSelectionListener,
               ListSelectionListener,
               DialogStateExecuter,
               ListDialog,
               CancelListener,
               TicketViewModelProvider
{

  /** Die gewählten Aufträge */
  private ArrayList<TicketProcessingModelImpl> listSelection = new ArrayList<>();

  /**
   * collects all view states and settings
   **/
  private final OrderOverviewDialogCoordinator settings;

  /** Tabellenkomponente */
  private JTableImplementierung tabelle;

  /* Table-Model */
  private OrderDataTableModel ticketDataModel;

  /* Selektions-Modell der Tabelle */
  private DefaultListSelectionModel tabelleSelMod;

  private JToggleButton[] viewButtons;

  /* Positionsmarkierungen */
  private int[] positions = new int[4];

  private CachedDataDisposer cache;

  /**
   * Starts at 1. showOrdersOfUser waits for 0 before searching when the dialog is not yet
   * initialized.
   */
  private int showType = 1;

  /**
   * Fragt beim Server nach, wer den Auftrag gerade bearbeitet
   * 
   * @param chosenTicket der Auftrag
   * @return der Bearbeiter oder null
   */
  @EdtForbidden
  protected String getTicketLockHolder( TicketProcessingModelImpl chosenTicket )
  {
    // Remote call, hence not allowed on the event dispatch thread.
    JsonRpcClient rpc = getStartClass().getJsonRpcClient();
    ServerDataAccess serverData = rpc.createRPCProxy( ServerDataAccess.class );
    String holder = null;
    try
    {
      holder = serverData.getTicketLockHolder( chosenTicket.getTicketId() );
    }
    catch( IOException ex )
    {
      // An IOException is logged and yields null, the same result as a ticket that nobody holds.
      HelpDeskClient.stacktraceOut( ex, "AuftragsListe", getStartClass() );
    }
    return holder;
  }

  /**
   * Zeigt die Meldung, dass der Auftrag im Moment von einem anderen Benutzer bearbeitet wird
   * 
   * @param holder der Benutzer, der den Auftrag bearbeitet
   */
  @EdtRequired
  protected void showTicketAlreadyHeldMessage( String holder )
  {
    String thema = HelpDeskClient.getCombinedTranslation( "TicketOpen", holder );
    JOptionPane.showMessageDialog( this, thema, "Information", JOptionPane.INFORMATION_MESSAGE );
  }

  /**
   * Vereinbart einen Termin für den Auftrag oder storniert ihn, wenn kein Datum übergeben wird
   */
  private void setTerminVereinbarung( Date date,
                                      TicketProcessingModelImpl auf )
  {
    ActionModel act = cache.getAction( date != null ? 10 : -25 );
    ReaStep step = new ReaStep( getStartClass(),
                                this,
                                -1,
                                null,
                                null,
                                false,
                                false,
                                false,
                                act,
                                null,
                                date != null ? new Timestamp( date.getTime() ) : null,
                                null,
                                null,
                                null,
                                null,
                                null,
                                null,
                                0,
                                null );
    try
    {
      // Local model fields change only after addRealisierung returned. An exception leaves date
      // and status untouched and is only printed.
      getStartClass().getMainTabPanel()
                     .addRealisierung(this, auf.getBundleId().intValue(), false, false, step);
      auf.getData().setTerminTime( date );
      StatusModel status = act.getResultingStatus();
      // An object key of -100 on the resulting status keeps the ticket's current status, which is
      // still sent on. Any other status replaces the local one first.
      if (status.getObjectKey() == -100)
        status = auf.getStatus();
      else
        auf.setStatus( status );
      getStartClass().setBuendelStatus( auf.getTicketId(), status.getStatusId(), 0, 0 );
      // The repaint is queued with invokeLater, so it runs on the event dispatch thread whichever
      // thread calls this.
      SwingUtilities.invokeLater( this :: repaint );
    }
    catch( Exception e )
    {
      e.printStackTrace();
    }
  }

  // *************************** PUBLIC ****************************************+

  /**
   * Zeigt die Aufträge der Benutzer an
   * 
   * @param usrids ids der Benutzer
   */
  public void showOrdersOfUser( final int[] usrids )
  {
    // Before initialization, a started thread polls showType every 100 ms and searches only once
    // it is 0. The wait has no time limit.
    if( !isInitialized() )
    {
      getStartClass().startThread( new Runnable()
      {
        @Override
        public void run()
        {
          try
          {
            while( showType != 0 )
            {
              Thread.sleep(100);
            }
            // executeSearch changes Swing components, so it runs on the event dispatch thread.
            // invokeAndWait keeps the polling thread until the search has been set up.
            SwingUtilities.invokeAndWait(new Runnable()
            {
              @Override
              public void run()
              {
                executeSearch("tblUser.UsrID " +
                              UtilFunctions.getKommaSeperatedSQLString( usrids, true ) );
              }
            });
          }
          catch( Exception ex )
          {
            ex.printStackTrace();
          }
        }
      } );
    }
    else
      executeSearch( "tblUser.UsrID " +
                     UtilFunctions.getKommaSeperatedSQLString( usrids, true ) );
  }

  /**
   * Checks if a ticket is part of the ticket selection/grouping shown in the table
   * in the current OrderOverviewDialogCoordinator state.
   * 
   * @param ticketValues the ticket to check
   * @return if the ticket should be visible in the overview table, according to the current
   *         view filters and scope(s)
   */
  public boolean isInListScope(TicketValues ticketValues) {
    return ScopeChecker.isInListScope(ticketValues, settings);
  }

  /**
   * Liefert die Listenposition des Auftrags, die Anzahl der Aufträge in der Liste sowie die
   * Positionen der benachbarten Aufträge, die nicht in einem Tab geöffnet sind
   * 
   * @param aufid ID des Auftrages
   * @return Position, Anzahl, vorherige und nächste Position (jeweils -1, wenn nicht vorhanden)
   */
  protected int[] getXofN( int aufid )
  {
    // Fills and returns the shared positions field. Each call overwrites the array that an earlier
    // caller received.
    positions[0] = findPosition( aufid );

    // Anzahl Aufträge in der Liste
    positions[1] = ticketDataModel.getRowCount();

    // Both neighbours default to -1, so a ticket missing from the list reports none. Layout: [0]
    // row, [1] row count, [2] previous row not open in a tab, [3] next such row.
    positions[3]=positions[2]=-1;
    // Auftrag in der Liste vorhanden
    if( positions[0] != -1 )
    {
      // Richtung Anfang der Liste nach dem vorherigen Element suchen, das nicht in einem Tab
      // geöffnet ist
      positions[2] = getNextPosition( -1, positions[0], false, true );
      // Richtung Ende der Liste nach dem nächsten Element suchen, das nicht in einem Tab
      // geöffnet ist
      positions[3] = getNextPosition( -1, positions[0], true, true );
    }
    return positions;
  }

  /**
   * Sucht die Position des Auftrags in der Tabelle
   * 
   * @param aufid id des Auftrages
   * @return Position in der Tabelle oder -1, wenn der Auftrag nicht enthalten ist
   */
  private int findPosition( int aufid )
  {
    for( int i = 0; i < ticketDataModel.getRowCount(); i++ )
    {
      // Linear scan; the first row with a matching ticket id wins.
      if( ticketDataModel.getTicketAtRow( i ).getTicketId().intValue() == aufid )
        return i;
    }
    return -1;
  }

  /**
   * Liefert den nächsten Auftrag, der nicht bereits in einem Tab geöffnet ist.
   * Dabei kann entweder die aktuelle Position (pos != -1) oder die Auftragsnummer (pos == -1)
   * vorgegeben werden.
   * 
   * @param aufid id des Auftrag
   * @param pos Position in der Tabelle
   * @param directionUp Richtung, die durchsucht wird
   * @param postionSearch Soll die Position oder Auftragsnummer geliefert werden?
   * @return -1, wenn bis zum Ende der Liste kein nicht geöffneter Auftrag gefunden wird
   */
  private int getNextPosition( int aufid,
                               int pos,
                               boolean directionUp,
                               boolean postionSearch )
  {
    // pos -1 means the row is looked up by aufid. If aufid is missing as well, i is -1. Searching
    // up then starts at row 0; searching down returns -1 at once.
    int i = pos != -1 ? pos : findPosition( aufid );
    TicketProcessingModelImpl auf;
    // Steps at least once, so the starting row itself is never returned. Rows whose ticket is open
    // in a tab under "101_" plus the id are skipped.
    do
    {
      if( directionUp )
        i++;
      else
        i--;
      // Anfang oder Ende der Liste erreicht
      if( i < 0 || i >= ticketDataModel.getRowCount() )
        return -1;
      auf = ticketDataModel.getTicketAtRow( i );
    } while( getStartClass().getMainTabPanel().existsKey( "101_" + auf.getTicketId().intValue() ) );
    if( postionSearch )
      return i;
    else
      return auf.getTicketId().intValue();
  }

  /**
   * Selektiert den nächsten Auftrag in der gewünschten Richtung, der nicht in einem Tab
   * geöffnet ist, und öffnet ihn
   * 
   * @param aufid id des Auftrages, von dem aus gesucht wird
   * @param directionUp Richtung
   * @param extremPosition Suche am Anfang bzw. Ende der Liste beginnen
   * @param todoAfter Operation, die anschließend ausgeführt werden soll
   */
  public void move( int aufid,
                    boolean directionUp,
                    boolean extremPosition,
                    FinalOperation todoAfter )
  {
    TicketProcessingModelImpl auf = null;
    int position = -1;
    // With extremPosition the search starts at the first or last row itself, not one past it.
    if( extremPosition )
    {
      if( directionUp )
        position = 0;
      else
        position = ticketDataModel.getRowCount() - 1;
    }
    else
    {
      // If aufid is not in the list, this is -1. Moving up then starts at row 0; moving down ends
      // without selecting anything.
      position = findPosition( aufid );
      if( directionUp )
        position++;
      else
        position--;
    }
    // Anfang oder Ende der Liste erreicht
    while( position >= 0 && position < ticketDataModel.getRowCount() )
    {
      auf = ticketDataModel.getTicketAtRow( position );
      if( !getStartClass().getMainTabPanel().existsKey( "101_" + auf.getTicketId().intValue() ) )
      {
        // Selection and listSelection are both set before TicketReadStatusManager is created, so
        // they point at the ticket being opened. If every remaining row is open in a tab, nothing
        // changes.
        tabelleSelMod.setSelectionInterval( position, position );
        listSelection.clear();
        listSelection.add( auf );
        // starte Aktion
        TicketProcessingModelImpl ticket = auf;
        new TicketReadStatusManager( this, getStartClass(), ticket, todoAfter );
        return;
      }
      if( directionUp )
        position++;
      else
        position--;
    }
  }

  /**
   * Selektiert einen Auftrag, wenn möglich
   * 
   * @param id Auftragsnummer
   */
  public void tryToSelectOrder( int id )
  {
    int position = findPosition( id );
    // An id that is not in the list leaves the selection unchanged.
    if( position > -1 )
      tabelleSelMod.setSelectionInterval( position, position );
  }

  // ********************************** PRIVATE **********************************************
  private void executeSearch( String sql )
  {
    // The condition starts with AND, so it extends an existing where clause. The status filter
    // always comes before the user filter.
    settings.setSearchWhereCondition( "AND tblBuendel.Status > 99 AND " + sql + " " );
    settings.setTextSearchParameter( getStartClass().getSessionID().toString() );
    // Toggle button, tree structure and execution type are all set before showView, so the view is
    // built from this state.
    viewButtons[2].setSelected( true );
    settings.setTreeStructure( 2 );
    settings.setExecutionType( 0 );
    showView( false );
  }

  /**
   * Ruft die Aktion um die gewählten Aufträge zu reaktivieren
   */
  private void reaktivieren()
  {
    ArrayList<TicketProcessingModelImpl> aufs = getSelectedTickets();
    ArrayList<TicketProcessingModelImpl> cancelList = null;
    // An empty selection is not rejected here. It passes through and ends at the size check below.
    if( aufs == null )
      return;
    int count = aufs.size();
    // Iterates backwards because entries are removed in place. Only status ids from 300 to 359, or
    // from 365 upward, stay in the list. A ticket with 362 or 250 is dropped without notice.
    for( int i = count - 1; i >= 0; i-- )
    {
      int status = aufs.get( i ).getStatus().getStatusId();
      if( status >= 300 && ( status <= 359 || status >= 365 ) )
      {
        // Prüfe ob Aufträge keine Ressource haben
        if( aufs.get( i ).getResource().getResourceId() == 0 )
        {
          if( cancelList == null )
            cancelList = new ArrayList<>();
          // Tickets with resource id 0 move to cancelList. They come back only if a resource is
          // chosen for them in the dialog. If the user cancels or selects nothing, they are not
          // reactivated.
          cancelList.add( aufs.remove( i ) );
        }
      }
      else
        aufs.remove( i );
    }
    // Boundary between the two groups in aufs. Indices below this count hold tickets that already
    // had a resource. Anything appended later got its resource from the selection dialog. The
    // background step sends -1 as resource for the first group and the newly chosen resource id
    // for the second.
    int ressourceZahl = aufs.size();
    if( cancelList != null )
    {
      String thema = ' ' + HelpDeskClient.getTranslation( "EskaTitNoRes" );

      BasicValueDialog bvd = new BasicValueDialog( getStartClass().getFrame(),
                                                   null,
                                                   null,
                                                   thema,
                                                   36 );
      // One dialog instance serves all tickets without a resource. The selection panel is attached
      // only on the first pass. Later passes reuse it through showDialog with a new title.
      for( int n = cancelList.size() - 1; n >= 0; n-- )
      {
        try
        {
          bvd.resetDialogTitle( "#" + cancelList.get( n ).getTicketId() + thema );
          if( bvd.getSelectionPanel() == null )
          {
            bvd.addCenterPanel( new SelectionPanel( getStartClass().getResourceRootNode(), false, null, 0 ),
                                null,
                                this,
                                null );
          }
          else
            bvd.showDialog();
          if( bvd.okOption() )
          {
            DataObject selection = (DataObject)bvd.getSelectionPanel().getSelection();
            if( selection != null )
            {
              getStartClass().setNewRessource( cancelList.get( n ).getTicketId(),
                                               selection.key );

              // The ticket is appended after the tickets that already had a resource, which keeps
              // the ressourceZahl split valid.
              cancelList.get( n ).setResource( (ResourceModel)cache.getResource( selection.key ) );
              // Liste einfügen
              aufs.add( cancelList.get( n ) );
            }
          }
        }
        catch( Exception er )
        {
          HelpDeskClient.stacktraceOut( er, "AuftragsListe", getStartClass() );
        }
      }
      bvd.destroy();
    }
    if( aufs.size() > 0 )
    {
      String ids = getOrdersString( aufs, true );
      // More than four tickets show a count instead of the id list. For example, 5 tickets give a
      // message containing "5".
      String message = aufs.size() > 4 ? HelpDeskClient.getCombinedTranslation( "msgReaktivierenAuftraeg",
                                                                                String.valueOf( aufs.size() ) )
                                       : HelpDeskClient.getCombinedTranslation( "msgReaktivierenAuftrag",
                                                                                ids );

      final ActionModel reactAction = cache.getAction( -2 );
      Vector<ActionModel> actions = new Vector<>();
      actions.add(reactAction);
      FinishOrders fo = new FinishOrders( getStartClass(),
                                          this,
                                          false,
                                          "Reativieren",
                                          actions,
                                          null,
                                          "101",
                                          message );
      fo.setVisible( true );
      if( fo.okOption() )
      {
        final SimpleEditor editor = fo.getEditor();
        final int minutes = fo.getMinutes();
        final JsonRpcClient rpc = getStartClass().getJsonRpcClient();
        final Processing dataWriter = rpc.createRPCProxy( Processing.class );
        // This is the same list instance as aufs. The worker shrinks it on the pool thread and
        // then passes it to onSuccess.
        final ArrayList<TicketProcessingModelImpl> toReactivate = aufs;

        LockPane.callInPool( this, new DefaultAsyncWorker<ArrayList<TicketProcessingModelImpl>, ArrayList<TicketProcessingModelImpl>>(
            HelpDeskClient.getTranslation( "undo" ) + " ...",
            false,
            this )
        {
          @Override
          public ArrayList<TicketProcessingModelImpl> call() throws Exception
          {
            Timestamp bis = new Timestamp( System.currentTimeMillis() );
            Timestamp von;
            // With minutes > 0 the step covers the period just before now. For example, 30 minutes
            // gives a start 1,800,000 ms earlier. The long literal keeps the product from
            // overflowing int, which would happen above 35,791 minutes.
            if(minutes > 0)
              von = new Timestamp(System.currentTimeMillis()-minutes*60000L);
            else
              von = bis;
            // Walks backwards so that remove(i) never shifts an unvisited entry. Lower indices
            // keep their position, which the comparison with ressourceZahl depends on.
            for(int i = toReactivate.size()-1; i>=0; i-- )
            {
              TicketProcessingModelImpl ticket = toReactivate.get( i );
              // A billing resource key is sent only when time was booked, otherwise 0.
              int billingid = minutes > 0? ticket.getResource().getKey():0;
              ReaStep step = new ReaStep( getStartClass(),
                                          null,
                                          -1,
                                          HelpDeskClient.getCombinedTranslation("UndoRequest",
                                                                                ticket.getStatus()
                                                                                      .getName()),
                                          editor.getText(),
                                          editor.isHtml(),
                                          false,
                                          false,
                                          reactAction,
                                          null,
                                          von,
                                          bis,
                                          null,
                                          null,
                                          null,
                                          null,
                                          null,
                                          billingid,
                                          null);
              int bunId = ticket.getTicketId();
              ReaStepData stepData = UtilFunctions.convert( bunId,
                                                            bunId,
                                                            null,
                                                            step,
                                                            getStartClass().getSessionOwner() );
              // Aufträge mit neu zugewiesener Ressource stehen am Ende der Liste
              int resid = i < ressourceZahl ? -1 : ticket.getResource().getResourceId();
              boolean deadlineSet = ticket.getData().getDeadline() != null;
              int[] result = dataWriter.reactivateTicket( stepData,
                                                          resid,
                                                          100,
                                                          deadlineSet,
                                                          getStartClass().getSessionID() );
              // Tickets for which the server answers 0 in the first element are dropped. Only the
              // remaining ones are handed on to finishreactivation.
              if( result[0] == 0 )
                toReactivate.remove(i);
            }
            return toReactivate;
          }

          @Override
          public void onSuccess( ArrayList<TicketProcessingModelImpl> steps )
          {
            finishreactivation( steps.toArray( new TicketProcessingModelImpl[0] ) );
          }

          @Override
          public void onFailure( Throwable caught )
          {
            HelpDeskClient.stacktraceOut( caught, "AuftragsListe", getStartClass() );
          }
        } );
      }
    }
  }

  /**
   * Wird aufgerufen, wenn reaktivierte Aufträge aus der Liste entfernt werden können
   * 
   * @param ticketsToReactivate Aufträge, die aus der Liste entfernt werden
   */
  @Override
  public void finishreactivation(final TicketProcessingModelImpl[] ticketsToReactivate)
  {
    // In tree structure 1 the tickets are removed from the table model one by one.
    if( settings.getTreeStructure() == 1 )
    {
      for(TicketProcessingModelImpl element : ticketsToReactivate)
      {
        ticketDataModel.removeTicket( element );
      }
    }
    else
    {
      // Outside tree structure 1 the list is reloaded instead of edited in place. Without a
      // visible table, the workflow of the first ticket is loaded, so this path needs at least one
      // element in the array.
      if(settings.isTableShowing())
        prepareLoadList();
      else
        loadWorkflowDaten( ticketsToReactivate[ 0 ].getData().getWorkFlowId() );
    }
    refreshTree();
  }

  /**
   * Löst die Bündelaktion aus. <br>
   * Der zuerst selektierte Auftrag wird zum Master.
   */
  private void buendeln()
  {
    // The first selected row becomes the master. With no selection nothing happens.
    int masterRow = tabelle.getFirstSelectedRow();
    if( masterRow > -1 )
    {
      // Marks the master row for rendering while the dialogs are open. Every exit below resets it
      // to -1.
      settings.getTableFormattingInfos().setBundleMasterRow( masterRow );
      TicketProcessingModelImpl master = ticketDataModel.getTicketAtRow( masterRow );
      ArrayList<TicketProcessingModelImpl> aufs = getSelectedTickets();
      int posMaster = aufs.indexOf( master );
      String theMessage, buendelMsg;

      // Bundling needs the master in the selection plus at least one further ticket. Otherwise
      // only the marker is reset.
      if( posMaster > -1 && aufs.size() > 1 )
      {
        boolean priorityConflict = false;
        // Repaints first so the master marker is visible while message dialogs block.
        tabelle.repaint(); // Markierung erneuern wg. AlertDialogs
        
        NumberFormat formatter = settings.getTableFormattingInfos().getNumberFormatter();
        for( int i = 0; i < aufs.size(); i++ )
        {
          TicketProcessingModelImpl auftrag = aufs.get( i );
          // bündeln mit höhere Prio?
          if( auftrag.getPriority().getPriorityId() > master.getPriority().getPriorityId() )
          {
            // A higher priority id than the master's only adds a warning to the confirmation. It
            // does not abort.
            priorityConflict = true;
          }
          
          // check if the ticket is held by the current user
          String orderKey = "101_" + auftrag.getTicketId();
          // A ticket open in a local tab, one held by another client, or a further ITIL master
          // type aborts the whole bundling with a message.
          if(getStartClass().getMainTabPanel().existsKey( orderKey ))
          {
            JOptionPane.showMessageDialog(this, HelpDeskClient.getCombinedTranslation( "BuendelnOpenClose",
                                               formatter.format(auftrag.getTicketId() )), "Information",
                                               JOptionPane.INFORMATION_MESSAGE);
            settings.getTableFormattingInfos().setBundleMasterRow( -1 );
            return;
          }
          
          // check if the ticket is currently held by another client
          String serverAnswer = getStartClass().checkTicketOpen( auftrag.getTicketId() );
          if( serverAnswer != null )
          {
            JOptionPane.showMessageDialog( this,
                                           HelpDeskClient.getCombinedTranslation( "BearbeitenImposible",
                                                                                  formatter.format( auftrag.getTicketId() ),
                                                                                  serverAnswer ),
                                           "Information",
                                           JOptionPane.INFORMATION_MESSAGE );
            settings.getTableFormattingInfos().setBundleMasterRow( -1 );
            return;
          }
          ItilModel itilType = auftrag.getItilData().getItilType();
          System.out.println(itilType.getName() + " "+ itilType.isMasterType());
          // Only the master itself may be of an ITIL master type.
          if(i != posMaster && itilType.isMasterType())
          {
            JOptionPane.showMessageDialog(this, HelpDeskClient.getCombinedTranslation("BuendelnMsgITIL",formatter.format(auftrag.getTicketId())), "Information", JOptionPane.INFORMATION_MESSAGE);
            settings.getTableFormattingInfos().setBundleMasterRow( -1 );
            return;
          }
        }
        // The master is removed only after the loop, because posMaster is used inside it. From
        // here on, aufs holds just the sub tickets.
        aufs.remove( posMaster );
        String orderStr;
        // Exactly one sub ticket uses the singular message with its formatted id. Several use the
        // list form.
        if( aufs.size() == 1 )
        {
          Integer ticketID = aufs.get( 0 ).getTicketId();
          orderStr = formatter.format( ticketID );
          buendelMsg = "BuendelnMsg";
        }
        else
        {
          orderStr = getOrdersString( aufs, true );
          buendelMsg = "BuendelnMsgM";
        }
        theMessage = splitString( HelpDeskClient.getCombinedTranslation( buendelMsg,
                                                                         orderStr,
                                                                         formatter.format( master.getTicketId() ) ),
                                  "\n" );
        if( priorityConflict )
        {
          theMessage += HelpDeskClient.getCombinedTranslation( "BuendelnMsgPrio", formatter.format( master.getTicketId() ) );
        }
        if( JOptionPane.showConfirmDialog( this,
                                           theMessage,
                                           HelpDeskClient.getTranslation( "Buendeln" ),
                                           JOptionPane.YES_NO_OPTION,
                                           priorityConflict ? JOptionPane.WARNING_MESSAGE
                                                            : JOptionPane.QUESTION_MESSAGE ) == JOptionPane.YES_OPTION )
        {
          String subTickets = getOrdersString( aufs, false );
          boolean needsAttachmentsFlag = false;
          for( TicketProcessingModelImpl auf:aufs )
          {
            if(auf.getData().getAttachments())
              needsAttachmentsFlag = true;
          }
          // The flag is set when the master or any sub ticket has attachments.
          final boolean attFlag = master.getData().getAttachments() || needsAttachmentsFlag;
          
          // Bündelt die Aufträge im Hintergrund
          LockPane.callInPool( this, new AsyncWorker<Void, Void>()
          {
            @Override
            public Void call() throws Exception
            {
              BundleTickets bundler = getStartClass().getJsonRpcClient().createRPCProxy( BundleTickets.class );
              bundler.executeBundlingTickets( master.getTicketId(), subTickets, attFlag, getStartClass().getSessionID() );
              return null;
            }

            @Override
            public void onFailure( Throwable ex )
            {
              // On failure the table stays as it was and the error is shown.
              HelpDeskClient.stacktraceOut( ex, "Bündeln", getStartClass() );
              JOptionPane.showMessageDialog( AuftragsListe.this,
                                             UtilFunctions.getMessageFromError( ex ),
                                             HelpDeskClient.getTranslation( "Fehler" ),
                                             JOptionPane.ERROR_MESSAGE );
            }
            
            @Override
            public void onSuccess( Void arg0 )
            {
              // On success the sub tickets leave the table and their tabs are force-closed
              // immediately, without reloading the list. The master is then flagged with sub
              // orders and selected.
              for( int i = 0; i < aufs.size(); i++ )
              {
                // Liste sofort updaten
                ticketDataModel.removeTicket(aufs.get(i)); 
                getStartClass().getMainTabPanel().forceClose( "101_" + aufs.get( i ).getTicketId().intValue() );
              }
              master.getData().setSubOrders( Boolean.TRUE );
              // Selektiere Master
              ticketDataModel.selectRow( master );
            }
          } );
        }
      }
      // Also reached when the selection check fails or the user declines.
      settings.getTableFormattingInfos().setBundleMasterRow( -1 );
      tabelle.repaint();
    }
  }
}
