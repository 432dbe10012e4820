package com.inet.helpdesk.dialogs;

import com.inet.helpdesk.components.MenuButtonPopup;
import com.inet.helpdesk.core.components.FinalOperation;
import com.inet.helpdesk.core.provider.ResourceCache;
import com.inet.helpdesk.db.DataObject;
import com.inet.helpdesk.dialogs.orderdata.model.UserModel;
import com.inet.helpdesk.dialogs.orderdata.ticketlist.ScopeChecker;
import com.inet.helpdesk.dialogs.orderdata.ticketlist.TicketBuilder;
import com.inet.helpdesk.dialogs.subdlgs.UserSearchSelectionDialog;
import com.inet.helpdesk.dialogs.telefon.JtapiInformation;
import com.inet.helpdesk.util.EscapeSupport;
import com.inet.helpdesk.util.RegisterKeyFunctions;

import inet.HelpDeskClient;

import java.awt.CardLayout;
import java.awt.event.ActionEvent;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Campus life cycle processing dialog.
 * <p/>
 */
public class Bearbeitung extends HelpDeskDialog implements EscapeSupport
{

    private static final long serialVersionUID = 1L;

    protected static final String BUTTON_REAKTIVIEREN = "undo";

    public static final String OPEN_IN_OWN_WINDOW = "neuFenster";
    public static final String QUICKTICKET_NEW_ORDER = "QUICKTICKET_NEW";
    public static final String QUICKTICKET_ANWENDEN_COMMAND = "QUICKTICKET_ANWENDEN";
    protected static final String MENU_ITIL_ADD_TO_MASTER = "ItilAdd";
    protected static final String MENU_ITIL_CLEAR_LINKS = "ItilRemove";
    protected static final String MENU_ITIL_CLEAR_MASTER = "ItilClear";
    protected static final String MENU_ITIL_SHOW_RELATED = "ItilShowTicketLink";
    protected static final String MENU_ITIL_SHOW_MASTER = "ItilShowMaster";
    protected static final String MENU_ITIL_SHOW = "ItilShow";
    protected static final String MENU_ITIL_PUBLISH = "ItilPublish";
    protected static final String MENU_ITIL_REMOVE_PUBLISH = "ItilRemovePublish";
    public static final String EMAIL = "Email";

    /**
     * The dialog holds two cards, the ticket list "103" and the ticket editor "101". showsList
     * records which one is visible, and nearly every method below forwards to that card.
     */
    private CardLayout cl;
    private boolean showsList = true;

    private Auftragsbearbeitung bearb;
    private AuftragsListe list;

    /**
     * Create a new dialog Edit aus
     *
     * @param parent   HelpDesk client
     * @param dlgName
     */
    public Bearbeitung( final HelpDeskClient parent, String dlgName )
    {
        // The layout must be set before the cards are added, and the names passed to add must
        // match those passed to cl.show.
        cl = new CardLayout();
        setLayout( cl );
        init( parent, dlgName, false );

        list = new AuftragsListe( this, parent, "103" );
        add( "103", list );

        // The editor is built after the list because setListDlg hands it the list instance.
        bearb = new Auftragsbearbeitung( this, parent, "101" );
        bearb.setListDlg( list );
        add( "101", bearb );
        RegisterKeyFunctions.registerEscape( this );
    }

    /**
     * Switches from the list to the editor and loads ticket aufid. When the editor is already
     * showing, aufid is loaded into it directly.
     */
    public void showOrder( final int aufid )
    {
        // Loading the ticket and updating the toolbar run only once the editor's dialogAction(0)
        // has finished, through this callback.
        FinalOperation after = new FinalOperation()
        {
            public void everythingDone()
            {
                bearb.loadTicket( aufid, true );
                getStartClass().getMainTabPanel().setButtonState( bearb.getPossibleActions() );
            }
        };
        if( showsList )
        {
            // The flag flips before the cards are told, so any forwarding call made in between
            // already reaches the editor. The card being shown gets 0, the card being hidden gets
            // 1.
            showsList = false;
            bearb.dialogAction( 0, after );
            list.dialogAction( 1, null );
            cl.show( this, "101" );
            bearb.handleFocusation();
        }
        else
        {
            after.everythingDone();
        }
    }

