package com.inet.helpdesk.dialogs;
import com.inet.helpdesk.components.ControllerButtonPanel;
import com.inet.helpdesk.components.LinkedItemsPanel;
import com.inet.helpdesk.components.MenuButton;
import com.inet.helpdesk.components.SubWindow;
import com.inet.helpdesk.components.auftrag.Historie;
import com.inet.helpdesk.components.auftrag.ReaStep;
import com.inet.helpdesk.components.editor.EditorSearchAction;
import com.inet.helpdesk.core.OpenEmailDialogListener;
import com.inet.helpdesk.core.components.DialogBase;
import com.inet.helpdesk.core.components.FinalOperation;
import com.inet.helpdesk.core.control.DataChangeListenerContext;
import com.inet.helpdesk.core.model.ActionModel;
import com.inet.helpdesk.core.provider.TicketProcessingDialog;
import com.inet.helpdesk.core.provider.TicketViewModelProvider;
import com.inet.helpdesk.db.DataEditHandler;
import com.inet.helpdesk.dialogs.orderdata.AbstractTicketController;
import com.inet.helpdesk.dialogs.orderdata.TicketDialog;
import com.inet.helpdesk.dialogs.orderdata.TicketValues;
import com.inet.helpdesk.dialogs.orderdata.model.TicketDataModel;
import com.inet.helpdesk.dialogs.orderdata.model.TicketProcessingModelImpl;
import com.inet.helpdesk.dialogs.orderdata.processing.RegisterKeyActions;
import com.inet.helpdesk.dialogs.orderdata.processing.SendAction;
import com.inet.helpdesk.dialogs.orderdata.processing.StepWrapper;
import com.inet.helpdesk.dialogs.orderdata.processing.TicketAccessInfo;
import com.inet.helpdesk.dialogs.orderdata.processing.Ticketloader;
import com.inet.helpdesk.dialogs.orderdata.ticketlist.TicketBuilder;
import com.inet.helpdesk.dialogs.subdlgs.NeueBearbeitungTab;
import com.inet.helpdesk.loader.TicketReferences;
import com.inet.helpdesk.plugin.ClientComponentFactory;
import com.inet.helpdesk.plugin.InjectableInstance;
import com.inet.helpdesk.plugin.TicketDialogHandler;
import com.inet.helpdesk.plugin.extensionpoint.OpenEmailDialogListenerExtension;
import com.inet.helpdesk.usersearch.DbFieldValuesUserSearchPanelController;
import com.inet.helpdesk.util.EmailAddressHandler;
import com.inet.helpdesk.util.UserDataChangeListener;
import com.inet.helpdesk.util.UtilFunctions;
import inet.HelpDeskClient;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionListener;

