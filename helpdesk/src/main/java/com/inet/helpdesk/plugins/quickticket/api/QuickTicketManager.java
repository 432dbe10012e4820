package com.inet.helpdesk.plugins.quickticket.api;

import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.id.GUID;
import com.inet.remote.gui.angular.usersorgroupsselection.UsersOrGroupsSelection;

import java.util.List;

import javax.annotation.Nullable;

/**
 *         The QuickTicketManager provides an interface to work with quick tickets.
 *         <p>
 *         See {@link QuickTicketVO} for the general concept of quick tickets.
 */
public interface QuickTicketManager
{
    /** Max Length for a quick ticket name. */
    public static final int QUICK_TICKET_NAME_LENGTH_LIMIT = 100;

    /** Max Length for a folder name. */
    public static final int FOLDER_NAME_LENGTH_LIMIT = 100;

    /**
     * Get the quick ticket with the given ID.
     * 
     * @param quickTicketID Must not be null.
     * @return The quick ticket.
     */
    QuickTicketVO getQuickTicket( GUID quickTicketID );

    /**
     * @return List of all quick ticket IDs. May be empty.
     */
    List<GUID> getAllQuickTicketIDs();

    /**
     * @return List of the IDs of the constrained quick tickets, those that the desktop client can show and edit
     *         (their {@link #getQuickTicket(GUID) quick ticket} is a
     *         {@link com.inet.helpdesk.plugins.quickticket.swing.shared.ConstrainedQuickTicketVO}). May be empty.
     */
    List<GUID> getConstrainedQuickTicketIDs();

    /**
     * Creates a new quick ticket and assigns a new ID.
     * 
     * @param name Name of the new QuickTicketVO. Must not be null or empty after trim. Max Length is
     *            {@link #QUICK_TICKET_NAME_LENGTH_LIMIT}.
     * @param ticketData Data of the ticket. Must not be null.
     * @param extArgs Extension arguments of the ticket. Must not be null.
     * @param actions Actions to execute with the given quick ticket. Must not be null but may be empty.
     * @return ID of the created quick ticket.
     */
    GUID createQuickTicket( String name, MutableTicketData ticketData, ExtensionArguments extArgs,
                            List<MutableApplicableActionData> actions );

    /**
     * Creates a new quick ticket from old swing client data and assigns a new ID.
     * 
     * @param name Name of the new QuickTicketVO. Must not be null or empty after trim. Max Length is
     *            {@link #QUICK_TICKET_NAME_LENGTH_LIMIT}.
     * @param ticketData Data of the ticket. Must not be null.
     * @param extArgs Extension arguments of the ticket. Must not be null.
     * @param actions Actions to execute with the given quick ticket. Must not be null but may be empty.
     * @return ID of the created quick ticket.
     */
    GUID createQuickTicketFromOldSwingClientData( String name, MutableTicketData ticketData,
                                                      ExtensionArguments extArgs, List<MutableApplicableActionData> actions );

    /**
     * Updates the quick ticket.
     * 
     * @param quickTicket Must not be null. Must have an existing ID. Name must not be null or empty after trim. Max
     *            Length is {@link #QUICK_TICKET_NAME_LENGTH_LIMIT}.
     */
    void updateQuickTicket( QuickTicketVO quickTicket );

    /**
     * Deletes the quick ticket with the given ID if it exists.
     * 
     * @param quickTicketID Must not be null.
     */
    void deleteQuickTicket( GUID quickTicketID );

    /**
     * Creates a new ticket for the given applicable quick ticket.
     * 
     * @param applicableQuickTicket must not be null.
     * @return ticket number of the new ticket if successful.
     */
    int createNewTicketWithQuickTicket( ApplicableQuickTicketVO applicableQuickTicket );

    /**
     * Applies the given applicable quick ticket on the given ticket.
     * 
     * @param ticketID the ID of the ticket the quick ticket is applied to
     * @param applicableQuickTicket must not be null.
     */
    void applyQuickTicket( int ticketID, ApplicableQuickTicketVO applicableQuickTicket );

    /**
     * Get all actions which can be used in quick tickets.
     * 
     * @return list with all actions which can be used in quick tickets.
     */
    List<ActionVO> getActionsAvailableForQuickTickets();

    /**
     * Register a listener which receives quick ticket events.
     * 
     * @param listener which receives quick ticket events.
     */
    void registerListener( QuickTicketEventListener listener );

    /**
     * Unregister a listener which receives no more quick ticket events.
     * 
     * @param listener which receives no more quick ticket events.
     */
    void unregisterListener( QuickTicketEventListener listener );

    /**
     * Create a new folder
     *
     * @param parentFolder ID of the parent folder. May be null for a root folder.
     * @param folderName Name of the new folder. Must not be null or empty after trim. Max
     *            Length is {@link #FOLDER_NAME_LENGTH_LIMIT}.
     * @param memberships User or group memberships that should have access to the folder. May be null.
     *
     * @return the ID of the new created folder object
     */
    GUID createFolder( @Nullable GUID parentFolder, String folderName, @Nullable List<UsersOrGroupsSelection.SelectedMember> memberships );

    /**
     * Update an existing folder object.
     *
     * @param folder the folder to be updated.
     */
    void updateFolder( QuickTicketFolderVO folder );

    /**
     * Delete an existing folder.
     *
     * @param folderID the ID of the folder to be deleted.
     */
    void deleteFolder( GUID folderID );

    /**
     * Sets a folder for the quick ticket
     * 
     * @param quickTicketID the ID of the quick ticket
     * @param newFolder The new folder of the quick ticket.
     */
    void setFolder( GUID quickTicketID, @Nullable GUID newFolder );

    /**
     * Get a QuickTicketFolderVO object for a folder ID
     * 
     * @param folderID the ID of the requested folder
     * @return the VO of the folder
     */
    QuickTicketFolderVO getFolder( GUID folderID );

    /**
     * Get IDs of the quick tickets belonging to a folder.
     *
     * @param folderID the ID of the requested folder
     * @return The list of quick tickets.
     */
    List<GUID> listQuickTicketsInFolder( GUID folderID );

    /**
     * Get IDs of the quick tickets not assigned to any folder.
     *
     * @return The list of quick tickets.
     */
    List<GUID> listQuickTicketsUnassignedToFolders();

    /**
     * Get the folder structure in form of a tree.
     *
     * @return wrapper of the hierarchy of the folders.
     */
    QuickTicketFolderStructureVO getFolderStructure();

}