    /**
     * Switches to the list if needed. The toolbar state is refreshed from the list even when it
     * was already showing, and the list is returned to the caller.
     */
    protected AuftragsListe showList()
    {
        if( !showsList )
        {
            showsList = true;
            list.dialogAction( 0, null );
            bearb.dialogAction( 1, null );
            cl.show( this, "103" );
            list.handleFocusation();
        }
        getStartClass().getMainTabPanel().setButtonState( list.getPossibleActions() );
        return list;
    }

    /**
     * Show the order dialog list. If the current np is a list dialog, only the call is on it
     * "showOrders" forwarded. Otherwise, the list dialog window is created.
     *
     * @param masterID Identifier of the master ticket, all dependent life cycles to be shown. It should be marked as "ItilTicket" a.
     */
    public void showItilOrders( int masterID )
    {
        if( !showsList )
        {
            showList();
        }
        list.showItilOrders( masterID );
    }

    /**
     * Return the current sub-dialogue of which users can do anything.
     *
     * @return this or copy dialogue
     */
    public HelpDeskDialog getDialog()
    {
        if( showsList )
            return list;
        return bearb;
    }

    /**
     * Return the corresponding sub-dialog. If the parameter is listDlg is true, the list dialog
     * returns, otherwise the bearb dialog.
     *
     * @param listDlg flag to select the list dialog
     * @return the requested dialog
     */
    public HelpDeskDialog getDialog( boolean listDlg )
    {
        if( listDlg )
            return list;
        return bearb;
    }

    /**
     * Return the icon of the child program. Classes should lay each overwrite this function to to return their own icons.
     *
     * @return the object to be displayed image
     */
    public Icon getIcon()
    {
        return ResourceCache.getResourceImage( "ticket_edit_32.gif" );
    }

    /**
     * Message changes in the program to inform the surface and return the correct dialog, what develops side when the user
     * this comes from the surface.
     *
     * @param forceTabs Specifies whether the method should force a minimum of two registers behind. Not all methods will care about that.
     * @return What handling call stack continue should be? If you are calling the function from action the link to accept a Call stack
     * If this happens, return the value can be ignored.
     */
    public boolean handleDialogChange( boolean forceTabs )
    {
        if( showsList )
            return list.handleDialogChange( forceTabs );
        else
            return bearb.handleDialogChange( forceTabs );
    }

    /**
     * Change the settings in the Preferences. This is also used by the children's dialogs.
     */
    public void toggleToolbar()
    {
        if( showsList )
            list.toggleToolbar();
        else
            bearb.toggleToolbar();
    }

    /**
     * Initialise all elements from A-Z
     */
    public void initDialog()
    {
        if( showsList )
            list.initDialog();
        else
            bearb.initDialog();
    }

    /**
     * Philosophy for initialization: Two methods are always executed before the dialog is shown. These are the initDialog
     * and postShowingOperations. InitDialog should build all GUI elements and initialize them. It takes all with the GUI
     * connected work. During the call of the GUI is not yet visible, so that during initialization there is no flickering.
     * Are to be made to render but not before the GUI is fully initialized. About the generic spot do this is
     * postShowingOperations.
     */
    public void preLoadingOperations()
    {
        if( showsList )
            list.preLoadingOperations();
        else
            bearb.preLoadingOperations();
    }

    /**
     * Close the dialog. Depending on the program here the respective subdialogs to be closed.
     */
    protected void addonClose()
    {
        if( showsList )
            list.addonClose();
        else
            bearb.addonClose();
    }

    public void actionPerformed( ActionEvent evt )
    {
        if( showsList )
            list.actionPerformed( evt );
        else
            bearb.actionPerformed( evt );
    }

    /**
     * With this function, someone can be called outside the dialog to perform a function in the dialog. Although this approach
     * encapsulating them not sure to bypass, but in the GUI, so that is otherwise not possible, it makes sense to know what others
     * other classes to use.
     *
     * @param typ typ of the button. Listed ACTION_ * Identifiers are possible.
     */
    public void dialogActionImpl( int typ )
    {
        if( showsList )
            list.dialogActionImpl( typ );
        else
            bearb.dialogActionImpl( typ );
    }

