/*
 * Holds a ticket list (card "103") and a ticket editor (card "101") in one CardLayout and shows
 * one of them at a time. showsList records which card is on top. Most actions, such as save,
 * print, help, toolbar and focus handling, are forwarded to the visible card, so callers can treat
 * the pair as one dialog. showOrder and showList switch cards, activating the view that appears
 * and deactivating the other. Static helpers react to a telephone call by listing or creating
 * tickets for the caller. neu starts a new ticket either through the main tab panel or after a
 * user is picked.
 */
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
    
    private CardLayout cl;
    /**
     * Starts true because the list card is added first, and CardLayout shows the first added
     * component. Every forwarding method below branches on this flag, so it must change together
     * with each cl.show call.
     */
    private boolean showsList = true;

    private Auftragsbearbeitung bearb;
    private AuftragsListe list;

    public Bearbeitung(HelpDeskClient parent, String dlgName)
    {
        cl = new CardLayout();
        setLayout(cl);
        init(parent, dlgName, false);        
        list = new AuftragsListe(this, parent, "103");
        add("103", list);
        bearb = new Auftragsbearbeitung(this, parent, "101");
        // Gives the editor a reference to the list it shares this container with.
        bearb.setListDlg(list);
        add("101", bearb);
        RegisterKeyFunctions.registerEscape(this);
    }




    /**
     * Switches to the editor and loads ticket aufid. If the editor is already shown, the ticket
     * is loaded into it directly.
     */
    public void showOrder(final int aufid)
    {
        // The ticket load is wrapped in a FinalOperation. When switching from the list, it is
        // handed to the editor's activation call. When the editor is already on top, it runs
        // straight away. Either way, the button state is taken from the editor afterwards.
        FinalOperation after = new FinalOperation()
        {
            public void everythingDone()
            {
                bearb.loadTicket(aufid, true);
                getStartClass().getMainTabPanel().setButtonState(bearb.getPossibleActions());
            }
        };
        if (showsList)
        {
            showsList = false;
            // 0 activates/refreshes a view, 1 deactivates it
            bearb.dialogAction(0, after);
            list.dialogAction(1, null);
            cl.show(this, "101");
            bearb.handleFocusation();
        }
        else
        {
            after.everythingDone();
        }
    }



    protected AuftragsListe showList()
    {
        // Switching only happens while the editor is on top, so calling this with the list already
        // visible does not reactivate it.
        if (!showsList)
        {
            showsList = true;
            list.dialogAction(0, null);
            bearb.dialogAction(1, null);
            cl.show(this, "103");
            list.handleFocusation();
        }
        // The button state is refreshed even when the list was already visible.
        getStartClass().getMainTabPanel().setButtonState(list.getPossibleActions());
        return list;
    }

    public void showItilOrders(int masterID)
    {
        // Makes sure the list card is active before it is asked to show the ITIL orders.
        if (!showsList)
            showList();
        list.showItilOrders(masterID);
    }
    
    public HelpDeskDialog getDialog()
    {
        if( showsList )
            return list;
        else
            return bearb;
    }
    
    /**
     * Unlike getDialog(), this picks a view by the argument, whichever card is visible.
     */
    public HelpDeskDialog getDialog(boolean listDlg)
    {
        if( listDlg )
            return list;
        else
            return bearb;
    }
    
    public Icon getIcon()
    {
        return ResourceCache.getResourceImage("ticket_edit_32.gif");                
    }

    public boolean handleDialogChange(boolean closeAction)
    {
        if (showsList)
            return list.handleDialogChange(closeAction);
        else
            return bearb.handleDialogChange(closeAction);
    }

    

    public void toggleToolbar()
    {
        if (showsList)
            list.toggleToolbar();
        else
            bearb.toggleToolbar();
    }



    public void initDialog()
    {
        if (showsList)
            list.initDialog();
        else
            bearb.initDialog();
    }



    public void preLoadingOperations()
    {
        if (showsList)
            list.preLoadingOperations();
        else
            bearb.preLoadingOperations();
    }



    protected void addonClose()
    {
        if (showsList)
        {
            list.addonClose();
        }
        else
        {
            bearb.addonClose();
        }
    }



    public void actionPerformed(ActionEvent evt)
    {
        if (showsList)
            list.actionPerformed(evt);
        else
            bearb.actionPerformed(evt);
    }



    public void dialogActionImpl(int typ)
    {
       if (showsList)
            list.dialogActionImpl(typ);
        else
            bearb.dialogActionImpl(typ);
    }



    protected void handleFocusation()
    {
        if (showsList)
            list.handleFocusation();
        else
            bearb.handleFocusation();
    }



    /**
     * correct always goes to the list, even while the editor is shown.
     */
    public void correct()
    {
        list.correct();
    }

    public void configToolPopup(MenuButtonPopup mbp)
    {
        if (showsList)
            list.configToolPopup(mbp);
        else
            bearb.configToolPopup(mbp);
    }

    public int getPossibleActions()
    {
        if (showsList)
            return list.getPossibleActions();
        else
            return bearb.getPossibleActions();
    }
    
    protected static void handleJtapiShowTicketRequest(HelpDeskClient instance, HelpDeskDialog requesterDlg, AuftragsListe displayDlg )
    {   
        final JtapiInformation result = instance.getTelephoneAnswer(false);
        // When no user matches the caller, only a message is shown and no list is changed.
        if (result.getCountOfPossiblyConnectedUsers() == 0)
        {
            JOptionPane.showMessageDialog(requesterDlg,
                    HelpDeskClient.getTranslation("msgNoDataSearch"), 
                    HelpDeskClient.getTranslation("msgNoDataSearchTit"),
                    JOptionPane.INFORMATION_MESSAGE);
        }
        else
        {
            // Without a target list, dialog "104" is opened through the main tab panel and
            // switched to its list card. The cast assumes that dialog is a Bearbeitung.
            if( displayDlg == null )
            {
                Bearbeitung bearb = (Bearbeitung)instance.getMainTabPanel().
                    showHDDialog("104");
                displayDlg = bearb.showList();
            }
            final AuftragsListe dDlg = displayDlg;
            // Loading the caller's tickets is queued on the event thread with invokeLater, so it
            // runs after the current event has been handled.
            SwingUtilities.invokeLater( new Runnable()
            {
                public void run()
                {
                    dDlg.showOrdersOfUser(result.getPossiblyConnectedUsrIDs());
                }
            });
        }
    }
    
    protected static void handleJtapiNewTicketRequest(HelpDeskClient instance, HelpDeskDialog requesterDlg )
    {   
        final JtapiInformation result = instance.getTelephoneAnswer(false);
        if (result.getCountOfPossiblyConnectedUsers() == 0)
        {
            JOptionPane.showMessageDialog(requesterDlg,
                    HelpDeskClient.getTranslation("msgNoDataSearch"), 
                    HelpDeskClient.getTranslation("msgNoDataSearchTit"),
                    JOptionPane.INFORMATION_MESSAGE);
        }
        else
        {
            int usrid = -1;
            // With several candidate users, one must be picked in a selection dialog. If no user
            // comes back, usrid stays -1 and no ticket is created. With exactly one candidate,
            // that user is taken without asking.
            if (result.getCountOfPossiblyConnectedUsers() > 1)
            {
                UserSearchSelectionDialog userauswahl = new UserSearchSelectionDialog(
                        instance,
                        SwingUtilities.getWindowAncestor(requesterDlg),
                        instance.getJsonRpcClient());
                String searchString = HelpDeskClient.getTranslation("Telefon") + ": " + result.getConnectedPoneNumber();
                userauswahl.showUsersDialog( "SelectUser", searchString, instance.canCreateNewUsers());
                UserModel user = userauswahl.getSelectedUser();
                if( user != null )
                    usrid = user.getUsrId();
            }
            else
                usrid = result.getPossiblyConnectedUsrIDs()[0];           
            if( usrid != -1 )
            {
                // An exception while building or opening the ticket is reported through
                // stacktraceOut and not passed to the caller.
                try
                {
                    instance.getMainTabPanel().neuerAuftrag( requesterDlg.getName(), 
                            TicketBuilder.getTicketFromData( instance, usrid, 0, "", "", false, "", null, -1, -1, -1),
                            -1, -1 );
                }
                catch(Exception ex)
                {
                    HelpDeskClient.stacktraceOut(ex, "AuftragsListe", instance);
                }
            }
        }
    }
    

    public void neu()
    {
        // Users of type 8 hand the request to newOrderRequested, with the resource in scope of the
        // visible card. Other users need action access 5. Without it, options dialog "1" is opened
        // instead.
        if( getStartClass().isUserOfTyp(8) )
        {
            int resource = showsList ? ScopeChecker.getCurrentResource(list.getTree()) : bearb.getCurrentResource();
            getStartClass().getMainTabPanel().newOrderRequested(resource);
        }
        else
        {
            if( getStartClass().checkAktionAccess( 5 ))
            {
                // When showWindow for NEW_TICKET_SINGLE_KEY returns true, the method stops and no
                // user selection dialog appears.
                if (getStartClass().getMainTabPanel().showWindow("NEW_TICKET_SINGLE_KEY"))
                    return;
                    
                HelpDeskClient instance = getStartClass();
                UserSearchSelectionDialog userauswahl = new UserSearchSelectionDialog( instance,
                          SwingUtilities.getWindowAncestor(this), instance.getJsonRpcClient());
                userauswahl.showUsersDialog("SelectUser", "", instance.canCreateNewUsers());
                
                UserModel user = userauswahl.getSelectedUser();
                if( user != null )
                {
                    int resource = showsList ? ScopeChecker.getCurrentResource(list.getTree()) : bearb.getCurrentResource();
                    // slot 0 holds the ticket, slot 2 the automated process id
                    DataObject value = new DataObject(-111, "", 3);
                    value.getObjects()[0] = TicketBuilder.
                            getTicketFromData( getStartClass(), user.getUsrId(), resource, "", 
                                    "", (getStartClass().getSystemPropertyInt("opt_UsePlaintext",0) & 1) == 0, "", null, -1, -1, -1 );
                    // Slot 1 of the three-slot DataObject is left unset.
                    value.getObjects()[2] = -1;
                    getStartClass().getMainTabPanel().neuenAuftragErstellen(value);
                }
            }
            else
                getStartClass().detectAndOpenOptionsDialog("1", getStartClass().getFrame());
        }
    }



    public void save()
    {
        if (showsList)
            list.save();
        else
            bearb.save();
    }
    
    
    
    public void saveKeyComboPressed()
    {
        if (showsList)
            list.saveKeyComboPressed();
        else
            bearb.saveKeyComboPressed();
    }


    public void finish(boolean supressEndBox)
    {
        // The editor is always finished with false, whatever supressEndBox says. Only the list
        // receives the caller's value.
        if( showsList )
            list.finish(supressEndBox);
        else
            bearb.finish(false);
    }


    public void delete()
    {
        if (showsList)
            list.delete();
        else
            bearb.delete();
    }

    public void print()
    {
        if (showsList)
            list.print();
        else
            bearb.print();
    }

    public void help()
    {
        if (showsList)
            list.help();
        else
            bearb.help();
    }

    public void expand()
    {
        if (showsList)
            list.expand();
        else
            bearb.expand();
    }



    public void collapse()
    {
        if (showsList)
            list.collapse();
        else
            bearb.collapse();
    }

    public void handleReConnect()
    {
        if (showsList)
            list.handleReConnect();
        else
            bearb.handleReConnect();
    }

    public void escape()
    {
        // Escape always acts on the editor, even while the list is on top. The editor is closed
        // and refocused only when handleDialogChange(true) returns true.
        if(bearb.handleDialogChange(true))
        {
            bearb.handleDialogClose(true,true);
            bearb.handleFocusation();
        }
        
    }
    
    

    public JComponent getRegistrationComponent()
    {
        // Returns the editor, not this container.
        return bearb;
    }
    
    
}
