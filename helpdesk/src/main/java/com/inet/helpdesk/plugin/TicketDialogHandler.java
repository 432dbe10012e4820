package com.inet.helpdesk.plugin;

import com.inet.helpdesk.components.SubWindow;
import com.inet.helpdesk.core.components.DialogBase;
import com.inet.helpdesk.core.provider.HdDialogProvider;
import com.inet.helpdesk.core.provider.TicketProcessingDialog;
import com.inet.helpdesk.dialogs.Auftragsbearbeitung;
import com.inet.helpdesk.dialogs.Email;
import com.inet.helpdesk.dialogs.HelpDeskDialog;
import com.inet.helpdesk.loader.TicketReferences;

import inet.HelpDeskClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * This class is for dialog handling. It specify all opened dialogs with the specific inet point and the id. The key of a
 * subwindow is the classpoint.id.inetpoint ie. 3_9999_102
 *
 */
public class TicketDialogHandler implements HdDialogProvider
{
    /**
     * The help desk client instance.
     */
    private final HelpDeskClient instance;

    /**
     * A map with all open tickets.
     */
    private HashMap<Integer,TicketReferences> openTickets;

    /**
     * These map contains all open windows.
     */
    private HashMap<String, SubWindow> subWindows;

    /**
     * Create a new instance.
     *
     * @param instance the help desk client instance
     */
    public TicketDialogHandler( HelpDeskClient instance )
    {
        openTickets = new HashMap<Integer, TicketReferences>();
        subWindows = new HashMap<String, SubWindow>();
        this.instance = instance;
    }

    /**
     * Returns the key set of all ticket dialogs that are opened at the moment. The returned set can be used to close
     * opened dialogs for the document that is removed on the server.
     *
     * @return a set with the ids of ticket dialogs that are opened by the instance
     */
    public Set<Integer> getTicketKeys()
    {
        // The set is backed by the map, so it changes as tickets open and close; closing dialogs
        // while iterating over it changes it underneath.
        return openTickets.keySet();
    }

    /**
     * Returns the references for an open ticket dialog. If the dialog is opened the references are returned otherwise
     * null.
     *
     * @param id the id of the ticket
     * @return the content references for the ticket
     */
    public TicketReferences getTicketReferences( int id )
    {
        return openTickets.get( new Integer(id) );
    }

    /**
     * Add a new ticket dialog to the handler.
     *
     * @param ticketId the id of the ticket
     * @param ticket the ticket dialog
     */
    public void noticeOpen( int ticketId, Auftragsbearbeitung ticket )
    {
        Integer key = new Integer( ticketId );
        TicketReferences ref = openTickets.get( key );
        if( ref == null )
        {
            // The first dialog for a ticket creates its references. Later dialogs replace the one
            // stored in the existing references.
            openTickets.put( key, new TicketReferences( ticket, instance ) );
        }
        else
        {
            ref.setTicketDlg( ticket );
        }
    }

    /**
     * Remove a ticket dialog from the handler.
     *
     * @param ticketId the id of the ticket
     * @param ticket the ticket dialog
     */
    public void removeFromOpenTickets( int ticketId, HelpDeskDialog ticket )
    {
        try
        {
            Integer key = new Integer( ticketId );
            TicketReferences ref = openTickets.get( key );
            if( ref != null )
            {
                // The entry is dropped only when noticeClose reports true. Exceptions are printed
                // and not passed on.
                if( ref.noticeClose( ticket, true ) )
                {
                    openTickets.remove( key );
                }
            }

        }
        catch( Exception ex )
        {
            ex.printStackTrace();
        }
    }

    /**
     * Test if a key is in the subwindow.
     *
     * @param key thekey to test
     * @return true if the key exists
     */
    public boolean existsKey( String key )
    {
        // A key mapped to null counts as absent.
        return subWindows.get( key ) != null? true: false;
    }

    /**
     * Add a subwindow to the map.
     *
     * @param key the key of the window
     * @param dialog the dialog to add
     */
    public void addDialog( String key, SubWindow dialog )
    {
        // An existing window under the same key is replaced without being closed.
        subWindows.put( key, dialog );
    }

    /**
     * Get a subwindow from the map.
     *
     * @param key the key for the supwindow.
     * @return the subwindow
     */
    public SubWindow getDialog( String key )
    {
        return subWindows.get( key );
    }

    /**
     * This method is called if a subwindow is closed. Then th map is updated.
     *
     * @param key the key for the supwindow.
     */
    public void subWindowClosed( String key )
    {
        subWindows.remove( key );
    }

    /**
     * Get the list of subwindows.
     *
     * @return all subwindows
     */
    public HashMap<String, SubWindow> getSubWindows()
    {
        // This is the live map; changes made by callers affect this handler.
        return subWindows;
    }

    /**
     * After a reconnection to a server this method can call to notify all subwindows.
     */
    public void postReConnect()
    {
        if( subWindows.size() > 0 )
        {
            for( Map.Entry<String, SubWindow> window: subWindows.entrySet() )
            {
                window.getValue().connectionRegained();
            }
        }
    }

    /**
     * Close the subwindow for the given key if it is open.
     *
     * @param key the key for subwindow to close.
     */
    public void forceClose( String key )
    {
        SubWindow sw = subWindows.get( key );
        if( sw != null )
        {
            // The map entry is not removed here.
            sw.closeWindow();
        }
    }

    /**
     * This method make visible a dialog.
     *
     * @param key the dialog to show
     * @return true if a window is for the key otherwise false
     */
    public boolean showWindow( String key )
    {
        SubWindow sw = subWindows.get( key );
        if( sw != null )
        {
            sw.showWindow();
        }
        return sw != null;
    }

    /** {@inheritDoc} */
    @Override
    public TicketProcessingDialog getTicketDialog( int ticketId )
    {
        TicketReferences ref = getTicketReferences( ticketId );
        if( ref != null )
        {
            // Null when no dialog is open for the ticket.
            return ref.getTicketDlg();
        }
        else
        {
            return null;
        }
    }

    /** {@inheritDoc} */
    @Override
    public ArrayList<DialogBase> getEmailDialog( int ticketId )
    {
        ArrayList<DialogBase> list = null;
        // The trailing underscore keeps ticket 42 ("105_42_") from matching keys of ticket 420
        // ("105_420_").
        String emailDlgKey = "105_" + ticketId + "_";
        for( Map.Entry<String, SubWindow> window: subWindows.entrySet() )
        {
            if( window.getKey().startsWith( emailDlgKey ) )
            {
                // Other dialogs under the same prefix are ignored.
                if( window.getValue().getHelpDeskDialog() instanceof Email )
                {
                    if( list == null )
                    {
                        list = new ArrayList<DialogBase>();
                    }
                    list.add( (Email)window.getValue().getHelpDeskDialog() );
                }
            }
        }
        // Null, not an empty list, when no email dialog is open.
        return list;
    }
}