    /**
     * Set the focus to the corresponding field based on the registration. The Second Function is to
     * the name of the identifier. Seats the certain values for the fields in the childroom also handled this function.
     * <p/>
     * NOTE: The method must always be connected to the preceding method, as they call it, and so the focus shift
     * is noticeable.
     */
    protected void handleFocusation()
    {
        if( showsList )
            list.handleFocusation();
        else
            bearb.handleFocusation();
    }

    /**
     * Always goes to the list, whichever card is visible.
     */
    public void correct()
    {
        list.correct();
    }

    public void configToolPopup( MenuButtonPopup popupObj )
    {
        if( showsList )
            list.configToolPopup( popupObj );
        else
            bearb.configToolPopup( popupObj );
    }

    public int getPossibleActions()
    {
        if( showsList )
            return list.getPossibleActions();
        return bearb.getPossibleActions();
    }

    /**
     * Shows the tickets of the users matching the current call; with no matching user only a
     * message appears. A null displayDlg makes the main panel open dialog "104", which is cast to
     * Bearbeitung, and its list is used.
     */
    protected static void handleJtapiShowTicketRequest( final HelpDeskClient instance, HelpDeskDialog requesterDlg,
                                                        AuftragsListe displayDlg )
    {
        // Get TAPI Information
        final JtapiInformation result = instance.getTelephoneAnswer( false );
        if( result.getCountOfPossiblyConnectedUsers() == 0 )
        {
            JOptionPane.showMessageDialog( requesterDlg, HelpDeskClient.getTranslation( "msgNoDataSearch" ),
                    HelpDeskClient.getTranslation( "msgNoDataSearchTit" ), JOptionPane.INFORMATION_MESSAGE );
        }
        else
        {
            if( displayDlg == null )
            {
                Bearbeitung bearb = (Bearbeitung) instance.getMainTabPanel().showHDDialog( "104" );
                displayDlg = bearb.showList();
            }
            // displayDlg is reassigned above, so the anonymous Runnable needs this final copy.
            final AuftragsListe dDlg = displayDlg;
            // Show the tickets of the users later on the event dispatch thread
            SwingUtilities.invokeLater( new Runnable()
            {
                public void run()
                {
                    dDlg.showOrdersOfUser( result.getPossiblyConnectedUsrIDs() );
                }
            } );
        }
    }

    /**
     * Opens a new ticket for the caller. Several matching users lead to a selection dialog, while
     * exactly one is taken directly.
     */
    protected static void handleJtapiNewTicketRequest( HelpDeskClient instance, HelpDeskDialog requesterDlg )
    {
        // Get the user via TAPI
        JtapiInformation result = instance.getTelephoneAnswer( false );
        if( result.getCountOfPossiblyConnectedUsers() == 0 )
        {
            JOptionPane.showMessageDialog( requesterDlg, HelpDeskClient.getTranslation( "msgNoDataSearch" ),
                    HelpDeskClient.getTranslation( "msgNoDataSearchTit" ), JOptionPane.INFORMATION_MESSAGE );
        }
        else
        {
            // -1 means no user. It stays -1 when the selection dialog is cancelled, and then no
            // ticket is created.
            int usrid = -1;
            if( result.getCountOfPossiblyConnectedUsers() > 1 )
            {
                // Several users have used the same telephone number - the user is displayed a list
                UserSearchSelectionDialog userauswahl = new UserSearchSelectionDialog( instance,
                        SwingUtilities.getWindowAncestor( requesterDlg ), instance.getJsonRpcClient() );
                String search;
                String telephoneStr = HelpDeskClient.getTranslation( "Telefon" );
                search = telephoneStr + ": " + result.getConnectedPoneNumber();
                userauswahl.showUsersDialog( "SelectUser", search, instance.canCreateNewUsers() );

                UserModel user = userauswahl.getSelectedUser();
                if( user != null )
                    usrid = user.getUsrId();
            }
            else
            {
                // With exactly one match, its id is the first array entry.
                usrid = result.getPossiblyConnectedUsrIDs()[ 0 ];
            }
            if( usrid != -1 )
            { // If a user has been selected/found span a new order
                try
                {
                    // A failure while building or opening the ticket goes to stacktraceOut instead
                    // of propagating.
                    instance.getMainTabPanel().neuerAuftrag( requesterDlg.getName(),
                            TicketBuilder.getTicketFromData( instance, usrid, 0, "", "", false, "", "", -1, -1, -1 ), -1, -1 );
                }
                catch( Exception ex )
                {
                    HelpDeskClient.stacktraceOut( ex, "AuftragsListe", instance );
                }
            }
        }
    }

