/*
 * Handles the client's main and ticket toolbars by mapping action commands to work. Exit closes
 * the application. A few fixed commands open server pages relative to the base URL in a new
 * browser window. Any other command is sent by its command type to the phone search, the ticket
 * panel, the main tab panel or an options dialog. The same instance also listens to the
 * configuration popup menu and has the ticket panel, or else the displayed dialog, fill it just
 * before it appears.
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

public class MainToolbarListener implements ActionListener, PopupMenuListener
{
    /**
     * Command string that closes the application.
     */
    public final static String EXIT_COMMAND = "Exit";

    private Auftragsbearbeitung ticketPanel;
    private HelpDeskClient instance;
    private MenuButtonPopup configMenuPopup;
    private JToolBar tb;

    /**
     * referenz für menubehandling Hauptmenü oder Ticketmaske
     * @param fenster Ticketmaske
     * @param instance Referenz auf HelpDeskClient
     */
    public MainToolbarListener(Auftragsbearbeitung fenster, HelpDeskClient instance, JToolBar tb)
    {
        this.ticketPanel = fenster;
        this.instance = instance;
        this.tb = tb;
    }

    /**
     * Null or empty commands are ignored. Fixed names are tested first, and the remaining commands
     * are resolved through MajorTabPanelConstructor.getCommandTyp.
     */
    public void actionPerformed(ActionEvent evt)
    {
        String actionCommand = evt.getActionCommand();
        if(EXIT_COMMAND.equals(actionCommand))
        {
            // The closing observer is deactivated before applicationClose(true) is called.
            ClosingMsgObserver.getInstance().deActivate();
            instance.applicationClose( true);
        }
        else if(actionCommand!=null && actionCommand.length()>0)
        {
            if(actionCommand.equals("UserAndGroupManager"))
            {
                try
                {
                    // Each link command builds its URL relative to the base URL and opens it with
                    // the "_blank" target, which opens a new browser window.
                    instance.getAppletContext().showDocument(new URL(instance.getBaseUrl(), "usersandgroups/"), "_blank");
                } catch (MalformedURLException e)
                {
                    e.printStackTrace();
                }
            }
            else if(actionCommand.equals("207"))
            {
                try
                {
                    instance.getAppletContext().showDocument(new URL(instance.getBaseUrl(), "usersandgroups/show/resourcesonly/"), "_blank");
                } catch (MalformedURLException e)
                {
                    e.printStackTrace();
                }
            }
            else if( actionCommand.equals("KnowledgeBase"))
            {
                try
                {
                    instance.getAppletContext().showDocument(new URL( instance.getBaseUrl(), "knowledgebase/"), "_blank");
                }
                catch( MalformedURLException e)
                {
                    e.printStackTrace();
                }
            }
            else if( actionCommand.equals("Configuration"))
            {
                try
                {
                    instance.getAppletContext().showDocument(new URL( instance.getBaseUrl(), ""), "_blank");
                }
                catch( MalformedURLException e)
                {
                    e.printStackTrace();
                }
            }
            else if( actionCommand.equals( "ItilCommand"))
            {
                try
                {
                    instance.getAppletContext().showDocument(new URL( instance.getBaseUrl(), "configmanager/page/configuration.ticket.ticketvalues/dialog/helpdesk.main.itil"), "_blank");
                }
                catch( MalformedURLException e)
                {
                }
            }
            else if( actionCommand.equals( "InventarCommand"))
            {
                try
                {
                    instance.getAppletContext().showDocument(new URL( instance.getBaseUrl(), "inventory"), "_blank");
                }
                catch( MalformedURLException e)
                {
                }
            }
            else if(actionCommand.equals("OptionenLink"))
            {
                try
                {
                    instance.getAppletContext().showDocument(new URL(instance.getBaseUrl(), "configmanager/"), "_blank");
                } catch (MalformedURLException e)
                {
                    e.printStackTrace();
                }
            }
            else
            {
                // A positive type is a toolbar action, while zero or a negative type is treated as
                // an options-dialog name.
                int command = MajorTabPanelConstructor.getCommandTyp(actionCommand);
                if(command > 0)
                {
                    if(command == 256)
                    {
                        // The search mask gets the ticket window as its parent when this listener
                        // belongs to a ticket panel, and otherwise the main frame.
                        TelefonSuchmaske searchMask = new TelefonSuchmaske(instance, ticketPanel != null ? ticketPanel.getWindowReferenz() : instance.getFrame() );
                        // The result list opens only when the mask says the search must run.
                        // Otherwise the mask is closed.
                        if(searchMask.mustExecute())
                        {
                            DialogImpl.initDialog( new TelefonList(searchMask, instance));
                        }
                        else
                            searchMask.close(true);
                    }
                    else
                    {
                        // The action goes to the ticket panel when one is attached, and otherwise
                        // to the main tab panel, together with the event's modifier keys.
                        if(ticketPanel != null)
                            ticketPanel.buttonAction(command, actionCommand, evt.getModifiers());
                        else
                            instance.getMainTabPanel().executeButtonAction(command, actionCommand, evt.getModifiers());
                    }
                }
                else
                {
                    // detectAndOpenOptionsDialog gets the same parent window that is chosen for
                    // the search mask.
                    Frame frame = ticketPanel != null ? ticketPanel.getWindowReferenz() : instance.getFrame();
                    instance.detectAndOpenOptionsDialog(actionCommand, frame);
                }
            }
        }
    }

    /**
     * setzt den Status der Buttons
     * @param state
     */
    public void setButtonState(int state)
    {
        // Forwards the state to the shared button-state routine for this listener's toolbar, with
        // 3 as its first argument.
        MajorTabPanelConstructor.setButtonState(3, state, tb);
    }

    public void setPopup(MenuButtonPopup configMenuPopup)
    {
        this.configMenuPopup = configMenuPopup;
        // Registers this listener, so popupMenuWillBecomeVisible can fill the popup each time
        // before it appears.
        configMenuPopup.addPopupMenuListener(this);
    }

    /**
     * Each time the popup is about to open, it is filled by the ticket panel if one is attached,
     * and otherwise by the dialog that the main tab panel currently shows.
     */
    public void popupMenuWillBecomeVisible(PopupMenuEvent e)
    {
        if(ticketPanel != null)
            ticketPanel.configToolPopup(configMenuPopup);
        else
            instance.getMainTabPanel().getDisplayedDialog().configToolPopup(configMenuPopup);
    }

    public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {}
    public void popupMenuCanceled(PopupMenuEvent e) {}

}
