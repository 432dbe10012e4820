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
import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionListener;

public class Auftragsbearbeitung extends HelpDeskDialog
        implements ChangeListener, ListSelectionListener, TicketDialog, TicketViewModelProvider,
                   TicketProcessingDialog, UserDataChangeListener, DbFieldValuesUserSearchPanelController.NewUserCreator
{

    private static Logger logger = Logger.getLogger( Auftragsbearbeitung.class.getName() );
    
    private Bearbeitung parent;
    private AuftragsListe listDlg;
    private ControllerButtonPanel navigationAndMainButtonPanel;
    private DataEditHandler userData;
    private MenuButton textBsteinBtn;
    private LinkedItemsPanel bundleSlaves;
    private Historie historie;
    private JTabbedPane tab;
    private NeueBearbeitungTab bearbeitenTab;
    private AbstractButton zoomBtn;
    private Ticketloader loader;
    private TicketValues activeData;
    private AbstractTicketController controller;

    private void restoreSettings( java.util.Properties p )
    {
        if ( "true".equals( p.getProperty( "Zoom" ) ) )
        {
            // doClick toggles, so it runs only when zoom was saved as on.
            zoomBtn.doClick();
        }
        // TAB_INDEX must be present and numeric, otherwise parseInt throws. Index 0 is left as it
        // is.
        int idx = Integer.parseInt( p.getProperty( "TAB_INDEX" ) );
        if( idx > 0 )

        {
            tab.setSelectedIndex( idx );
        }
        bearbeitenTab.restoreSettings( p );
        // Zustand der Historie wiederherstellen
        int count = 0;
        for ( int n = 0; n < historie.getReaStepCount(); n++ )
        {
            ReaStep rstep = historie.getReaStep( n );
            // Keys are rea ids as strings; only "true" expands a step, others stay as they are.
            if ( "true".equals( p.getProperty( String.valueOf( rstep.getReaId() ) ) ) )
            {
                rstep.setExpand( true );
                count++;
            }
        }
        // Revalidated only if at least one step was expanded.
        if ( count > 0 )
        {
            historie.getTable().revalidate();
        }
    }

    protected ReaStep getTextStep()
    {
        String txt;
        ReaStep rstep;
        for ( int n = 0; n < historie.getReaStepCount(); n++ )
        {
            rstep = historie.getReaStep( n );
            txt = rstep.getWas();
            if ( rstep.isExpandable() && txt != null && txt.length() > 0 )
            {
                return rstep;
            }
        }
        // Falls back to the first step when no expandable step has text.
        return historie.getReaStep( 0 );
    }

    private void neuerAuftragUser()
    {
        ReaStep auftragStep;
        // 0 is the YES answer.
        if ( 0 == JOptionPane.showConfirmDialog( this, HelpDeskClient.getCombinedTranslation( "msgAufTeilen", activeData.getTicketId() + "" ),
            HelpDeskClient.getTranslation( "AuftragSplit" ), JOptionPane.YES_NO_OPTION ) )
        {
            auftragStep = getTextStep();

            // The new ticket takes over owner, resource, subject, category, priority and the text
            // of the first step with text. KlaID and ItiID default to 0 when absent.
            TicketProcessingModelImpl ticket = TicketBuilder.getTicketFromData(
                    getStartClass(), activeData.getOwnerID(), activeData.getCurrentResourceId(),
                    getInternDataHandler().getField( TBLAUF_SUBJ ).getStringValue(),
                    auftragStep.getWas(), auftragStep.isHtml(),
                    getInternDataHandler().getField( TBLAUF_SPEZ ).getStringValue(),
                    getInternDataHandler().getField( TBLAUF_KATEG ).getStringValue(),
                    activeData.getCurrentPriority(),
                    getInternDataHandler().getResultSetInt( "KlaID", 0 ),
                    getInternDataHandler().getResultSetInt( "ItiID", 0 ) );
            
            final TicketDataModel ticketData = ticket.getData();
            ticketData.setDeadline( (Date)getInternDataHandler().getResultSetObject( TBLAUF_DEADL[ 1 ], null ) );
            ticketData.setCustomizationField1( getInternDataHandler().getField( TBLBUN_BUN1 ).getStringValue() );
            ticketData.setCustomizationField2( getInternDataHandler().getField( TBLBUN_BUN2 ).getStringValue() );
            ticketData.setCustomizationField3( getInternDataHandler().getField( TBLBUN_BUN3 ).getStringValue() );
            ticketData.setCustomizationField4( getInternDataHandler().getField( TBLBUN_BUN4 ).getStringValue() );

            try
            {
                // The source ticket id and the step whose text was copied are passed along with
                // the new ticket.
                getStartClass().getMainTabPanel().neuerAuftrag( getName(), ticket, activeData.getTicketId().intValue(), auftragStep.getReaId() );
            }
            catch ( Throwable sqlex )
            {
                JOptionPane.showMessageDialog( this, UtilFunctions.getMessageFromError( sqlex ),
                    HelpDeskClient.getTranslation( "Fehler" ), JOptionPane.OK_OPTION );
                HelpDeskClient.stacktraceOut( sqlex, "Auftragsbearbeitung", getStartClass() );
            }
        }
    }

    private void openOrder( final int value, String additional , boolean saveQuestion , final Properties props)
    {
        TicketReferences tickRef = getStartClass().getMainTabPanel().getTicketReferences( value );
        // The new dialog is registered in the ticket references before this one may close, so
        // lookups for the ticket find it.
        final Auftragsbearbeitung auftragsPanel = new Auftragsbearbeitung( null, getStartClass(), "101" );
        if (tickRef != null)
        {
            tickRef.setTicketDlg(auftragsPanel);
        }

        // Only with saveQuestion is the changed history offered for saving and this dialog closed.
        if ( saveQuestion )
        {
            if ( historie.isChanged()
                    && JOptionPane.showConfirmDialog( this, HelpDeskClient.getTranslation( "msgSave" ),
                            HelpDeskClient.getTranslation( "Speichern" ), JOptionPane.YES_NO_OPTION )
                            == JOptionPane.YES_OPTION )
            {
                historie.saveAll();
            }

            handleDialogClose( true, true );
        }
        String orderKey = "101_" + value;
        auftragsPanel.setListDlg( listDlg );

        // Loading waits until openWindow has finished; saved properties are applied only after the
        // ticket is loaded and activated.
        FinalOperation after = new FinalOperation()
        {
            @Override
            public void everythingDone()
            {
                auftragsPanel.loadTicket( value, true );
                auftragsPanel.dialogActionImpl( 0 );
                if(props!=null)
                {
                    auftragsPanel.setPropertiesForRestore(props);
                }
            }
        };

        getStartClass().getMainTabPanel().openWindow( getWindowReferenz(), orderKey, "#" + value + additional, auftragsPanel, after );
    }

    private void showItilProblem()
    {
        // -1 means the master is not yet resolved; the result is kept in activeData for later
        // calls.
        if ( activeData.getItilMasterTicketId() == -1 )
        {
            activeData.setItilMasterTicketId( getStartClass().checkMasterAccess( activeData.getTicketId(), true) );
        }
        if ( !getStartClass().getMainTabPanel().tryToShowOrderDialog( activeData.getItilMasterTicketId() ) )
        {
            openOrder( activeData.getItilMasterTicketId(), "", false , null);
        }
    }

    private void showItilAll()
    {
        // A master ticket is its own master; otherwise the cached master id is used, and only if
        // none is cached is it looked up. That lookup is not cached here.
        int master = activeData.getItilType().isMasterType() ? activeData.getTicketId().intValue() :
            ( activeData.getItilMasterTicketId() != -1 ? activeData.getItilMasterTicketId() :
            getStartClass().checkMasterAccess( activeData.getTicketId().intValue(), true) );
        // Inside a Bearbeitung the list is shown there, otherwise in the main tab panel.
        if ( parent != null )
        {
            parent.showItilOrders( master );
        }
        else
        {
            getStartClass().getMainTabPanel().showItilOrders( master );
        }
    }

    public void setEmailValues( Email email, boolean all, ReaStep referencedStep, SendAction.TYPE type )
    {
        ArrayList<String> an = null;
        ArrayList<String> cc = null;
        ArrayList<String> bcc = null;
        Vector<ReaStep> reas = new Vector<ReaStep>();

        String userEM = userData.getField( TBLUSER_EMAIL ).getStringValue().trim();
        String betreff = getInternDataHandler().getField( TBLAUF_SUBJ ).getStringValue();
        an = EmailAddressHandler.getAddresses( an, userEM );

        if ( bundleSlaves.isVisible() )
        {
            for ( int i = 0; i < bundleSlaves.getTicketLinkCount(); i++ )
            {
                an = EmailAddressHandler.getAddresses( an, bundleSlaves.getLinkAddress( i ) );
            }
        }

        ReaStep rstep;
        for ( int n = 0; n < historie.getReaStepCount(); n++ )
        {
            rstep = historie.getReaStep( n );
            // Steps with action -14 contribute neither addresses nor preview text.
            if ( rstep.getAktion().getActionId() != -14 )
            {
                an = EmailAddressHandler.getAddresses( an, rstep.getEmailAbsender() );
                bcc = EmailAddressHandler.getAddresses( bcc, rstep.getEmailBCC() );
                an = EmailAddressHandler.getAddresses( an, rstep.getEmailAn() );
                cc = EmailAddressHandler.getAddresses( cc, rstep.getEmailCC() );
                if ( isTextStep( rstep.getAktion().getActionId(), rstep.getWas() ) )
                {
                    // The inquiry step gets the ticket subject as its description on a clone, so
                    // the step held by the history stays unchanged. This happens only when its
                    // recipient is longer than five characters.
                    if ( rstep.getReaId() == activeData.getInquiryId()
                            && rstep.getEmailAn() != null && rstep.getEmailAn().length() > 5 )
                    {
                        rstep = rstep.clone();
                        rstep.setDescription( betreff );
                    }
                    reas.add( rstep );
                }
            }
        }
        // The user's own address is dropped from BCC only when longer than nine characters; cc and
        // bcc may still be null here.
        if ( bcc != null && userEM != null && userEM.length() > 9 )
        {
            int index = bcc.indexOf( userEM );
            if ( index > -1 )
            {
                bcc.remove( index );
            }
        }
        // an can stay null when no step or link yields an address.
        if ( an == null )
        {
            an = new ArrayList<String>();
        }
        EmailAddressHandler.removeDoubles( bcc, an );
        EmailAddressHandler.removeDoubles( bcc, cc );
        EmailAddressHandler.removeDoubles( an, cc );
        
        // we need the ticket values before plugin manipulation.
        ArrayList<String> origAn = new ArrayList<String>();
        // Copied before the plugins run so their additions can be checked against the ticket's own
        // recipients.
        origAn.addAll(an);
        
        email.getPreview().setPreview( reas, referencedStep );
        // Without a referenced step a new mail gets subject and all addresses; otherwise it
        // answers that step and its recipients come from there.
        if ( referencedStep == null )
        {
            email.setBetreff( betreff, getInternDataHandler().getField( TBLAUF_KATEG ).getStringValue(),
                (String)getInternDataHandler().getResultSetObject( "EmailEingang", "" ) );
            email.setAddresses( userEM, an, cc, bcc, all );
        }
        else
        {
            email.setReferencedStep( referencedStep, betreff,
                getInternDataHandler().getField( TBLAUF_KATEG ).getStringValue(),
                type );
        }
        email.setList( listDlg );
        
        // plugins may add additional addresses:
        ClientComponentFactory factory = getStartClass().createLazyComponentFactory( new InjectableInstance[0] );
        List<OpenEmailDialogListener> listeners = factory.createInstances( OpenEmailDialogListenerExtension.class, OpenEmailDialogListener.class );
        
        ArrayList<String> additionalAn = new ArrayList<String>();
        ArrayList<String> additionalCC = new ArrayList<String>();
        ArrayList<String> additionalBCC = new ArrayList<String>();
        
        for (OpenEmailDialogListener l : listeners)
        {
            l.openingEmailDialog( additionalAn, additionalCC, additionalBCC, getAllFieldValues(false) );
        }
        EmailAddressHandler.removeDoubles(origAn, additionalAn);
        EmailAddressHandler.removeDoubles(origAn, additionalCC);
        EmailAddressHandler.removeDoubles(origAn, additionalBCC);
        // avoid duplets
        EmailAddressHandler.removeDoubles(additionalBCC, additionalAn);
        EmailAddressHandler.removeDoubles(additionalBCC, additionalCC);
        EmailAddressHandler.removeDoubles(additionalAn, additionalCC);
        
        // avoid duplets
        additionalAn = new ArrayList<String>(new HashSet<String>(additionalAn));
        additionalCC = new ArrayList<String>(new HashSet<String>(additionalCC));
        additionalBCC = new ArrayList<String>(new HashSet<String>(additionalBCC));
        
        // Empty plugin lists leave the email untouched.
        if (additionalAn.size() > 0)
            email.addAdditionalAddressesToAn(additionalAn);
        if (additionalCC.size() > 0)
            email.addAdditionalAddressesToCC(additionalCC);
        if (additionalBCC.size() > 0)
            email.addAdditionalAddressesToBCC(additionalBCC);
    }

    public static final int[] KEIN_TEXT = new int[]{ -16, -15, -14, -13, -10, -5, -1, -17, 3, 5, 6};

    /**
     * Testet, ob die ReaStep-ID einen Aktionstext symbolisiert.
     */
    public static boolean isTextStep( int id, String str )
    {
        // Texts shorter than five characters never count as text, whatever the id.
        if ( str == null || str.length() < 5 )
        {
            return false;
        }
        else
        {
            // Any id listed in KEIN_TEXT is never a text step.
            return UtilFunctions.isOnPosition( id, KEIN_TEXT ) == -1;
        }
    }

    @Override
    public void setWindowReferenz( SubWindow subw )
    {
        // The key actions are bound for the whole focused window, so they fire from any component
        // in the frame.
        super.setWindowReferenz( subw );
        // register the ticket key actions on the frame of this window
        RegisterKeyActions.registerFrameActions( 
                subw.getRootPane().getActionMap(), 
                subw.getRootPane().getInputMap( JComponent.WHEN_IN_FOCUSED_WINDOW ),
                this );
    }
    
    @Override
    public void dialogActionImpl( int typ )
    {
        // 0 activates the dialog; every other value hides the editor search dialog.
        if ( typ == 0 )
        {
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
        if(valueString == null || valueString.length() == 0)
        {
            list.put( "DIALOG101", keyvalue);
        }
        else
        {
            // Appends only if keyvalue is not already a whole element of the comma list. With
            // "12,34", adding "34" changes nothing and adding "3" gives "12,34,3".
            if(!(valueString.equals( keyvalue )
                || valueString.startsWith( keyvalue + ',' ) || valueString.endsWith( ',' + keyvalue )
                            || valueString.indexOf( ',' + keyvalue + ',' ) > -1))
            {
                list.put( "DIALOG101" , valueString + ',' + keyvalue );
            }

        }

    }

    protected int getVersion()
    {
        // -1 when no usable ticket is loaded.
        return activeData != null && activeData.isUseable() ? activeData.getServerUpdateVersion() : -1;
    }

    public void getLabelOwnership()
    {
        navigationAndMainButtonPanel.setCurrentLabelOwner( this );
    }
    
    @Override
    public void timeProcessPut( Properties list )
    {
        // Only master tickets ask the server for access information.
        if( activeData != null && activeData.isUseable() && activeData.getTicketStateData().isMasterTicket() )
        {
            addToKey( list, activeData.getTicketId().toString() );
        }
    }

    @Override
    public void timeProcessGet( Properties answers )
    {
        if( activeData != null && activeData.isUseable() )
        {
            if ( activeData.getTicketStateData().isMasterTicket() )
            {
                String information = answers.getProperty( activeData.getTicketId().toString() );
                if ( information == null )
                {
                    HelpDeskClient.debugOut(this, "ERROR no Server-Information: "+activeData.getTicketId(), true );
                    SwingUtilities.invokeLater( new Runnable(){
                         @Override
                         public void run()
                         {
                         }
                     });

                }
                else
                {
                    TicketAccessInfo tai = new TicketAccessInfo( information );
                    String labText = navigationAndMainButtonPanel.getInfoLabel().getText();
                    // Other occupants are shown only while the status is below 300; otherwise a
                    // non-empty label is cleared.
                    if ( tai.getOccupantCount() > 1 && activeData.getCurrentStatus() < 300 )
                    {
                        String str = HelpDeskClient.getCombinedTranslation( "TicketOpenLab", tai.getDisplayString() );
                        if ( !str.equals( labText ) )
                        {
                            navigationAndMainButtonPanel.setInfoText( str, this );
                        }
                    }
                    else if ( labText.length() > 0 )
                    {
                        // Ownership is claimed first because the label is cleared without naming
                        // an owner.
                        getLabelOwnership();
                        navigationAndMainButtonPanel.setInfoText( "" );
                    }

                    // Nothing to do when the versions agree (or the local version is -2, or it is
                    // newer while the server reports 0 for a ticket we own) and write access
                    // matches ownership. The early return also skips storing the server version
                    // and validatePosition.
                    if ( ( activeData.getServerUpdateVersion() == tai.getTicketVersion()
                            || ( activeData.getServerUpdateVersion() == -2 )
                            || ( activeData.getServerUpdateVersion() > tai.getTicketVersion() && tai.getTicketVersion() == 0
                            && activeData.getTicketStateData().isTicketOwned() ) )
                        && ( tai.gotWriteAccess() == activeData.getTicketStateData().isTicketOwned() ) )
                    {
                        return;
                    }
                    else if ( !tai.gotWriteAccess()
                            && activeData.getServerUpdateVersion() == -1
                            && activeData.getTicketStateData().isEditableStatus() )
                    {
                        activeData.getTicketStateData().setMessage( HelpDeskClient.getCombinedTranslation( "TicketOpen",
                            tai.getOtherOccupants() ), "Information" );

                    }
                    else if ( tai.gotWriteAccess() && !activeData.getTicketStateData().isTicketOwned() )
                    {
                        activeData.getTicketStateData().setTicketOwned( true );
                        if ( activeData.allDataAvailable() )
                        {
                            if ( !activeData.getTicketStateData().isTextChangeable() )
                            {
                                activeData.getTicketStateData().setTextChangeable( getStartClass().isTextEditable(
                                    activeData.getCurrentStatus(), activeData.getCurrentResourceId() ) );
                            }
                            resetState();
                            navigationAndMainButtonPanel.showDefaultInfo();
                        }
                    }
                    if ( activeData.allDataAvailable() )
                    {
                        // mark the version change as ignorable if the server reports it for this ticket and version
                        String internal = answers.getProperty( "IGNOREABLE_VERSION_CHANGE");
                        if ( internal != null )
                        {
                            int[] identifiers = UtilFunctions.konvertKommaSeperatedStringToIntArray( internal );
                            if( identifiers.length == 3 &&
                                    identifiers[0] == activeData.getTicketId().intValue() &&
                                    identifiers[1] == activeData.getServerUpdateVersion() &&
                                    identifiers[2] == tai.getTicketVersion() )
                            {
                                activeData.getTicketStateData().setIgnorableChange( true );
                            }
                        }
                        
                        // Reload only when the local version is known (above -1) and the server is
                        // ahead, e.g. local 7 and server 8. Local -1 or -2 never triggers a reload
                        // here.
                        if ( activeData.getServerUpdateVersion() > -1 && tai.getTicketVersion() > activeData.getServerUpdateVersion() )
                        {
                            triggerUpdate();
                        }
                    }
                    // Stored after the comparison above; storing it earlier would make the server
                    // version never look newer.
                    activeData.setServerUpdateVersion( tai.getTicketVersion() );
                }
                // validatePosition runs only when embedded in a Bearbeitung, and not after the
                // early return above.
                if ( parent != null )
                {
                    validatePosition();
                }
            }
        }
    }

    private void triggerUpdate()
    {
        if ( activeData.isUseable() )
        {
            loader.updateTicket( activeData );
        }
    }

    /**
     * Setzt nach einem Update die Daten in die Panels und meldet, was sich geaendert hat.
     */
    public void updateDone()
    {
        updateTicketHistory();
        
        // inform ticket reference, in case an email dialog is open:
        TicketDialogHandler tdh = getStartClass().getMainTabPanel().getTicketReferenceHandler();
        ArrayList<DialogBase> mailDlgs = tdh.getEmailDialog( activeData.getTicketId() );
        
        if ( mailDlgs != null )
        {
            for ( int i = 0; i < mailDlgs.size(); i++ )
            {
                if ( mailDlgs.get( i ) instanceof Email )
                {
                    ( (Email)mailDlgs.get( i ) ).updateReaSteps( activeData );
                }
            }
        }

        configurationLoaded( activeData );

        String title = HelpDeskClient.getTranslation( "msgNotAktTit" ) + activeData.getTicketId();

        // Only the lowest set bit decides the message: with bits 1 and 2 both set, only the step
        // message is shown and userData is not re-posted here. configurationLoaded above has
        // already re-posted both handlers for the active ticket.
        int changes = activeData.flushUpdateFlags();
        if ( ( changes & 1 ) != 0 )
        {
            // Step 0 is taken as the newest step.
            final StepWrapper lastStep = activeData.getStepAt( 0 );
            final ActionModel act = lastStep.getStep().getAktion();
            activeData.getTicketStateData().setMessage( HelpDeskClient.getCombinedTranslation( "msgNotAkt",
                HelpDeskClient.getTranslation( "msgNotAktAktion" ) + act.getName() ), title );
        }
        else if ( ( changes & 2 ) != 0 )
        {
            try
            {
                userData.postChange( userData.getSuccess() );
            }
            catch (Exception ex)
            {
                HelpDeskClient.stacktraceOut( ex, "Auftragsbearbeitung", getStartClass() );
            }
            activeData.getTicketStateData().setMessage( HelpDeskClient.getCombinedTranslation( "msgNotAkt",
                HelpDeskClient.getTranslation( "msgNotAktBenutzer" ) ), title );
        }
        else if ( ( changes & 4 ) != 0 )
        {
            try
            {
                getInternDataHandler().postChange( getInternDataHandler().getSuccess() );
            }
            catch (Exception ex)
            {
                HelpDeskClient.stacktraceOut( ex, "Auftragsbearbeitung", getStartClass() );
            }
            activeData.getTicketStateData().setMessage( HelpDeskClient.getCombinedTranslation( "msgNotAkt",
                HelpDeskClient.getTranslation( "msgNotAktAuftrag" ) ), title );
        }
        else
        {
            logger.log( Level.INFO, "unnecessary  reload "+ activeData.getTicketId() );
        }
        checkMessages();
        // Reset after checkMessages so an ignorable change applies to this one update only.
        activeData.getTicketStateData().setIgnorableChange( false );
    }

    /**
     * setzt die Bearbeitungsdaten.
     */
    public void configurationLoaded( TicketValues loaded )
    {
        // Results for a ticket that is no longer the active one are dropped; the check is by
        // reference, not by ticket id.
        if ( loaded.isUseable() && activeData == loaded )
        {
            try
            {
                getInternDataHandler().postChange( getInternDataHandler().getSuccess() );
                userData.postChange( userData.getSuccess() );
                resetUserInfos();

                controller.fireTicketSelectionChangedEvent( activeData );
            }
            catch (Exception ex)
            {
                HelpDeskClient.stacktraceOut( ex, "Auftragsbearbeitung", getStartClass() );
            }
            if(textBsteinBtn != null)
            {
                // Text modules are offered only while the edit tab is selected.
                textBsteinBtn.setEnabled( bearbeitenTab == tab.getSelectedComponent() );
            }

        }
    }

    public void setChangeVersion( int newVersion )
    {
        // activeData must not be null here.
        activeData.setServerUpdateVersion( newVersion );
    }
    
}
