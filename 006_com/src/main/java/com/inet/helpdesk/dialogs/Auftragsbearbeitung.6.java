package com.inet.helpdesk.dialogs;
import com.inet.guilib.LockPane;
import com.inet.helpdesk.components.ItilLinkIncidentToProblem;
import com.inet.helpdesk.components.MenuButton;
import com.inet.helpdesk.components.auftrag.Historie;
import com.inet.helpdesk.components.auftrag.HistorieEditor;
import com.inet.helpdesk.components.auftrag.ReaStep;
import com.inet.helpdesk.components.editor.BaseEditor;
import com.inet.helpdesk.components.editor.EditorSearchAction;
import com.inet.helpdesk.components.editor.SimpleEditor;
import com.inet.helpdesk.core.components.FinalOperation;
import com.inet.helpdesk.core.control.PluginStepEditing;
import com.inet.helpdesk.core.provider.TicketProcessingDialog;
import com.inet.helpdesk.core.provider.TicketViewModelProvider;
import com.inet.helpdesk.db.DataEditHandler;
import com.inet.helpdesk.db.DbFieldValues;
import com.inet.helpdesk.dialogs.orderdata.AbstractTicketController;
import com.inet.helpdesk.dialogs.orderdata.TicketDialog;
import com.inet.helpdesk.dialogs.orderdata.TicketValues;
import com.inet.helpdesk.dialogs.orderdata.processing.HistoryDataFetcher;
import com.inet.helpdesk.dialogs.orderdata.processing.SendAction;
import com.inet.helpdesk.dialogs.orderdata.processing.StepWrapper;
import com.inet.helpdesk.dialogs.orderdata.processing.TicketProcessingAdapter;
import com.inet.helpdesk.dialogs.subdlgs.FieldContainer;
import com.inet.helpdesk.dialogs.subdlgs.NeueBearbeitungTab;
import com.inet.helpdesk.dialogs.workflow.Anwenden;
import com.inet.helpdesk.shared.util.UtilityFunctions;
import com.inet.helpdesk.usersearch.DbFieldValuesUserSearchPanelController;
import com.inet.helpdesk.util.CommandHandler;
import com.inet.helpdesk.util.DefaultAsyncWorker;
import com.inet.helpdesk.util.UserDataChangeListener;
import com.inet.html.InetHtmlDocument;
import com.inet.html.InetHtmlWriter;

import inet.ClosingMsgObserver;
import inet.HelpDeskClient;
import java.awt.event.ActionEvent;
import java.io.StringWriter;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.Document;

/**
 * Dialog for processing one ticket: its data, step history, ITIL links, e-mail and saving.
 */