    public void neu()
    {
        // Users of type 8 only request a new ticket for the current resource. Everyone else goes
        // through access check 5 and the user search.
        if( getStartClass().isUserOfTyp( 8 ) )
        {
            // In the list the resource comes from the list's tree, in the editor from bearb.
            int resource = showsList ? ScopeChecker.getCurrentResource( list.getTree() ) : bearb.getCurrentResource();
            getStartClass().getMainTabPanel().newOrderRequested( resource );
        }
        else
        {
            if( getStartClass().checkAktionAccess( 5 ) )
            {
                // If a window for a new ticket is already open, it is shown instead of opening another one
                if( getStartClass().getMainTabPanel().showWindow( "NEW_TICKET_SINGLE_KEY" ) )
                    return;

                // A regular HelpDesk user - add a ticket directly
                // Ask for the user
                HelpDeskClient instance = getStartClass();
                UserSearchSelectionDialog userauswahl = new UserSearchSelectionDialog( instance,
                        SwingUtilities.getWindowAncestor( this ), instance.getJsonRpcClient() );
                userauswahl.showUsersDialog( "SelectUser", "", instance.canCreateNewUsers() );

                UserModel user = userauswahl.getSelectedUser();

                // If the user has not been canceled, start processing
                if( user != null )
                {
                    int resource = showsList ? ScopeChecker.getCurrentResource( list.getTree() ) : bearb.getCurrentResource();
                    // Three object slots. Slot 0 holds the ticket and slot 2 holds -1, while slot
                    // 1 is left as created.
                    DataObject auft2 = new DataObject( -111, "", 3 );
                    // The boolean argument is true only while bit 1 of opt_UsePlaintext is clear:
                    // values 0 or 2 give true, 1 or 3 give false.
                    auft2.getObjects()[ 0 ] = TicketBuilder.getTicketFromData( getStartClass(), user.getUsrId(), resource, "", "",
                            (getStartClass().getSystemPropertyInt( "opt_UsePlaintext", 0 ) & 1) == 0, "", "", -1, -1, -1 ); // Order itself
                    auft2.getObjects()[ 2 ] = -1; // Simulate to a copy dialog
                    getStartClass().getMainTabPanel().neuenAuftragErstellen( auft2 );
                }
            }
            else
            {
                // A simple user - bring up "options" box
                getStartClass().detectAndOpenOptionsDialog( "1", getStartClass().getFrame() );
            }
        }
    }

    public void save()
    {
        if( showsList )
            list.save();
        else
            bearb.save();
    }

    public void saveKeyComboPressed()
    {
        if( showsList )
            list.saveKeyComboPressed();
        else
            bearb.saveKeyComboPressed();
    }

    /**
     * forceNo reaches only the list; the editor is always called with false.
     */
    public void finish( boolean forceNo )
    {
        if( showsList )
            list.finish( forceNo );
        else
            bearb.finish( false ); // ForceNo for closings Ignores With the question ARE YOU SURE.
    }

    public void delete()
    {
        if( showsList )
            list.delete();
        else
            bearb.delete();
    }

    public void print()
    {
        if( showsList )
            list.print();
        else
            bearb.print();
    }

    public void help()
    {
        if( showsList )
            list.help();
        else
            bearb.help();
    }

    public void expand()
    {
        if( showsList )
            list.expand();
        else
            bearb.expand();
    }

    public void collapse()
    {
        if( showsList )
            list.collapse();
        else
            bearb.collapse();
    }

    public void handleReConnect()
    {
        if( showsList )
            list.handleReConnect();
        else
            bearb.handleReConnect();
    }

    /**
     * Acts on the editor even while the list is showing. The editor is closed and refocused only
     * when handleDialogChange(true) returns true.
     */
    public void escape()
    {
        if( bearb.handleDialogChange( true ) )
        {
            bearb.handleDialogClose( true, true );
            bearb.handleFocusation();
        }
    }

    /**
     * Always the editor, independent of showsList.
     */
    public JComponent getRegistrationComponent()
    {
        return bearb;
    }
}
