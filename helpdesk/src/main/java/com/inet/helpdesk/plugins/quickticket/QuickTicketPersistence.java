package com.inet.helpdesk.plugins.quickticket;

import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.plugins.quickticket.api.MutableApplicableActionData;
import com.inet.helpdesk.plugins.quickticket.api.QuickTicketFolderStructureVO;
import com.inet.helpdesk.plugins.quickticket.api.QuickTicketFolderVO;
import com.inet.helpdesk.plugins.quickticket.api.QuickTicketVO;
import com.inet.id.GUID;
import com.inet.remote.gui.angular.usersorgroupsselection.UsersOrGroupsSelection;

import java.util.List;
import java.util.concurrent.Callable;

import javax.annotation.Nullable;

/**
 * Persistence of quick-tickets and their folders.
 *
 */
public interface QuickTicketPersistence {

    /**
     * Load a complete ticket with all related data.
     *
     * @param quickTicketID The quick-ticket id
     * @return the quick-ticket or <code>null</code> if it does not exist.
     */
    @Nullable
    QuickTicketVO load( GUID quickTicketID );

    /**
     * Load all known quick ticket IDs in no special order.
     *
     * @return a list of quick ticket IDs
     */
    List<GUID> listAll();

    /**
     * Save a new ticket in database.
     *
     * @param quickTicketID        the new quick-ticket ID
     * @param quickTicketName      the new quick-ticket name
     * @param ticketData           set independent fields of the ticket
     * @param extArgs              arguments for extensions (e.g., user roles, mandator ..)
     * @param applicableActionData the applicable actions for the ticket
     */
    void saveNew( GUID quickTicketID,
                  String quickTicketName,
                  MutableTicketData ticketData,
                  ExtensionArguments extArgs,
                  List<MutableApplicableActionData> applicableActionData );

    /**
     * Update a ticket in database and insert the ticket if it does not exist. Hint: Use
     * {@link #saveNew(GUID, String, MutableTicketData, ExtensionArguments, List)} to insert new quick-tickets.
     *
     * @param quickTicketID        the modified quick-ticket ID
     * @param quickTicketName      the modified quick-ticket name
     * @param ticketData           set independent fields of the ticket
     * @param extArgs              arguments for extensions (e.g., user roles, mandator ..)
     * @param applicableActionData the applicable actions for the ticket
     */
    void save( GUID quickTicketID,
               String quickTicketName,
               MutableTicketData ticketData,
               ExtensionArguments extArgs,
               List<MutableApplicableActionData> applicableActionData );

    /**
     * Delete a quick ticket.
     *
     * @param quickTicketID the quick ticket to delete
     */
    void delete( GUID quickTicketID );

    /**
     * Get the assigned int ID of the quick-ticket for usage in tickets.
     *
     * @param quickTicketID the quick-ticket ID
     * @return the int ID or <code>null</code> if the ID is unknown
     */
    @Nullable
    Integer getIntID( GUID quickTicketID );

    /**
     * Run an operation in a transaction.
     *
     * @param operation the operation to run in transaction
     * @param <R>       the transaction return value type
     * @return the result of the operation.
     */
    <R> R inTransaction( Callable<R> operation );

    /**
     * Load folder meta data incl. members of groups. Ignore sub folder and their permissions.
     *
     * @param folderID the folder to load
     * @return the loaded folder or <code>null</code> if the folder is not found
     */
    @Nullable
    QuickTicketFolderVO loadFolder( GUID folderID );

    /**
     * Load all folder meta data but not the members of groups.
     *
     * @return the root folder structure.
     */
    QuickTicketFolderStructureVO loadFolderStructure();

    /**
     * Load IDs of quick tickets assigned to a folder.
     *
     * @param folderID the folder to search tickets
     * @return the list of quick-tickets in this folder. Tickets of sub-folders are not included to the result list.
     */
    List<GUID> listQuickTicketsInFolder( @Nullable GUID folderID );

    /**
     * Set a folder to a quick ticket without store of QT fields.
     *
     * @param quickTicketID the quick-ticket to set a new folder
     * @param folderID      the new folder or <code>null</code> to assign no folder
     */
    void setFolder( GUID quickTicketID, @Nullable GUID folderID );

    /**
     * Save a new folder
     *
     * @param parentFolderID the parent id or <code>null</code> for a new root folder.
     * @param folderID       the new ID
     * @param folderName     the name of the new folder
     * @param folderPermissions optional permissions of folder
     */
    void saveNewFolder( @Nullable GUID parentFolderID,
                        GUID folderID,
                        String folderName,
                        @Nullable List<UsersOrGroupsSelection.SelectedMember> folderPermissions );

    /**
     * Save modified folder. Create new folder if the ID is unknown.
     *
     * @param parentFolderID the parent id or <code>null</code> for a new root folder.
     * @param folderID       the modified ID
     * @param folderName     the modified name
     * @param folderPermissions optional permissions of folder
     */
    void saveFolder( @Nullable GUID parentFolderID, GUID folderID, String folderName, @Nullable List<UsersOrGroupsSelection.SelectedMember> folderPermissions );

    /**
     * Delete a folder and set <code>null</code> to folders of all quick tickets with assigned folder.
     *
     * @param folderID the folder to delete
     */
    void deleteFolder( GUID folderID );
}