/**
* Dialog for editing a helpdesk ticket.
*/
@SuppressWarnings("serial")
public class Auftragsbearbeitung extends HelpDeskDialog implements ChangeListener, ListSelectionListener, TicketDialog, TicketViewModelProvider,
                                                                   TicketProcessingDialog, UserDataChangeListener, DbFieldValuesUserSearchPanelController.NewUserCreator
{
  private static Logger logger = Logger.getLogger(Auftragsbearbeitung.class.getName());

  /**
   * isTextStep rejects any action ID listed here, whatever its text.
   */
  public static final int[] KEIN_TEXT =
  { -32, -16, -15, -14, -13, -10, -5, -1, -17, 3, -31, -26, -28, -29, -30, -27, 5, 6, -6,
    -22 };

  private Bearbeitung parent;

  private AuftragsListe listDlg;

  private ControllerButtonPanel navigationAndMainButtonPanel;

  private DataEditHandler userData;

  private MenuButton textBsteinBtn;

  private LinkedItemsPanel bundleSlaves;

  private Historie historie;

  private JTabbedPane tab;

  private NeueBearbeitungTab bearbeitenTab;

  private Ticketloader loader;

  private TicketValues activeData;

  private AbstractTicketController controller;

  private DataChangeListenerContext dataChangeListenerContext = new DataChangeListenerContext();

  // *********************************
  // code which controls the detail panes

  /**
   * Ermittle den Workflow-Schritt der beim Anlegen eines Eintrages benutzt werden kann.
   * 
   * @return Workflow-Schritt mit Text
   */
  protected ReaStep getTextStep()
  {
    for( int n = 0; n < historie.getReaStepCount(); n++ )
    {
      ReaStep rstep = historie.getReaStep( n );
      String txt = rstep.getWas();

      if( rstep.isExpandable() && ( txt != null ) && ( txt.length() > 0 ) )
      {
        return rstep;
      }
    }

    // If no expandable step has text, the first step is used, and it may have no text.
    return historie.getReaStep( 0 );
  }

  /**
   * Teilt den Auftrag nach Rückfrage auf, indem ein neuer Auftrag mit den Daten dieses Auftrags angelegt wird.
   */
  private void neuerAuftragUser()
  {
    // 0 is JOptionPane.YES_OPTION.
    if( 0 == JOptionPane.showConfirmDialog( this, HelpDeskClient.getCombinedTranslation( "msgAufTeilen", "" + activeData.getTicketId() ), HelpDeskClient.getTranslation( "AuftragSplit" ), JOptionPane.YES_NO_OPTION ) )
    {
      ReaStep auftragStep = getTextStep();

      TicketProcessingModelImpl ticket = TicketBuilder.getTicketFromData( getStartClass(), activeData.getOwnerID(), activeData.getCurrentResourceId(),
                                                                              getInternDataHandler().getField( TBLAUF_SUBJ ).getStringValue(), auftragStep.getWas(), auftragStep.isHtml(),
                                                                              getInternDataHandler().getField( TBLAUF_SPEZ ).getStringValue(), getInternDataHandler().getField( TBLAUF_KATEG ).getIntValue(),
                                                                              activeData.getCurrentPriority(), getInternDataHandler().getResultSetInt( "KlaID", 0 ),
                                                                              getInternDataHandler().getResultSetInt( "ItiID", 0 ) );

      TicketDataModel ticketData = ticket.getData();
      ticketData.setDeadline( (Date)getInternDataHandler().getResultSetObject( TBLAUF_DEADL[ 1 ], null ) );

      ticketData.setCustomizationField1( getInternDataHandler().getField( TBLBUN_BUN1 ).getStringValue() );
      ticketData.setCustomizationField2( getInternDataHandler().getField( TBLBUN_BUN2 ).getStringValue() );
      ticketData.setCustomizationField3( getInternDataHandler().getField( TBLBUN_BUN3 ).getStringValue() );
      ticketData.setCustomizationField4( getInternDataHandler().getField( TBLBUN_BUN4 ).getStringValue() );

      ticket.setDuplicate( true );

      try
      {
        // The new ticket is given the current ticket ID and the chosen step's ID. Any failure, not
        // just SQL errors, is shown to the user and logged.
        getStartClass().getMainTabPanel().neuerAuftrag( getName(), ticket, activeData.getTicketId().intValue(), auftragStep.getReaId() );
      }
      catch( Throwable sqlex )
      {
        JOptionPane.showMessageDialog( this, UtilFunctions.getMessageFromError( sqlex ), HelpDeskClient.getTranslation( "Fehler" ), JOptionPane.ERROR_MESSAGE );
        HelpDeskClient.stacktraceOut( sqlex, "Auftragsbearbeitung", getStartClass() );
      }
    }
  }

  /**
   * Öffnet den Auftrag in einem neuen Dialog. Nach dem vollständigen Öffnen wird der Auftrag geladen und
   * wenn notwendig werden die Properties hinterher gesetzt
   * 
   * @param value der Eintrag wird geladen
   * @param appendMessage Text welcher an den Fenstertitel angefügt wird
   * @param saveQuestion es wird eine Abfrage bzgl Speichern angezeigt
   * @param props Properties welche an den Dialog gegeben werden sollen wenn er vollständig geöffnet ist
   */
  private void openOrder( int value, String appendMessage, boolean saveQuestion, final Properties props )
  {
    TicketReferences tickRef = getStartClass().getMainTabPanel().getTicketReferences( value );
    // The new dialog is created and registered with the ticket reference before the current dialog
    // may be closed below.
    final Auftragsbearbeitung auftragsPanel = new Auftragsbearbeitung( null, getStartClass(), "101" );
    if( tickRef != null )
    {
      tickRef.setTicketDlg( auftragsPanel );
    }

    if( saveQuestion )
    {
      if( historie.isChanged() )
      {
        if( JOptionPane.showConfirmDialog( this, HelpDeskClient.getTranslation( "msgSave" ), HelpDeskClient.getTranslation( "Speichern" ), JOptionPane.YES_NO_OPTION ) == 0 )
          historie.saveAll();
      }
      // When asked to, the current dialog is closed after the optional save, before the new window
      // opens.
      handleDialogClose( true, true );
    }

    final String orderKey = "101_" + value;

    auftragsPanel.setListDlg( listDlg );

    FinalOperation after = new FinalOperation(){
      public void everythingDone()
      {
        // Loading waits until the window is fully open. The properties are applied last, so the
        // load and activation don't overwrite the restored state.
        auftragsPanel.loadTicket( value, true );
        auftragsPanel.dialogActionImpl( 0 );
        if( props != null )
        {
          auftragsPanel.setPropertiesForRestore( props );
        }
      }
    };

    getStartClass().getMainTabPanel().openWindow( getWindowReferenz(), orderKey, "#" + value + appendMessage, auftragsPanel, after );
  }

  /**
   * Öffne Master-Ticket der ITIL-Verlinkung.
   */
  private void showItilProblem()
  {
    // -1 means the master ID is not known yet. It is fetched once and cached in the ticket data.
    if( activeData.getItilMasterTicketId() == -1 )
    {
      activeData.setItilMasterTicketId( getStartClass().checkMasterAccess( activeData.getTicketId(), true ) );
    }

    if( !getStartClass().getMainTabPanel().tryToShowOrderDialog( activeData.getItilMasterTicketId() ) )
    {
      openOrder( activeData.getItilMasterTicketId(), "", false, null );
    }

  }

  /**
   * Öffne ITIL-Verlinkung.
   */
  private void showItilAll()
  {
    // The master ID is resolved in this order: the own ID for a master ticket, then the cached
    // master ID, then a server query. The query result is not cached here.
    int master = activeData.getItilType().isMasterType() ? activeData.getTicketId().intValue() : activeData.getItilMasterTicketId() != -1 ? activeData.getItilMasterTicketId()
        : getStartClass().checkMasterAccess( activeData.getTicketId().intValue(), true );
    if( parent != null )
      parent.showItilOrders( master );
    else
      getStartClass().getMainTabPanel().showItilOrders( master );
  }

  /**
   * setzt alle notwendigen Werte im Email Dialog
   * 
   * @param email Referenz des Emailframes
   * @param all und zwar mit allen?
   * @param referencedStep ReaStep, dessen Email als Relation verwendet wird
   * @param type TYPE action for referenced step
   */
  @SuppressWarnings({ "unchecked", "rawtypes" })
  public void setEmailValues( Email email, boolean all, ReaStep referencedStep, SendAction.TYPE type )
  {
    ArrayList<String> an = null;
    ArrayList<String> cc = null;
    ArrayList<String> bcc = null;

    Vector<ReaStep> reas = new Vector<ReaStep>();

    // The trimmed owner address is also used further down to take the owner out of BCC.
    String userEM = userData.getField( TBLUSER_EMAIL ).getStringValue().trim();
    String betreff = getInternDataHandler().getField( TBLAUF_SUBJ ).getStringValue();

    an = EmailAddressHandler.getAddresses( an, userEM );

    if( bundleSlaves.isVisible() )
    {
      for( int i = 0; i < bundleSlaves.getTicketLinkCount(); i++ )
      {
        an = EmailAddressHandler.getAddresses( an, bundleSlaves.getLinkAddress( i ) );
      }
    }

    // *** Beachte notizen keine TEXT-Felder haben
    for( int n = 0; n < historie.getReaStepCount(); n++ )
    {
      ReaStep rstep = historie.getReaStep( n );
      // Skipped steps add neither addresses nor preview entries.
      if( rstep.getAktion().getActionId() == -14 )
        continue;

      // The sender of each step goes into To, so a reply reaches everyone who wrote.
      an = EmailAddressHandler.getAddresses( an, rstep.getEmailAbsender() );
      bcc = EmailAddressHandler.getAddresses( bcc, rstep.getEmailBCC() );
      an = EmailAddressHandler.getAddresses( an, rstep.getEmailAn() );
      cc = EmailAddressHandler.getAddresses( cc, rstep.getEmailCC() );

      // *** just save emails with TEXT
      if( isTextStep( rstep.getAktion().getActionId(), rstep.getWas() ) )
      {
        // *** the inquiry step with a recipient is shown with the ticket subject as description
        if( rstep.getReaId() == activeData.getInquiryId() && rstep.getEmailAn() != null && rstep.getEmailAn().length() > 5 )
        {
          // The clone keeps the step held by the history unchanged; only the preview copy gets the
          // subject as description.
          rstep = rstep.clone();
          rstep.setDescription( betreff );
        }
        reas.add( rstep );
      }
    }

    // *** Lösche den Eigentümer aus der kopie
    if( bcc != null && userEM != null && userEM.length() > 9 )
    {
      // The owner is removed only if the address is longer than 9 characters, and only its first
      // occurrence in BCC.
      int index = bcc.indexOf( userEM );
      if( index > -1 )
        bcc.remove( index );
    }

    // This makes sure To is a list before it is deduplicated and copied.
    if( an == null )
    {
      an = new ArrayList<String>();
    }

    // These calls pair BCC, To and CC with each other. The argument order decides which list keeps
    // an address found in both.
    EmailAddressHandler.removeDoubles( bcc, an );
    EmailAddressHandler.removeDoubles( bcc, cc );
    EmailAddressHandler.removeDoubles( an, cc );

    // This is a snapshot of To taken before the listeners run. Their extra addresses are compared
    // against it, not against CC or BCC.
    final ArrayList<String> origAn = new ArrayList<String>();
    origAn.addAll( an );

    email.getPreview().setPreview( reas, referencedStep );
    // The collected To, CC and BCC lists are applied only when no step is referenced. Otherwise
    // setReferencedStep takes over subject and type.
    if( referencedStep == null )
    {
      email.setBetreff( betreff, getInternDataHandler().getField( TBLAUF_KATEG ).getStringValue(), (String)getInternDataHandler().getResultSetObject( "EmailEingang", "" ) );
      email.setAddresses( userEM, an, cc, bcc, all );
    }
    else
    {
      email.setReferencedStep( referencedStep, betreff, getInternDataHandler().getField( TBLAUF_KATEG ).getStringValue(), type );
    }
    email.setList( listDlg );

    ClientComponentFactory factory = getStartClass().createLazyComponentFactory( new InjectableInstance[0] );
    List<OpenEmailDialogListener> listeners = factory.createInstances( OpenEmailDialogListenerExtension.class, OpenEmailDialogListener.class );
    ArrayList<String> additionalAn = new ArrayList<String>();
    ArrayList<String> additionalCC = new ArrayList<String>();
    ArrayList<String> additionalBCC = new ArrayList<String>();

    for( OpenEmailDialogListener l : listeners )
    {
      // Each listener may add to the three lists and gets every field value of the ticket.
      l.openingEmailDialog( additionalAn, additionalCC, additionalBCC, getAllFieldValues( false ) );
    }

    // Remove doubles against the original TO addresses
    EmailAddressHandler.removeDoubles( origAn, additionalAn );
    EmailAddressHandler.removeDoubles( origAn, additionalCC );
    EmailAddressHandler.removeDoubles( origAn, additionalBCC );

    // Remove doubles against the additional BCC addresses
    EmailAddressHandler.removeDoubles( additionalBCC, additionalAn );
    EmailAddressHandler.removeDoubles( additionalBCC, additionalCC );

    // Remove doubles between the additional TO and CC addresses
    EmailAddressHandler.removeDoubles( additionalAn, additionalCC );

    // Leave out duplcations
    additionalAn = new ArrayList<String>( new HashSet( additionalAn ) );
    // Like To above, the HashSet copy removes repeated addresses but does not keep their order.
    additionalCC = new ArrayList<String>( new HashSet( additionalCC ) );
    additionalBCC = new ArrayList<String>( new HashSet( additionalBCC ) );

    // Empty lists are not passed on to the dialog.
    if( additionalAn.size() > 0 )
    {
      email.addAdditionalAddressesToAn( additionalAn );
    }
    if( additionalCC.size() > 0 )
    {
      email.addAdditionalAddressesToCC( additionalCC );
    }
    if( additionalBCC.size() > 0 )
    {
      email.addAdditionalAddressesToBCC( additionalBCC );
    }

  }

  /**
   * prüft ob diese Zeile ein Text-Eintrag ist.<br>
   * Hinweis: Texte mit weniger als 5 Zeichen gelten nicht als Text-Eintrag
   * 
   * @param id Auftragsaktion Identifier
   * @param str ein Eintrag
   * @return Ist dies ein echter Text?
   */
  public static boolean isTextStep( int id, String str )
  {
    if( str == null || str.length() < 5 )
      return false;
    else
      return UtilFunctions.isOnPosition( id, KEIN_TEXT ) == -1;
  }

  //
  // ************************************

  public void setWindowReferenz( final SubWindow subw )
  {
    super.setWindowReferenz( subw );
    RegisterKeyActions.registerFrameActions( subw.getRootPane().getActionMap(), subw.getRootPane().getInputMap( JComponent.WHEN_IN_FOCUSED_WINDOW ), this );
  }

  public void dialogActionImpl( int typ )
  {
    if( typ == 0 )
    {
      // Type 0 refreshes the preview layout, the messages and the toolbar state. Every other type
      // only hides the editor search dialog.
      configPreviewPanel( "true".equals( getStartClass().getUserOption( "BeSplitVis" ) ) );
      checkMessages();

      getStartClass().getMainTabPanel().setButtonState( getPossibleActions() );
    }
    else
    {
      EditorSearchAction.ACTION.hideSearchDialog();
    }
  }

  protected static void addToKey( Properties list, String keyvalue )
  {
    String valueString = list.getProperty( "DIALOG101" );
    if( ( valueString == null ) || ( valueString.length() == 0 ) )
    {
      list.put( "DIALOG101", keyvalue );
    }
    else
    {
      // The value is only appended if it is not already an exact comma-separated entry. For
      // example, with "12,34", adding "3" gives "12,34,3", while adding "34" leaves it unchanged.
      if( !( valueString.equals( keyvalue ) || valueString.startsWith( keyvalue + "," ) || valueString.endsWith( "," + keyvalue ) || ( valueString.indexOf( ',' + keyvalue + ',' ) > -1 ) ) )
      {
        list.put( "DIALOG101", valueString + "," + keyvalue );
      }
    }
  }

  protected int getVersion()
  {
    // This returns -1 whenever there is no usable ticket data.
    return activeData != null && activeData.isUseable() ? activeData.getServerUpdateVersion() : -1;
  }

  public void getLabelOwnership()
  {
    navigationAndMainButtonPanel.setCurrentLabelOwner( this );
  }

  /**
   * bringe in die Liste mit ein das sich ein Benutzer acuh für dieses Ticket interessiert, wenn es
   * ein Master-Ticket ist.
   * 
   * @param list second list
   */
  public void timeProcessPut( Properties list )
  {
    // Only master tickets are registered for tracking, and timeProcessGet likewise handles only
    // master tickets.
    if( activeData != null && activeData.isUseable() && activeData.getTicketStateData().isMasterTicket() )
    {
      addToKey( list, activeData.getTicketId().toString() );
    }
  }

  /**
   * Antwort aus der zeitlichen Verfolgung
   * 
   * @param answers Antwortliste
   */
  public void timeProcessGet( Properties answers )
  {
    if( activeData != null && activeData.isUseable() )
    {
      if( activeData.getTicketStateData().isMasterTicket() )
      {
        String information = answers.getProperty( activeData.getTicketId().toString() );
        // A missing server answer is only logged. validatePosition() below still runs when there
        // is a parent.
        if( information == null )
        {
          HelpDeskClient.debugOut( this, "ERROR no Server-Information: " + activeData.getTicketId(), true );
        }
        else
        {
          TicketAccessInfo tai = new TicketAccessInfo( information );
          String labText = navigationAndMainButtonPanel.getInfoLabel().getText();
          // The "opened by" text is shown only if more than one occupant exists and the status is
          // below 300. Otherwise a non-empty label is cleared, except for live support tickets.
          if( tai.getOccupantCount() > 1 && activeData.getCurrentStatus() < 300 )
          {
            String str = HelpDeskClient.getCombinedTranslation( "TicketOpenLab", tai.getDisplayString() );

            if( !str.equals( labText ) && !activeData.getTicketStateData().isLiveSupport() )
            {
              navigationAndMainButtonPanel.setInfoText( str, this );
            }
          }
          else if( labText.length() > 0 && !activeData.getTicketStateData().isLiveSupport() )
          {
            getLabelOwnership();
            navigationAndMainButtonPanel.setInfoText( "" );
          }
          // nothing changed: no further processing necessary
          if( tai.gotWriteAccess() == activeData.getTicketStateData().isTicketOwned() && ( activeData.getServerUpdateVersion() == tai.getTicketVersion()
              || activeData.getServerUpdateVersion() == -2
              || ( tai.getTicketVersion() == 0 && activeData.getServerUpdateVersion() > tai.getTicketVersion() && activeData.getTicketStateData().isTicketOwned() ) )

          )
          {
            // This early return also skips storing the server version and validatePosition(), so
            // the local version stays as it was. It is taken when write access matches the owned
            // flag and the versions agree, when the local version is -2, or when the server
            // reports 0 for an owned ticket whose local version is higher.
            return;
          }

          // did the internal change result in a change of the current version?
          if( tai.getLastChangedById() == getStartClass().getSessionOwner().getUsrId() && activeData.isServerNotified() )
          {
            activeData.setInternalUpdate( true );
          }

          // ticket is open by other users without write access for this user
          if( !tai.gotWriteAccess() && activeData.getServerUpdateVersion() == -1 && activeData.getTicketStateData().isEditableStatus() )
          {
            activeData.getTicketStateData().setMessage( HelpDeskClient.getCombinedTranslation( "TicketOpen", tai.getOtherOccupants() ), "Information" );
          }

          // write access was granted but the ticket is not yet marked as owned
          else if( tai.gotWriteAccess() && !activeData.getTicketStateData().isTicketOwned() )
          {
            activeData.getTicketStateData().setTicketOwned( true );

            if( activeData.allDataAvailable() )
            {
              if( !activeData.getTicketStateData().isTextChangeable() )
              {
                // This is recomputed only while the flag is false, so it is never reset to false
                // here.
                activeData.getTicketStateData().setTextChangeable( getStartClass().isTextEditable( activeData.getCurrentStatus(), activeData.getCurrentResourceId() ) );
              }
              resetState();
              navigationAndMainButtonPanel.showDefaultInfo();
              controller.fireTicketSelectionChangedEvent( activeData );
            }
          }

          if( activeData.allDataAvailable() )
          {
            // mark the version change as ignorable if the server reports it for this ticket and version
            String internal = answers.getProperty( "IGNOREABLE_VERSION_CHANGE" );
            if( internal != null )
            {
              int[] identifiers = UtilFunctions.konvertKommaSeperatedStringToIntArray( internal );
              // The server value must hold exactly three numbers: ticket ID, local version and
              // server version. For example, "42,7,8" marks the change as ignorable only for
              // ticket 42 moving from version 7 to 8.
              if( identifiers.length == 3 && identifiers[ 0 ] == activeData.getTicketId().intValue() && identifiers[ 1 ] == activeData.getServerUpdateVersion()
                  && identifiers[ 2 ] == tai.getTicketVersion() )
              {
                activeData.getTicketStateData().setIgnorableChange( true );
              }
            }

            // A reload is considered only once a real local version is known (greater than -1) and
            // the server's version is newer. For example, local 7 and server 8 triggers it, but
            // local -1 never does.
            if( activeData.getServerUpdateVersion() > -1 && tai.getTicketVersion() > activeData.getServerUpdateVersion() )
            { // external modifications?
              if( activeData.reloadNecessary() && activeData.isUseable() )
              {
                loader.updateTicketFromExternal( activeData );
              }
            }
          }
          // This must run after the comparison in the reload check above, because that check reads
          // the old local version. Storing the new one first would hide every external change.
          activeData.setServerUpdateVersion( tai.getTicketVersion() );
        }

        if( parent != null )
        {
          validatePosition();
        }
      }
    }
  }

  /**
   * Wird aufgerufen, wenn externe Änderungen am Ticket geladen wurden.
   */
  public void externalUpdateDone()
  {
    updateTicketHistory();
    // aktualisiere die offenen Email-Dialoge dieses Tickets
    TicketDialogHandler tdh = getStartClass().getMainTabPanel().getTicketReferenceHandler();
    ArrayList<DialogBase> mailDlgs = tdh.getEmailDialog( activeData.getTicketId() );
    if( mailDlgs != null )
    {
      for( int i = 0; i < mailDlgs.size(); i++ )
      {
        if( mailDlgs.get( i ) instanceof Email )
        {
          ( (Email)mailDlgs.get( i ) ).updateReaSteps( activeData );
        }
      }
    }

    // The loaded data is applied again only when the user can't write or has no unsaved changes,
    // so local edits are not overwritten by the external update.
    if( !activeData.getTicketStateData().hasWriteAccess() || !isChanged() )
    {
      configurationLoaded( activeData );
    }

    // *** Meldungen
    String     title   = HelpDeskClient.getTranslation( "msgNotAktTit" ) + activeData.getTicketId();
    int        changes = activeData.flushExternalUpdateFlags();
    // The bits are checked in a fixed order and only the first one set is handled. With changes =
    // 6, only the user data is reposted and its message shown, and the ticket data repost for bit
    // 4 is skipped.
    if( ( changes & 1 ) != 0 )
    {
      // The step at index 0 supplies the action name shown in the message.
      StepWrapper lastStep = activeData.getStepAt( 0 );
      ActionModel act = lastStep.getStep().getAktion();
      activeData.getTicketStateData().setMessage( HelpDeskClient.getCombinedTranslation( "msgNotAkt",
                                                                             HelpDeskClient.getTranslation( "msgNotAktAktion" ) + act.getName() )
                    , title );

    }
    else if( ( changes & 2 ) != 0 )
    {
      try
      {
        userData.postChange( userData.getSuccess() );
      }
      catch( Exception ex )
      {
        HelpDeskClient.stacktraceOut( ex, "Auftragsbearbeitung", getStartClass() );
      }
      activeData.getTicketStateData().setMessage( HelpDeskClient.getCombinedTranslation( "msgNotAkt", HelpDeskClient.getTranslation( "msgNotAktBenutzer" ) ), title );
    }
    else if( ( changes & 4 ) != 0 )
    {
      try
      {
        getInternDataHandler().postChange( getInternDataHandler().getSuccess() );
      }
      catch( Exception ex )
      {
        HelpDeskClient.stacktraceOut( ex, "Auftragsbearbeitung", getStartClass() );
      }
      activeData.getTicketStateData().setMessage( HelpDeskClient.getCombinedTranslation( "msgNotAkt", HelpDeskClient.getTranslation( "msgNotAktAuftrag" ) ), title );
    }
    else
    {
      logger.log( Level.INFO, "unnecessary  reload " + activeData.getTicketId() );
    }

    checkMessages();
    // The ignorable flag is cleared after every external update, so it covers only the single
    // version change it was set for.
    activeData.getTicketStateData().setIgnorableChange( false );
  }

  /**
   * daten geladen und instanziert und bereit für das anzeigen
   * 
   * @param loaded die geladenen Werte
   */
  public void configurationLoaded( TicketValues loaded )
  {
    // The identity check drops results for any TicketValues instance other than the active one,
    // for example a load that finishes after the dialog has moved to another ticket.
    if( loaded.isUseable() && activeData == loaded )
    {
      try
      {
        getInternDataHandler().postChange( getInternDataHandler().getSuccess() );
        userData.postChange( userData.getSuccess() );

        resetUserInfos();
        controller.fireTicketSelectionChangedEvent( activeData );

        dataChangeListenerContext.notifyDataChange();
      }
      catch( Exception ex )
      {
        HelpDeskClient.stacktraceOut( ex, "Auftragsbearbeitung", getStartClass() );
      }
      if( textBsteinBtn != null )
      {
        // The text button is enabled only while the edit tab is selected.
        textBsteinBtn.setEnabled( bearbeitenTab == tab.getSelectedComponent() );
      }
    }
  }

  public void setChangeVersion( int newVersion )
  {
    activeData.setServerUpdateVersion( newVersion );
  }

  /**
   * Wechselt zu einem anderen Ticket der Liste, nachdem Änderungen am aktuellen Ticket abgefragt wurden
   * 
   * @param up nach oben verschieben
   * @param extrem bis zum Anfang bzw. Ende der Liste
   */
  private void handleMoves( boolean up, boolean extrem )
  {
    // The move is abandoned when handleDialogChange returns false, and the ticket stays open.
    if( !handleDialogChange( true ) )
      return;

    // The ticket leaves the open-ticket list before the list moves, and finishMove runs only after
    // the move completes.
    getStartClass().getMainTabPanel().removeFromOpenTickets( activeData.getTicketId(), this );
    FinalOperation after = new FinalOperation(){
      /**
       * {@inheritDoc}
       */
      public void everythingDone()
      {
        finishMove();
      }
    };
    listDlg.move( activeData.getTicketId().intValue(), up, extrem, after );
  }

  public void finishMove()
  {
    // The old ticket data is closed before the newly selected ticket is loaded into this dialog.
    activeData.close();
    checkHistorieExpandType();
    loadTicket( listDlg.getCurrentSelection(), true );
    validatePosition();
  }
}
