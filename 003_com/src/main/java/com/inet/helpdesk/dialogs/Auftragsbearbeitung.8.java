package com.inet.helpdesk.dialogs;
import com.inet.helpdesk.components.ItilLinkIncidentToProblem;
import com.inet.helpdesk.components.MenuButton;
import com.inet.helpdesk.components.auftrag.Historie;
import com.inet.helpdesk.components.auftrag.HistorieEditor;
import com.inet.helpdesk.components.auftrag.ReaStep;
import com.inet.helpdesk.components.editor.EditorSearchAction;
import com.inet.helpdesk.components.editor.SimpleEditor;
import com.inet.helpdesk.core.components.FinalOperation;
import com.inet.helpdesk.core.provider.TicketProcessingDialog;
import com.inet.helpdesk.core.provider.TicketViewModelProvider;
import com.inet.helpdesk.db.CachedDataDisposer;
import com.inet.helpdesk.db.DataEditHandler;
import com.inet.helpdesk.db.DataObject;
import com.inet.helpdesk.db.DbFieldPanelAdapter;
import com.inet.helpdesk.db.DbFieldValues;
import com.inet.helpdesk.dialogs.orderdata.AbstractTicketController;
import com.inet.helpdesk.dialogs.orderdata.TicketDialog;
import com.inet.helpdesk.dialogs.orderdata.TicketValues;
import com.inet.helpdesk.dialogs.orderdata.model.UserModel;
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
import com.inet.helpdesk.util.UserDataChangeListener;
import inet.HelpDeskClient;
import java.awt.event.ActionEvent;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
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

/**
 * Dieser Dialog dient zum Bearbeiten eines Auftrages.
 */
