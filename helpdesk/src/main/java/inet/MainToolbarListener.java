/*
 * Handles toolbar and menu actions for the main window or for one ticket window, chosen by the
 * action command string. "Exit" closes the application. Four fixed commands open web pages
 * relative to the client's base URL through its applet context. Any other command is turned into a
 * number by MajorTabPanelConstructor.getCommandTyp; positive numbers become button actions and the
 * rest open an options dialog. A null ticketPanel means the listener belongs to the main toolbar.
 * That choice decides which panel handles actions, configures the popup and supplies parent
 * windows.
 */
package inet;

import com.inet.helpdesk.components.DialogImpl;
import com.inet.helpdesk.components.MenuButtonPopup;
import com.inet.helpdesk.dialogs.Auftragsbearbeitung;
import com.inet.helpdesk.dialogs.telefon.TelefonList;
import com.inet.helpdesk.dialogs.telefon.TelefonSuchmaske;
import com.inet.helpdesk.loader.MajorTabPanelConstructor;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JToolBar;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * One instance serves as both the action listener of the toolbar and the listener of its
 * configuration popup.
 */
public class MainToolbarListener implements ActionListener, PopupMenuListener {

    /**
     * Checked before all other commands, so an exit request never reaches the command lookup.
     */
    public final static String    EXIT_COMMAND = "Exit";

    private Auftragsbearbeitung   ticketPanel;
    private HelpDeskClient        instance;
    private MenuButtonPopup       configMenuPopup;
    /**
     * The toolbar is used only by setButtonState.
     */
    private JToolBar              tb;

    /**
     * Initialisiere mit einem Auftrag. Wenn ticketPanel null, so wird davon
     * ausgegangen, das der Eventhandler eigenstaendig an der MainToolbar haengt
     * 
     * @param ticketPanel das gehaltene Auftrag
     */
    public MainToolbarListener( Auftragsbearbeitung ticketPanel, HelpDeskClient instance, JToolBar tb ) {
        this.ticketPanel = ticketPanel;
        this.instance = instance;
        this.tb = tb;
    }

    /**
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    @Override
    public void actionPerformed( ActionEvent evt ) {
        String actionCommand = evt.getActionCommand();

        // The closing observer is deactivated before applicationClose(true) is called.
        if( EXIT_COMMAND.equals( actionCommand ) ) {
            ClosingMsgObserver.getInstance().deActivate();
            instance.applicationClose( true );
        } else if( actionCommand != null && actionCommand.length() > 0 ) {
            if( actionCommand.equals( "UserAndGroupManager" ) ) {
                try {
                    instance.getAppletContext().showDocument( new URL( instance.getBaseUrl(), "usersandgroups/" ),
                            "_blank" );
                } catch( MalformedURLException e ) {
                    e.printStackTrace();
                }
            } else if( actionCommand.equals( "207" ) ) {
                try {
                    instance.getAppletContext().showDocument(
                            new URL( instance.getBaseUrl(), "usersandgroups/show/resourcesonly/" ), "_blank" );
                } catch( MalformedURLException e ) {
                    e.printStackTrace();
                }
            } else if( actionCommand.equals( "KnowledgeBase" ) ) {
                try {
                    instance.getAppletContext().showDocument( new URL( instance.getBaseUrl(), "knowledgebase/" ),
                            "_blank" );
                } catch( MalformedURLException e ) {
                    e.printStackTrace();
                }
            } else if( actionCommand.equals( "Configuration" ) ) {
                try {
                    // An empty relative part resolves to the base URL itself.
                    instance.getAppletContext().showDocument( new URL( instance.getBaseUrl(), "" ), "_blank" );
                } catch( MalformedURLException e ) {
                    e.printStackTrace();
                }
            } else {
                // Values of zero or below fall through to the options dialog branch.
                int command = MajorTabPanelConstructor.getCommandTyp( actionCommand );
                if( command > 0 ) {
                    /** Telefon-Modul */
                    if( command == 256 ) {
                        // The search mask's parent is the ticket window when one is set, otherwise
                        // the main frame; the mask is closed when it reports nothing to run.
                        TelefonSuchmaske tsm = new TelefonSuchmaske( instance,
                                ticketPanel != null ? ticketPanel.getWindowReferenz() : instance.getFrame() );
                        if( tsm.mustExecute() ) {
                            DialogImpl.initDialog( new TelefonList( tsm, instance ) );
                        } else {
                            tsm.close( true );
                        }
                    } else if( ticketPanel != null ) {
                        // Modifiers are passed along, so the handler can tell, for example, a
                        // Shift-click from a plain click.
                        ticketPanel.buttonAction( command, actionCommand, evt.getModifiers() );
                    } else {
                        instance.getMainTabPanel().executeButtonAction( command, actionCommand, evt.getModifiers() );
                    }
                } else {
                    // Config-Dialog
                    Frame frm = ticketPanel != null ? ticketPanel.getWindowReferenz() : instance.getFrame();
                    // A command with no positive number is treated as an options dialog name and
                    // opened over the same parent window as above.
                    instance.detectAndOpenOptionsDialog( actionCommand, frm );
                }
            }
        }

    }

    /**
     * Setze den Button- und Menueintraege-Typ fuer das ticketPanel. Wird von
     * Auftrag-Dialog aufgerufen
     * 
     * @param typ int Zugriffstyp
     */
    public void setButtonState( int typ ) {
        // The first argument is fixed at 3, and only this listener's own toolbar is updated.
        MajorTabPanelConstructor.setButtonState( 3, typ, tb );
    }

    /**
     * Initialiere das Popupmenu.
     * 
     * @param configMenuPopup Popup-Objekt
     */
    public void setPopup( MenuButtonPopup configMenuPopup ) {
        // Calling this again registers the listener on the new popup too, while the field keeps
        // only the latest one.
        this.configMenuPopup = configMenuPopup;
        this.configMenuPopup.addPopupMenuListener( this );
    }

    /**
     * @see javax.swing.event.PopupMenuListener#popupMenuWillBecomeVisible(javax.swing.event.PopupMenuEvent)
     */
    @Override
    public void popupMenuWillBecomeVisible( PopupMenuEvent e ) {
        // Each time before the popup opens, the ticket panel or the main tab panel's displayed
        // dialog fills it.
        if( ticketPanel != null ) {
            ticketPanel.configToolPopup( this.configMenuPopup );
        } else {
            instance.getMainTabPanel().getDisplayedDialog().configToolPopup( this.configMenuPopup );
        }
    }

    /**
     * @see javax.swing.event.PopupMenuListener#popupMenuWillBecomeInvisible(javax.swing.event.PopupMenuEvent)
     */
    @Override
    public void popupMenuWillBecomeInvisible( PopupMenuEvent e ) {
    }

    /**
     * @see javax.swing.event.PopupMenuListener#popupMenuCanceled(javax.swing.event.PopupMenuEvent)
     */
    @Override
    public void popupMenuCanceled( PopupMenuEvent e ) {
    }
}
