package com.inet.helpdesk.dialogs.orderdata.threadactions;

import com.inet.editor.ScrollPopup;
import com.inet.helpdesk.components.DelayedPopup;
import com.inet.helpdesk.core.components.CompleteAction;
import com.inet.helpdesk.db.DataBaseAccessAction;
import com.inet.helpdesk.db.StatementProvider;

import inet.HelpDeskClient;

import java.awt.Component;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;

/**
 * Command Executer for showing the popup menu for quickticket they are not yet in cache.
 * 
 * 
 */
public class PrepareQuickticketMenuShow extends DataBaseAccessAction implements CompleteAction
{

    protected final static String QUERY_COMMAND = "QuickTicket";

    private HelpDeskClient instance;

    private Component toLock;

    private DelayedPopup invokerButton;

    private ScrollPopup buttonPopup;

    private JMenu quickiApplyOnSelection;

    private ActionListener acl;

    private boolean newTickets;

    /**
     * An instance of this class separates the preparing of quickticket info and only showing the popup at last 
     * @param instance the caller instance helpdesk object
     * @param invokerButton the button to initial the action
     * @param buttonPopup the menu of the invoker button to which the quickticketmenu is to configure
     * @param newTickets is the quickticketmenu is to add on newticketpopupmenu
     * @param acl the listener to configure the quickticketmenu
     */
    public PrepareQuickticketMenuShow( HelpDeskClient instance, DelayedPopup invokerButton, ScrollPopup buttonPopup,
            boolean newTickets, ActionListener acl )
    {
        // This constructor starts no query itself. Registering as the before-show action makes
        // startExecution run when the menu is about to open.
        this( instance, (Component)invokerButton, acl );
        this.invokerButton = invokerButton;
        this.buttonPopup = buttonPopup;
        this.newTickets = newTickets;
        invokerButton.setBeforeShowMenuAction( this );
    }

    /**
     * an instance of this class can init a thread to request quickticket from db and separate from loading gui.
     * 
     * @param instance the caller instance helpdesk object
     * @param quickiApplyOnSelection the menu of the invoker button to which the quickticketmenu is to configure
     * @param acl the listener to configure the quickticketmenu
     * @param toLock the component on which the loading observer should locked
     */
    public PrepareQuickticketMenuShow( HelpDeskClient instance, JMenu quickiApplyOnSelection, ActionListener acl,
            Component toLock )
    {
        this( instance, toLock, acl );
        this.quickiApplyOnSelection = quickiApplyOnSelection;
        // The menu variant starts loading at once.
        startExecution();
    }

    /**
     * @param instance the caller instance helpdesk object
     * @param toLock the component on which the loading observer should locked
     * @param acl the listener to configure the quickticketmenu
     */
    private PrepareQuickticketMenuShow( HelpDeskClient instance, Component toLock,
            ActionListener acl )
    {
        this.instance = instance;
        this.toLock = toLock;
        this.acl = acl;
        setCommandName( QUERY_COMMAND );
    }

    @Override
    public void startExecution()
    {
        // A count of -1 means the quicktickets are not loaded yet. In that case the database is
        // queried and configComponents runs from finishExecution; otherwise the loaded data is
        // used directly.
        if( instance.getQuickTicketCount() == -1 ) {
            StatementProvider executer = new StatementProvider( instance, this, "HDS" );
            executer.setWindowReferenz( toLock );
            executer.initExecution();
        } else {
            configComponents();
        }
    }

    /**
     * Fills the popup of the invoker button with the quicktickets and shows it.
     */
    private void triggerPopupMenuShow()
    {
        // The popup is rebuilt on every show, so entries do not pile up.
        buttonPopup.removeAll();
        if( instance.getQuickTicketCount() > 0 ) {
            instance.configQuickticketMenue( buttonPopup, newTickets ? "QUICKTICKET_NEW" : "QUICKTICKET_ANWENDEN", acl );
        }
        // In the new-ticket popup the "new ticket" item is always first. The separator at index 1
        // is only added when quicktickets follow.
        if( newTickets ) {
            buttonPopup.insert( HelpDeskClient.getMenuItem( "new_16.gif", "NeuAuftrag", acl ), 0 );
            if( instance.getQuickTicketCount() > 0 ) {
                buttonPopup.insert( new JSeparator(), 1 );
            }
        }

        // Showing is deferred to the event dispatch thread, after the popup has been filled.
        SwingUtilities.invokeLater( new Runnable()
        {
            public void run()
            {
                try {
                    invokerButton.executeShowMenu();
                } catch( Exception e ) {
                    e.printStackTrace();
                }
            }
        } );
    }

    /**
     * Fills the apply menu with the quicktickets and enables it.
     */
    private void completeMenu()
    {
        // With no quicktickets the menu is left unchanged and not enabled.
        if( instance.getQuickTicketCount() > 0 ) {
            SwingUtilities.invokeLater( new Runnable()
            {
                public void run()
                {
                    try {
                        quickiApplyOnSelection.removeAll();
                        instance.configQuickticketMenue( quickiApplyOnSelection, "QUICKTICKET_ANWENDEN", acl );
                        quickiApplyOnSelection.setEnabled( true );
                    } catch( Exception e ) {
                        e.printStackTrace();
                    }
                }
            } );
        }
    }

    protected void finishExecution()
    {
        try {
            // If loading throws, configComponents is skipped and the error is
            // only printed.
            try {
                instance.loadQuickTickets( getResult() );
            } finally {
                closeSqlObjects();
            }
            configComponents();
        } catch( Exception e ) {
            e.printStackTrace();
        }
    }

    private void configComponents()
    {
        // The constructor used decides the target. The menu constructor sets
        // quickiApplyOnSelection, and the button constructor leaves it null.
        if( quickiApplyOnSelection != null ) {
            completeMenu();
        } else {
            triggerPopupMenuShow();
        }
    }

}