public class Auftragsbearbeitung extends HelpDeskDialog
  implements ChangeListener, ListSelectionListener,
             TicketDialog, TicketViewModelProvider,
             TicketProcessingDialog, UserDataChangeListener,
             DbFieldValuesUserSearchPanelController.NewUserCreator
{

  private DataEditHandler userData;
  private MenuButton textBsteinBtn;
  private JMenuItem itilPublish;
  private JMenuItem itilRemovePublish;

  private JMenuItem aktionsFilter;
  private FieldContainer auftragsDaten;
  private Historie historie;
  private SimpleEditor previewEditor;
  private ImageIcon checked;

  private JPanel    auftragsPanel;
  private JTabbedPane tab;
  private NeueBearbeitungTab bearbeitenTab;
  private AbstractButton zoomBtn;


  private boolean auftragsTabTextbausteinEnabled = false;
  private boolean filterAktiv = false;
  private boolean subOrdersFilter = false;

  private Properties restoreProperties;

  private CachedDataDisposer cache;
  private TicketValues activeData;
  private AbstractTicketController controller;
  private Properties initialSettings;
  private TicketProcessingAdapter ticketViewModel;

  /**
   * Reacts on which button was pressed.
   * @param evt the action event
   * @see java.awt.event.ActionListener#actionPerformed
   */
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
      // Both buttons close the dialog. Only CANCEL passes true as the first argument.
      handleDialogClose( "BUTTON_CANCEL".equals( acc ), true );
    }
    else if( "Auftragsliste".equals( acc ) )
    {
      // The list is shown only if handleDialogChange allows leaving this ticket.
      if( handleDialogChange( true ) )
      {
        handleDialogClose( true, true );
      }
    }
    else
    {
      if( "undo".equals( acc ) )
      {
        reaktivieren();
      }
      else if( "Zoom".equals( acc ) )
      {
        // A selected zoom button hides the ticket data fields, leaving more room for the history.
        auftragsDaten.setVisible( !( ( JToggleButton )evt.getSource() ).isSelected() );
      }
      else if( "Suchen".equals( acc ) )
      {
        EditorSearchAction.ACTION.actionPerformed( new ActionEvent( historie.getTable(), ActionEvent.ACTION_PERFORMED, null ) );
      }
      else if( "ConvertTicketToArticle".equals( acc ) )
      {
        if( isChanged() )
        {
          JOptionPane.showMessageDialog( this, HelpDeskClient.getTranslation( "ConvertTicketToArticleUnsaved" ) );
        }
        else
        {
          try
          {
            // The target is resolved relative to the client's base URL with the ticket ID
            // appended, and opened in a new browser window.
            getStartClass().getAppletContext().showDocument( new URL( getStartClass().getBaseUrl(), "knowledgebase/newarticlefromticket/" + activeData.getTicketId().intValue() ), "_blank" );
          }
          catch( MalformedURLException e )
          {
            e.printStackTrace();
          }
        }
      }
      else if( "START_EDITING".equals( acc ) )
      {
        // ein Editor hat den Focus erhalten, Textbausteine aktivieren
        if( textBsteinBtn != null && activeData.getTicketStateData().isTextChangeable() && !textBsteinBtn.isEnabled() )
        {
          auftragsTabTextbausteinEnabled = true;
          textBsteinBtn.setEnabled( auftragsTabTextbausteinEnabled );
        }
      }
      else if( "STOP_EDITING".equals( acc ) )
      {
        // Editing in Editorfenster hat aufgehoert;
        if( textBsteinBtn == null || auftragsPanel != tab.getSelectedComponent() )
        {
          return;
        }

        // Wenn Button-Status veraendert wuerde...
        if( auftragsTabTextbausteinEnabled != textBsteinBtn.isEnabled() )
        {
          textBsteinBtn.setEnabled( auftragsTabTextbausteinEnabled );
        }

        // dann abarbeiten
        if( textBsteinBtn.isEnabled() )
        {
          auftragsTabTextbausteinEnabled = false;

          // Wenn keine Editoren mehr vorhanden, dann aus
          ReaStep rstep;
          // The step that sent STOP_EDITING is skipped. The button stays enabled only if some
          // other step still has an editable editor.
          for( int n = 0; n < historie.getReaStepCount(); n++ )
          {
            rstep = historie.getReaStep( n );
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
      else if( "ReaStep_change".equals( acc ) )
      {
        // nothing to do here
      }
      else if( "ReaStep_save".equals( acc ) )
      {
        ReaStep step = ( ReaStep )evt.getSource();
        saveStep( step, step.getEditor() );
      }
      // Get actual data of order and open new order with starterClass.
      else if( "neuFenster".equals( acc ) )
      {
        int aufid = activeData.getTicketId();
        openOrder( aufid, " " + UtilityFunctions.getDisplayNameFor(
          userData.getField( TBLUSER_NAME ).getStringValue(),
          userData.getField( TBLUSER_NACH ).getStringValue(),
          userData.getField( TBLUSER_VOR ).getStringValue() ),
                   true, getCurrentSettings() );
      }
      // open Email-Dialog.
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
          // Makes the tab key unique per open mail window for this ticket. For ticket 42 the keys
          // are "105_42_", then "105_42_a", then "105_42_aa".
          String key = "105_" + activeData.getTicketId().intValue() + "_";
          while( getStartClass().getMainTabPanel().existsKey( key ) )
          {
            key += "a";
          }
          getStartClass().getMainTabPanel().openWindow( getWindowReferenz(),
                                                        key, "#" + activeData.getTicketId() + "  E-Mail", email, after );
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
        // A master ID of -1 with relations counted means the master has not been looked up yet. It
        // is fetched from the server before the link dialog is opened.
        if( activeData.getNumberOfItilRelations() > 0 && activeData
          .getItilMasterTicketId() == -1 )
        {
          // Vorhanden, aber nicht gesetzt. Jetzt noch mal nachsehen.
          activeData.setItilMasterTicketId( getStartClass().checkMasterAccess( activeData.getTicketId(), true ) );
        }
        ItilLinkIncidentToProblem ilitp = new ItilLinkIncidentToProblem( getStartClass(), this, activeData
          .getItilMasterTicketId() );
        if( ilitp.okOption() )
        {
          int newValue = ilitp.selectionValue();
          if( activeData.getItilMasterTicketId() != newValue )
          {

            try
            {
              // This must be read before the new master ID is set, because it depends on the old
              // value. Only a first link, or a link where no related ticket was accessible,
              // triggers the full reset and selection event below.
              boolean significantChange = ( activeData.getItilMasterTicketId() == -1 || activeData
                .getNumberOfAccessibleItilRelations() == 0 );
              activeData.setItilMasterTicketId( newValue );
              activeData.setServerUpdateVersion( getStartClass().linkIncidentToProblem( newValue, activeData
                .getTicketId() ) );
              // After a successful link the ticket has exactly one relation, and it is accessible.
              activeData.setNumberOfItilRelations( 1 );
              activeData.setNumberOfAccessibleItilRelations( 1 );
              if( significantChange )
              {
                resetState();
                controller.fireTicketSelectionChangedEvent( activeData );
              }
            }
            catch( Exception er )
            {
              HelpDeskClient.stacktraceOut( er, "Auftragsbearbeitung", getStartClass() );
            }
          }
        }
      }
      else if( "ItilRemove".equals( acc ) )
      {
        try
        {
          // The server returns a new update version, which is stored so that later saves match the
          // server state.
          activeData.setServerUpdateVersion( getStartClass().removeItilLinkToMaster( activeData.getTicketId() ) );
          activeData.setNumberOfItilRelations( 0 );
          activeData.setNumberOfAccessibleItilRelations( 0 );
          resetState();
          controller.fireTicketSelectionChangedEvent( activeData );
        }
        catch( Exception er )
        {
          HelpDeskClient.stacktraceOut( er, "Auftragsbearbeitung", getStartClass() );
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
          HelpDeskClient.stacktraceOut( er, "Auftragsbearbeitung", getStartClass() );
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
          activeData.setPublishedItilMasterTicket( true );
          itilPublish.setEnabled( false );
          itilRemovePublish.setEnabled( true );
        }
        catch( Exception e )
        {
          HelpDeskClient.stacktraceOut( e, "Auftragsbearbeitung", getStartClass() );
        }
        finally
        {
          // Close is attempted even if the statement was never obtained. Anything it throws is
          // ignored, so the error already reported above is the one shown.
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
      else if( "ItilShowMorS".equals( acc ) )
      {
        // A master ticket lists all linked tickets. Any other ticket shows its problem.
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
        {
          new Anwenden( getStartClass(), this, activeData.getTicketId() );
        }
      }
      else if( "HistorieBenutzer".equals( acc ) )
      {
        // View requests of the given user.
        getStartClass().getMainTabPanel().showSomeOrders( getWindowReferenz(),
                                                          HelpDeskClient.getCombinedTranslation( "AnfragenZu", HelpDeskClient.getTranslation( "Users" ), getCurrentUserDisplayName() ),
                                                          getStartClass().getResourceIdVisibilitySQL(), 0, userData.getCurrentKey() );
      }
      else if( "etwas".equals( acc ) )
      {
        // liefert alle Auftraege, bei denen das Freifeld mit dem im Text uebereinstimmt
        DbFieldValues kennung = getInternDataHandler().getField( TBLAUF_SPEZ );
        // After trimming, text made only of blanks counts as empty and takes the branch that
        // matches empty or null fields.
        String etwasText = kennung.getStringValue().trim();
        if( etwasText.length() > 0 )
        {
          getStartClass().getMainTabPanel().showSomeOrders( getWindowReferenz(),
                                                            HelpDeskClient.getCombinedTranslation( "AnfragenZu", kennung.getLabelText(), etwasText ),
                                                            getStartClass().getResourceIdVisibilitySQL(), 1,
                                                            "tblAuftraege.spezFeld Like '" + etwasText.replace( "'", "''" ) + "'" );
        }
        else
        {
          // An empty field is stored either as an empty string or as NULL, so both are matched.
          getStartClass().getMainTabPanel()
            .showSomeOrders( getWindowReferenz(), HelpDeskClient.getCombinedTranslation( "AnfragenZu", kennung.getLabelText(), etwasText ),
                             getStartClass()
                               .getResourceIdVisibilitySQL(), 1,
                             "(tblAuftraege.spezFeld Like '' OR tblAuftraege.spezFeld is null)" );
        }
      }
      // an dieser Stelle soll ein Splitauftrag erzeugt werden.
      else if( "SplitAuf".equals( acc ) )
      {
        neuerAuftragUser();
      }
      // Ein neuer Auftrag wird ueber JTAPI erzeugt.
      else if( "JTAPI".equals( acc ) )
      {
        Bearbeitung.handleJtapiNewTicketRequest( getStartClass(), this );
      }
      else if( "jtapi".equals( acc ) )
      {
        if( handleDialogChange( true ) )
        {
          Bearbeitung.handleJtapiShowTicketRequest( getStartClass(), this, null );
        }
      }
      else if( "Vorschau".equals( acc ) )
      {
        boolean newState = !previewEditor.isVisible();
        configPreviewPanel( newState );
        // The preview text is rebuilt only when the panel becomes visible.
        if( newState )
        {
          setPreviewText();
        }
      }
      else if( "AktFilter".equals( acc ) )
      {
        filterAktiv = !filterAktiv;
        aktionsFilter.setIcon( filterAktiv ? checked : null );
        // The filter state is persisted as the user option "t" or "f" and applied to the history
        // at once.
        getStartClass().setUserOption( "AktFilter", filterAktiv ? "t" : "f" );
        showHistory();
      }
      else
      {
        HelpDeskClient.debugOut( this, "Unknown command: " + acc, true );
      }
    }
  }

  /**
   * If some slaves belonging to this master are known, add the steps.
   */
  public void addSlaveInquirySteps( ArrayList<StepWrapper> inquirySteps )
  {
    // The list is consumed from its end and is always empty afterwards. Steps whose rea ID is
    // already in the ticket are dropped, so passing the same slave steps twice adds nothing.
    while( inquirySteps.size() > 0 )
    {
      StepWrapper step = inquirySteps.remove( inquirySteps.size() - 1 );
      if( HistoryDataFetcher.findStep( step.getStep().getReaId(), activeData ) == null )
      {
        // Step nicht doppelt einfuegen.
        int lastPos = activeData.getStepCount() - 1;
        // Keeps the steps ordered by descending rea ID: the new step goes in front of the first
        // step with a smaller ID, or at the end if none is smaller. For example, inserting 7 into
        // 9, 5, 2 gives 9, 7, 5, 2.
        for( int n = 0; n <= lastPos; n++ )
        {
          ReaStep historyStep = activeData.getStepAt( n ).getStep();
          if( historyStep.getReaId() < step.getStep().getReaId() )
          {
            activeData.addStep( n, step );
            break;
          }
          if( n == lastPos )
          {
            activeData.addStep( step );
          }
        }
      }
    }
    showHistory();
  }

  public void filterReas( boolean mastersOnly )
  {
    subOrdersFilter = mastersOnly;
    showHistory();
  }

  private void showHistory()
  {
    historie.clear();
    for( int i = 0; i < activeData.getStepCount(); i++ )
    {
      ReaStep step = activeData.getStepAt( i ).getStep();
      if( canShow( step ) )
      {
        historie.addReaStep( step );
      }
    }
  }

  /**
   * Without either filter every step is shown. With both, a step must pass each of them.
   */
  private boolean canShow( ReaStep theStep )
  {
    // filter flag bit 2: shown by the action filter, bit 1: hidden by the sub order filter
    if( subOrdersFilter || filterAktiv )
    {
      if( filterAktiv && ( theStep.getFilterFlag() & 2 ) == 0 )
      {
        return false;
      }
      if( subOrdersFilter && ( theStep.getFilterFlag() & 1 ) != 0 )
      {
        return false;
      }
    }
    return true;
  }

  /**
   * Keys are "Zoom", "TAB_INDEX", each expanded rea ID as a decimal string, and "table.column" for
   * fields. restoreSettings reads the same keys back.
   */
  private Properties getCurrentSettings()
  {
    Properties props = new Properties();
    props.setProperty( "Zoom", String.valueOf( zoomBtn.isSelected() ) );
    props.setProperty( "TAB_INDEX", String.valueOf( tab.getSelectedIndex() ) );

    // Expandierte Step IDs.
    ReaStep rstep;
    for( int n = 0; n < historie.getReaStepCount(); n++ )
    {
      rstep = historie.getReaStep( n );
      if( rstep.isExpand() )
      {
        props.setProperty( String.valueOf( rstep.getReaId() ), "true" );
      }
    }
    bearbeitenTab.setPropertiesForRestore( props );

    // Felder, die geaendert wurden.
    DbFieldValues[] fields = auftragsDaten.getFields();
    DbFieldValues field;
    Object val;
    String name;
    for( DbFieldValues field1 : fields )
    {
      field = field1;
      // Only changed fields with a non-null value are stored. Unchanged fields keep what the
      // reopened ticket loads.
      if( field.isValueChanged() )
      {
        val = field.getValue();
        if( val != null )
        {
          name = field.getTableName() + '.' + field.getColumnName();

          switch( name )
          {
            case "tblBuendel.BunFeld1":
            case "tblBuendel.BunFeld2":
            case "tblBuendel.BunFeld3":
            case "tblBuendel.BunFeld4":
            case "tblAuftraege.spezFeld":
            case "tblAuftraege.DerBetreff":

            case "tblBuendel.SollZeit":
            case "tblAuftraege.UsrID":
              props.setProperty( name, val.toString() );
              break;

            case "tblAuftraege.BetID":
            case "tblAuftraege.KlaID":
            case "tblAuftraege.ItiID":
            case "tblAuftraege.PriID":
            case "tblAuftraege.ResID":
              DataObject dao = ( DataObject )val;
              // Lookup fields store the key of the selected object, so restoreSettings can parse
              // them back as an Integer.
              props.setProperty( name, dao != null ? String.valueOf( dao.getKeyValue() ) : "" );
              break;

            case "tblAuftraege.DeadlineZeit":
              Date date = ( Date )val;
              // Deadlines are stored as epoch milliseconds. For example, 1970-01-01T00:00:01Z is
              // stored as "1000".
              props.setProperty( name, date != null ? String.valueOf( ( date ).getTime() ) : "" );
              break;
          }
        }
      }
    }

    return props;
  }

  /**
   * Stores the properties for a later restore.
   *
   * @param props the settings to restore
   */
  private void setPropertiesForRestore( Properties props )
  {
    this.restoreProperties = props;
  }

  /**
   * Resets this dialog to the last saved state.
   */
  @Override
  public void resetToSaved()
  {
    // restoreSettings may select the saved tab, but the reset below always ends on the first tab.
    restoreSettings( initialSettings );
    getInternDataHandler().reset();
    tab.setSelectedIndex( 0 );
    ticketViewModel.reset( null );
  }

  @Override
  public boolean isChanged()
  {
    // History edits and a pending new step count as changes only while the ticket is fully
    // editable.
    return getInternDataHandler().isChanged()
      || ( activeData.getTicketStateData().isFullEditable() && ( historie.isChanged() || bearbeitenTab
      .newStepProduced( false ) != -1 ) );
  }

  private void restoreSettings( Properties props )
  {
    // Zoom Button.
    if( "true".equals( props.getProperty( "Zoom" ) ) )
    {
      // doClick toggles the button and fires the Zoom command, so the data fields are hidden as
      // well. The button ends up selected only if it was unselected before.
      zoomBtn.doClick();
    }

    // Selektiertes Tab.
    int index = Integer.parseInt( props.getProperty( "TAB_INDEX" ) );
    if( index > 0 )
    {
      tab.setSelectedIndex( index );
    }

    String val;
    // Felder.
    for( Object key : props.keySet() )
    {
      val = props.getProperty( key.toString() );

      switch( key.toString() )
      {
        case "tblBuendel.BunFeld1":
        case "tblBuendel.BunFeld2":
        case "tblBuendel.BunFeld3":
        case "tblBuendel.BunFeld4":
        case "tblAuftraege.spezFeld":
        case "tblAuftraege.DerBetreff":
          String[] name = HelpDeskDialog.getDBFieldIdentifier( key.toString() );
          getField( name ).setCurrentValue( val );
          break;

        case "tblBuendel.SollZeit":
        case "tblAuftraege.BetID":
        case "tblAuftraege.KlaID":
        case "tblAuftraege.ItiID":
        case "tblAuftraege.PriID":
        case "tblAuftraege.ResID":
          // These values were stored as integer strings. An empty string restores null, and the
          // field is marked changed so the value is saved.
          Integer value = null;
          if( val != null && val.length() > 0 )
          {
            value = new Integer( val );
          }
          name = HelpDeskDialog.getDBFieldIdentifier( key.toString() );
          DbFieldValues field = getField( name );
          field.setValue( value );
          field.setDataChanged( true );
          break;

        case "tblAuftraege.UsrID":
          // The value must be a user ID that is present in the cache, because it is parsed and
          // resolved here without a check.
          UserModel user = cache.getUser( new Integer( val ) );
          name = HelpDeskDialog.getDBFieldIdentifier( key.toString() );
          // The user field is a panel adapter. Besides the ID, its display text is set, so the
          // name is shown without another lookup.
          DbFieldPanelAdapter userSelection = ( DbFieldPanelAdapter )( Object )getField( name );
          userSelection.setInitialValue( user.getUsrId() );
          String displayName = UtilityFunctions.getDisplayNameFor( user.getUsername(), user.getSurname(), user.getFirstname() );
          userSelection.updateTextForObject( displayName );
          userSelection.setDataChanged( true );
          break;

        case "tblAuftraege.DeadlineZeit":
          Date date = null;
          if( val != null && val.length() > 0 )
          {
            // This reverses the epoch milliseconds written by getCurrentSettings. An empty value
            // clears the deadline.
            long time = Long.parseLong( val );
            date = new Date( time );
          }
          name = HelpDeskDialog.getDBFieldIdentifier( key.toString() );
          getField( name ).setCurrentValue( date );
          break;
      }
    }

    // Bearbeiten-Tab
    bearbeitenTab.restoreSettings( props );

    // Expandierte Reas
    int counter = 0;
    ReaStep rstep;
    for( int n = 0; n < historie.getReaStepCount(); n++ )
    {
      rstep = historie.getReaStep( n );
      if( "true".equals( props.getProperty( String.valueOf( rstep.getReaId() ) ) ) )
      {
        rstep.setExpand( true );
        counter++;
      }
    }
    // The table is laid out again only if at least one step was expanded.
    if( counter > 0 )
    {
      historie.getTable().revalidate();
    }
  }

}