public class Auftragsbearbeitung extends HelpDeskDialog implements ChangeListener, ListSelectionListener, TicketDialog,
                                                        TicketViewModelProvider, TicketProcessingDialog, UserDataChangeListener, DbFieldValuesUserSearchPanelController.NewUserCreator
{
  private AuftragsListe                            listDlg;
  private DataEditHandler                          userData;
  private MenuButton                               textBsteinBtn;
  private JMenuItem                                itilPublish;
  private JMenuItem                                itilRemovePublish;
  private JMenuItem                                aktionsFilter;
  private FieldContainer                           auftragsDaten;
  private Historie                                 historie;
  private SimpleEditor                             previewEditor;

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean handleDialogChange( boolean closeAction )
  {
    // The prompt is skipped within 500 ms of the time in ticketIn, and whenever nothing changed.
    // In both cases the caller may proceed.
    if( System.currentTimeMillis() - ticketIn > 500 && isChanged() ) // only ask if there are changes and more than 500 ms passed since ticketIn
    {
      // Only a closing action offers Cancel. Dismissing the box still returns CLOSED_OPTION, which
      // also aborts.
      int result = JOptionPane.showConfirmDialog( this, HelpDeskClient.getTranslation( "msgSave" ),
                                                  HelpDeskClient.getTranslation( "Speichern" ),
                                                  closeAction ? JOptionPane.YES_NO_CANCEL_OPTION : JOptionPane.YES_NO_OPTION );// close dialog YES_NO_CANCEL, other YES_NO
      ClosingMsgObserver.getInstance().noticeMsgBoxShown();
      if( result == JOptionPane.YES_OPTION )
      {
        int savedFlag = saveIntern( !closeAction, false, true );
        // A negative save result leaves the dialog as it is. A result of 1 on a non-closing change
        // also closes the dialog.
        if( savedFlag < 0 )
          return false; // cancel
        if( !closeAction && savedFlag == 1 )
        {
          handleDialogClose( true, true );
        }
      }
      else if( result == JOptionPane.NO_OPTION )
      {
        // Answering No discards the edits, so the next view starts from the saved state.
        resetToSaved();
      }
      else if( result == JOptionPane.CANCEL_OPTION || result == JOptionPane.CLOSED_OPTION )
      {
        return false;
      }
    }
    return true;
  }

  @Override
  public boolean isUserChangeable()
  {
    // Returning false keeps the user of this dialog fixed.
    return false;
  }

  private ImageIcon                          checked;
  private JPanel                             auftragsPanel;
  private JTabbedPane                        tab;
  private NeueBearbeitungTab                 bearbeitenTab;
  private AbstractButton                     zoomBtn;
  private long                               ticketIn;

  private boolean                            auftragsTabTextbausteinEnabled = false;
  private boolean                            filterAktiv                    = false;
  private boolean                            subOrdersFilter                = false;

  private Properties                         restoreProperties;
  private TicketValues                       activeData;
  private AbstractTicketController           controller;
  private List<PluginStepEditing>            stepChangesHandler;
  private Properties                         initialSettings;

  private TicketProcessingAdapter            ticketViewModel;

  /**
   * The save runs in a pool behind a lock pane. Plugin handlers are notified before the text is
   * written.
   */
  public void saveStep( final ReaStep step, final BaseEditor editor )
  {
    LockPane.callInPool( this, new DefaultAsyncWorker<Void, Void>( HelpDeskClient.getTranslation( "Speichern" ) + " ...", //
                                                                   false, this )
    {
      @Override
      public Void call() throws Exception
      {
        Document doc = editor.getEditor().getDocument();
        for( PluginStepEditing handler : stepChangesHandler )
          handler.stepUpdate( editor, activeData.getTicketId(), step.getReaId(), "Change_AufText".equals( step.getSaveCommand() ), this );
        // Three parameters in this order: stored text, HTML flag, step database reference.
        CommandHandler.PreparedStatementWrapper pst = getStartClass().getCommandHandler().getPreparedStatement( "HDS", step.getSaveCommand(), 3, false );
        try
        {
          String text = null;
          if( doc instanceof InetHtmlDocument )
          {
            Writer out = new StringWriter();
            // HTML documents are serialized without style spans; plain documents are stored as
            // their raw text.
            InetHtmlWriter writer = new InetHtmlWriter( out, doc.getDefaultRootElement() );
            writer.setAllowStyleSpan( false );
            writer.write();
            text = out.toString();
          }
          else
            text = doc.getText( 0, doc.getLength() );
          pst.setString( 1, text );
          step.setWas( text );
          boolean ishtml = editor.isHtml();
          pst.setBoolean( 2, ishtml );
          step.setHtml( ishtml );
          pst.setInt( 3, step.getDbReferenz() );

          pst.execute();

          // With option 4 the user's display name is written as last editor and text changes are
          // triggered; otherwise only indizieren runs. The first statement is closed before the
          // variable is reused, so the finally block closes the second one.
          if( getStartClass().isOptionSet( 4 ) )
          {
            int bid = activeData.getTicketId();
            try
            {
              pst.close();
            }
            catch( Throwable e )
            {
            }
            // Parameters are the editor's display name first, then the ticket id.
            pst = getStartClass().getCommandHandler().getPreparedStatement( "HDS", "letzterBearbeiterIndex", 2, false );

            pst.setString( 1, getStartClass().getUserDisplayName() );
            pst.setInt( 2, bid );
            pst.execute();

            if( listDlg != null )
              listDlg.setBearbeiter( bid, getStartClass().getUserDisplayName() );
            getStartClass().triggerTextChanges( bid );
          }
          else
            indizieren();
        }
        finally
        {
          try
          {
            pst.close();
          }
          catch( Throwable e )
          {
          }
        }
        return null;
      }

      @Override
      public void onSuccess( Void pst )
      {
        // Runs only after call finished without an exception.
        step.setText();
      }
    } );
  }

  @Override
  public void actionPerformed( ActionEvent evt )
  {
    String acc = evt.getActionCommand();

    if( "BUTTON_COMMIT".equals( acc ) )
    {
      commit( true );
    }
    else if( "BUTTON_OK".equals( acc ) || "BUTTON_CANCEL".equals( acc ) )
    {
      // Cancel passes true and OK passes false to the close handler.
      handleDialogClose( "BUTTON_CANCEL".equals( acc ), true );
    }
    else if( "Auftragsliste".equals( acc ) )
    {
      // The list opens only if the save prompt lets the dialog close.
      if( handleDialogChange( true ) )
        handleDialogClose( true, true );
    }
    else if( "undo".equals( acc ) )
    {
      reaktivieren();
    }
    else if( "Zoom".equals( acc ) )
    {
      // Ticket data fields are hidden while the zoom toggle is selected.
      auftragsDaten.setVisible( !( (JToggleButton)evt.getSource() ).isSelected() );
    }
    else if( "Suchen".equals( acc ) )
    {
      EditorSearchAction.ACTION.actionPerformed( new ActionEvent( historie.getTable(), ActionEvent.ACTION_FIRST, null ) );
    }
    else if( "ConvertTicketToArticle".equals( acc ) )
    {
      // Conversion is refused while edits are unsaved. The URL carries only the ticket id; ticket
      // 42 opens knowledgebase/newarticlefromticket/42 under the base URL in a new window.
      if( isChanged() )
      {
        // ticket has unsaved changes
        JOptionPane.showMessageDialog( this, HelpDeskClient.getTranslation( "ConvertTicketToArticleUnsaved" ) );
      }
      else
      {
        try
        {
          // open knowledge base article editor for this ticket
          getStartClass().getAppletContext().showDocument(
                  new URL( getStartClass().getBaseUrl(), "knowledgebase/newarticlefromticket/" + activeData.getTicketId().intValue() ), "_blank" );
        }
        catch( MalformedURLException e )
        {
          e.printStackTrace();
        }
      }
    }
    else if( "START_EDITING".equals( acc ) ) // Textbaustein aktivieren/deaktivieren
    {
      // Enabled only when the ticket state allows text changes and the button is currently off.
      if( textBsteinBtn != null && activeData.getTicketStateData().isTextChangeable() && !textBsteinBtn.isEnabled() ) // if not Textbaustein is currently enabled
      {
        auftragsTabTextbausteinEnabled = true;
        textBsteinBtn.setEnabled( auftragsTabTextbausteinEnabled );
      }
    }
    else if( "STOP_EDITING".equals( acc ) ) // Textbaustein aktivieren/deaktivieren
    {
      // Only acts while the ticket tab is shown. The button stays enabled if any other step, not
      // the event source, still has an editable editor.
      if( textBsteinBtn != null && auftragsPanel == tab.getSelectedComponent() )
      {
        //check if the "Bearbeiten-Button" should be enabled
        if( auftragsTabTextbausteinEnabled != textBsteinBtn.isEnabled() )
          textBsteinBtn.setEnabled( auftragsTabTextbausteinEnabled );

        if( textBsteinBtn.isEnabled() ) // if Textbaustein is currently enabled
        {
          auftragsTabTextbausteinEnabled = false;
          for( int n = 0; n < historie.getReaStepCount(); n++ )
          {
            ReaStep rstep = historie.getReaStep( n );
            if( rstep != evt.getSource() )
            {
              HistorieEditor stepEditor = rstep.getEditor();
              if( stepEditor != null && stepEditor.isEditable() )
              {
                auftragsTabTextbausteinEnabled = true;
                break;
              }
            }
          }
          textBsteinBtn.setEnabled( auftragsTabTextbausteinEnabled );
        }
      }
    }
    else if( "ReaStep_change".equals( acc ) )
    {
      // nothing to do for this command
    }
    else if( "ReaStep_save".equals( acc ) )
    {
      ReaStep step = (ReaStep)evt.getSource();
      saveStep( step, step.getEditor() );
    }
    else if( "neuFenster".equals( acc ) )
    {
      int aufid = activeData.getTicketId();

      // The same ticket opens in a new window with the current view settings, so zoom, tab and
      // expanded steps carry over.
      openOrder( aufid, ' ' + UtilityFunctions.getDisplayNameFor( userData.getField( TBLUSER_NAME ).getStringValue(), userData.getField( TBLUSER_NACH ).getStringValue(),
                                                                  userData.getField( TBLUSER_VOR ).getStringValue() ), true, getCurrentSettings() );
    }
    else if( "EmailUser".equals( acc ) || "EmailSendAll".equals( acc ) )
    {
      if( checkMandatoryFields( true ) )
      {
        final Email email = new Email( getStartClass(), "105", this, activeData.getTicketId(), activeData.getTicketStateData().isNewStepsHtml() );
        final boolean messageForAll = "EmailSendAll".equals( acc );
        FinalOperation after = new FinalOperation()
        {
          @Override
          public void everythingDone()
          {
            setEmailValues( email, messageForAll, null, SendAction.TYPE.ANSWER );
          }
        };
        // The key must be unique among open tabs, so "a" is appended until it is free. For ticket
        // 42 the keys are 105_42_, then 105_42_a, then 105_42_aa.
        String key = "105_" + activeData.getTicketId().intValue() + "_";
        while( getStartClass().getMainTabPanel().existsKey( key ) )
          key += "a";
        getStartClass().getMainTabPanel().openWindow( getWindowReferenz(), key, "#" + activeData.getTicketId() + " " + " E-Mail", email, after );
      }
    }
    else if( "BUTTON_MOVE_FIRST".equals( acc ) )
    {
      handleMoves( true, true );
    }
    else if( "BUTTON_MOVE_PREVIOUS".equals( acc ) )
    {
      handleMoves( false, false );
    }
    else if( "BUTTON_MOVE_NEXT".equals( acc ) )
    {
      handleMoves( true, false );
    }
    else if( "BUTTON_MOVE_LAST".equals( acc ) )
    {
      handleMoves( false, true );
    }
    else if( "ItilAdd".equals( acc ) )
    {
      // With relations counted but a master id of -1, the master is looked up first so the dialog
      // starts from it.
      if( activeData.getNumberOfItilRelations() > 0 && activeData.getItilMasterTicketId() == -1 )
      {
        activeData.setItilMasterTicketId( getStartClass().checkMasterAccess( activeData.getTicketId(), true ) );
      }
      ItilLinkIncidentToProblem ilitp = new ItilLinkIncidentToProblem( getStartClass(), this, activeData.getItilMasterTicketId() ); //popup dialog for master adding
      if( ilitp.okOption() )
      {
        int newValue = ilitp.selectionValue();
        if( activeData.getItilMasterTicketId() != newValue )
        {
          try
          {
            // Must be computed before the master id is overwritten. Only a ticket that had no
            // master, or no accessible relation, gets its state reset and the selection event
            // fired.
            boolean significantChange = activeData.getItilMasterTicketId() == -1 || activeData.getNumberOfAccessibleItilRelations() == 0;
            activeData.setItilMasterTicketId( newValue );
            // The version returned by the server is kept for later updates, and the relation
            // counts are set locally to match the new link.
            activeData.setServerUpdateVersion( getStartClass().linkIncidentToProblem( newValue, activeData.getTicketId() ) );
            activeData.setNumberOfItilRelations( 1 );
            activeData.setNumberOfAccessibleItilRelations( 1 );
            if( significantChange ) // If it is a significant change, reset the state
            {
              resetState();
              controller.fireTicketSelectionChangedEvent( activeData );
            }
          }
          catch( Exception er )
          {
            HelpDeskClient.stacktraceOut( er, Auftragsbearbeitung.class.getSimpleName(), getStartClass() );
          }
        }
      }
    }
    else if( "ItilRemove".equals( acc ) )
    {
      try
      {
        // After the link is removed, the counts drop to zero and the state is rebuilt before
        // listeners are told.
        activeData.setServerUpdateVersion( getStartClass().removeItilLinkToMaster( activeData.getTicketId() ) );
        activeData.setNumberOfItilRelations( 0 );
        activeData.setNumberOfAccessibleItilRelations( 0 );
        resetState();
        controller.fireTicketSelectionChangedEvent( activeData );
      }
      catch( Exception er )
      {
        HelpDeskClient.stacktraceOut( er, Auftragsbearbeitung.class.getSimpleName(), getStartClass() );
      }
    }
    else if( "ItilClear".equals( acc ) )
    {
      try
      {
        activeData.setServerUpdateVersion( getStartClass().clearAllLinksFromMaster( activeData.getTicketId() ) );
        activeData.setNumberOfItilRelations( 0 );
        activeData.setNumberOfAccessibleItilRelations( 0 );
        resetState();
        controller.fireTicketSelectionChangedEvent( activeData );
      }
      catch( Exception er )
      {
        HelpDeskClient.stacktraceOut( er, Auftragsbearbeitung.class.getSimpleName(), getStartClass() );
      }
    }
    else if( "ItilShowMaster".equals( acc ) )
    {
      showItilProblem();
    }
    else if( "ItilShow".equals( acc ) )
    {
      showItilAll();
    }
    else if( "ItilPublish".equals( acc ) )
    {
      CommandHandler.PreparedStatementWrapper pst = null;
      try
      {
        pst = getStartClass().getCommandHandler().getPreparedStatement( "HDS", "AddItilKnownProblems", 1, false );
        pst.setInt( 1, activeData.getTicketId() );

        pst.execute();
        // The publish menu items flip only after the statement ran.
        activeData.setPublishedItilMasterTicket( true );
        itilPublish.setEnabled( false );
        itilRemovePublish.setEnabled( true );
      }
      catch( Exception e )
      {
        HelpDeskClient.stacktraceOut( e, Auftragsbearbeitung.class.getSimpleName(), getStartClass() );
      }
      finally
      {

        try
        {
          pst.close();
        }
        catch( Throwable e )
        {
        }
      }
    }
    else if( "ItilRemovePublish".equals( acc ) )
    {
      getStartClass().removePublishedFlag( activeData.getTicketId() );
      activeData.setPublishedItilMasterTicket( false );
      itilPublish.setEnabled( true );
      itilRemovePublish.setEnabled( false );
    }
    else if( "ItilShowMorS".equals( acc ) ) // Buttonclick between Master and Slave
    {
      // A master ticket lists all its relations; any other ticket shows its problem.
      if( activeData.getItilType().isMasterType() )
      {
        showItilAll();
      }
      else
      {
        showItilProblem();
      }
    }
    else if( "BUTTON_HELP".equals( acc ) )
    {
      help();
    }
    else if( "154".equals( acc ) )
    {
      if( checkMandatoryFields( true ) )
        new Anwenden( getStartClass(), this, activeData.getTicketId() );
    }
    else if( "HistorieBenutzer".equals( acc ) )
    {
      getStartClass().getMainTabPanel().showSomeOrders( getWindowReferenz(), HelpDeskClient.getCombinedTranslation( "AnfragenZu", HelpDeskClient.getTranslation( "Users" ), getCurrentUserDisplayName() ),
                                                        getStartClass().getResourceIdVisibilitySQL(), 0, userData.getCurrentKey() );
    }
    else if( "etwas".equals( acc ) )
    {
      DbFieldValues kennung = getInternDataHandler().getField( TBLAUF_SPEZ );
      String etwasText = kennung.getStringValue().trim();
      if( etwasText.length() > 0 )
        getStartClass().getMainTabPanel().showSomeOrders( getWindowReferenz(), HelpDeskClient.getCombinedTranslation( "AnfragenZu", kennung.getLabelText(), etwasText ),
                                                          getStartClass().getResourceIdVisibilitySQL(), 1, "tblAuftraege.spezFeld Like '" + etwasText.replace( "'", "''" ) + "'" );
      else
        getStartClass().getMainTabPanel().showSomeOrders( getWindowReferenz(), HelpDeskClient.getCombinedTranslation( "AnfragenZu", kennung.getLabelText(), etwasText ),
                                                          getStartClass().getResourceIdVisibilitySQL(), 1, "(tblAuftraege.spezFeld Like '' OR tblAuftraege.spezFeld is null)" );
    }
    else if( "SplitAuf".equals( acc ) )
    {
      neuerAuftragUser();
    }
    else if( "JTAPI".equals( acc ) )
    {
      Bearbeitung.handleJtapiNewTicketRequest( getStartClass(), this );
    }
    else if( "jtapi".equals( acc ) )
    {
      if( handleDialogChange( true ) )
        Bearbeitung.handleJtapiShowTicketRequest( getStartClass(), this, null );
    }
    else if( "Vorschau".equals( acc ) )
    {
      // Preview text is filled only when the panel becomes visible.
      boolean newState = !previewEditor.isVisible();
      configPreviewPanel( newState );
      if( newState )
        setPreviewText();
    }
    else if( "AktFilter".equals( acc ) )
    { //Aktionenfilter
      // The filter state is stored as the user option "t" or "f", then the history is rebuilt
      // under it.
      filterAktiv = !filterAktiv;

      aktionsFilter.setIcon( filterAktiv ? checked : null );
      getStartClass().setUserOption( "AktFilter", filterAktiv ? "t" : "f" );
      showHistory();
    }
    else
    {
      HelpDeskClient.debugOut( this, "Unknown command: " + acc, true );
    }
  }

  /**
   * Drains the given list from its end, so the caller's list is empty afterwards. Steps whose rea
   * id is already present are skipped. The rest go before the first step with a smaller rea id,
   * keeping descending order. For example, inserting 5 into 9, 7, 3 gives 9, 7, 5, 3.
   */
  public void addSlaveInquirySteps( ArrayList<StepWrapper> inquirySteps )
  {
    while( inquirySteps.size() > 0 )
    {
      StepWrapper step = inquirySteps.remove( inquirySteps.size() - 1 );
      if( HistoryDataFetcher.findStep( step.getStep().getReaId(), activeData ) == null )
      {
        int lastPos = activeData.getStepCount() - 1;
        for( int n = 0; n <= lastPos; n++ )
        {
          ReaStep historyStep = activeData.getStepAt( n ).getStep();
          if( n == lastPos || historyStep.getReaId() < step.getStep().getReaId() )
          {
            activeData.addStep( n, step );
            break;
          }
        }
      }
    }
    showHistory();
  }

  public void filterReas( boolean mastersOnly )
  {
    // mastersOnly hides steps with bit 1 of their filter flag set.
    subOrdersFilter = mastersOnly;
    showHistory();
  }

  private void showHistory()
  {
    // Rebuilt from scratch, so steps filtered out earlier reappear once the filters allow them.
    historie.clear();
    for( int i = 0; i < activeData.getStepCount(); i++ )
    {
      ReaStep step = activeData.getStepAt( i ).getStep();
      if( canShow( step ) )
        historie.addReaStep( step );
    }
  }

  private boolean canShow( ReaStep theStep )
  {
    if( subOrdersFilter || filterAktiv )
    {
      // Bit 2 of the filter flag is required while the action filter is on, and bit 1 hides a step
      // while the sub-order filter is on. A flag of 3 therefore shows under the action filter
      // alone but hides once mastersOnly is set.
      if( filterAktiv && ( theStep.getFilterFlag() & 2 ) == 0 )
        return false;
      if( subOrdersFilter && ( theStep.getFilterFlag() & 1 ) != 0 )
        return false;
    }
    return true;
  }

  /**
   * The settings that may be backupped.
   * 
   * @return the settings.
   */
  private Properties getCurrentSettings()
  {
    // Keys are Zoom, TAB_INDEX, and one entry per expanded step keyed by its rea id; step 17
    // expanded gives "17" = "true". The edit tab adds its own entries.
    Properties props = new Properties();
    props.setProperty( "Zoom", String.valueOf( zoomBtn.isSelected() ) );
    props.setProperty( "TAB_INDEX", String.valueOf( tab.getSelectedIndex() ) );
    for( int n = 0; n < historie.getReaStepCount(); n++ )
    {
      ReaStep rstep = historie.getReaStep( n );
      if( rstep.isExpand() )
        props.setProperty( String.valueOf( rstep.getReaId() ), "true" );
    }
    bearbeitenTab.setPropertiesForRestore( props );
    return props;
  }

  private void setPropertiesForRestore( Properties props )
  {
    this.restoreProperties = props;
  }

  @Override
  public void resetToSaved()
  {
    // Restores the settings captured at load, drops data edits, returns to the first tab and
    // clears the view model.
    restoreSettings( initialSettings );
    getInternDataHandler().reset();
    tab.setSelectedIndex( 0 );
    ticketViewModel.reset( null );
  }

  @Override
  public boolean isChanged()
  {
    // && binds tighter than ||, so data-handler changes always count, while history edits or a
    // pending new step (any result other than -1) count only when the ticket state is fully
    // editable.
    return getInternDataHandler().isChanged() || activeData.getTicketStateData().isFullEditable() && ( historie.isChanged() || bearbeitenTab.newStepProduced( false ) != -1 );
  }

}
