package com.inet.helpdesk.plugins.quickticket;

import com.inet.helpdesk.core.error.HDErrors;
import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.ActionCheckError;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.plugins.quickticket.api.ApplicableQuickTicketVO;
import com.inet.helpdesk.plugins.quickticket.api.MutableApplicableActionData;
import com.inet.helpdesk.plugins.quickticket.api.QuickTicketEventListener;
import com.inet.helpdesk.plugins.quickticket.api.QuickTicketFolderStructureVO;
import com.inet.helpdesk.plugins.quickticket.api.QuickTicketFolderVO;
import com.inet.helpdesk.plugins.quickticket.api.QuickTicketManager;
import com.inet.helpdesk.plugins.quickticket.api.QuickTicketVO;
import com.inet.helpdesk.shared.model.Actions;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.remote.gui.angular.usersorgroupsselection.UsersOrGroupsSelection;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Implementation of {@link QuickTicketManager} that checks if logged-in user
 * has sufficient privileges.
 */
public class QuickTicketManagerWithPermissionChecks implements QuickTicketManager {

    /**
     * Every call that passes its check is delegated unchanged to this instance.
     */
    private final QuickTicketManager manager;

    /**
     * Decorates given instance of QuickTicketManager with privileges checks.
     *
     * @param manager instance of manager which should be decorated
     */
    public QuickTicketManagerWithPermissionChecks(QuickTicketManager manager) {
        if (manager == null) {
            throw new IllegalArgumentException("instance must not be null");
        }
        this.manager = manager;
    }

    /**
     * Note: Requires that logged-in user has privileges for processing ticket
     * (i.e. is supporter) or managing definitions of quick-tickets. If
     * requirement is not satisfied then {@link AccessDeniedException} is thrown.
     */
    @Override
    public QuickTicketVO getQuickTicket(GUID quickTicketID) {
        requireUserWhoIsSupporterOrHasAccessToQuickTicketDefinitions();
        return manager.getQuickTicket(quickTicketID);
    }

    /**
     * Note: Requires that logged-in user has privileges for processing ticket
     * (i.e. is supporter) or managing definitions of quick-tickets. If
     * requirement is not satisfied then {@link AccessDeniedException} is thrown.
     */
    @Override
    public List<GUID> getAllQuickTicketIDs() {
        requireUserWhoIsSupporterOrHasAccessToQuickTicketDefinitions();
        return manager.getAllQuickTicketIDs();
    }

    /**
     * Note: Requires that logged-in user has privileges for processing ticket
     * (i.e. is supporter) or managing definitions of quick-tickets. If
     * requirement is not satisfied then {@link AccessDeniedException} is thrown.
     */
    @Override
    public List<GUID> getConstrainedQuickTicketIDs() {
        requireUserWhoIsSupporterOrHasAccessToQuickTicketDefinitions();
        return manager.getConstrainedQuickTicketIDs();
    }

    /**
     * Note: Requires that logged-in user has privileges for managing definitions
     * of quick-tickets. If requirement is not satisfied then
     * {@link AccessDeniedException} is thrown.
     */
    @Override
    public GUID createQuickTicket(String quickTicketName, MutableTicketData ticketData, ExtensionArguments extArgs, List<MutableApplicableActionData> actionsData) {
        requireUserWithAccessToQuickTicketDefinitions();
        return manager.createQuickTicket(quickTicketName, ticketData, extArgs, actionsData);
    }

    /**
     * Note: Requires that logged-in user has privileges for managing definitions
     * of quick-tickets. If requirement is not satisfied then
     * {@link AccessDeniedException} is thrown.
     */
    @Override
    public GUID createQuickTicketFromOldSwingClientData(String quickTicketName, MutableTicketData ticketData, ExtensionArguments extArgs, List<MutableApplicableActionData> actionsData) {
        requireUserWithAccessToQuickTicketDefinitions();
        return manager.createQuickTicketFromOldSwingClientData(quickTicketName, ticketData, extArgs, actionsData);
    }

    /**
     * Note: Requires that logged-in user has privileges for managing definitions
     * of quick-tickets. If requirement is not satisfied then
     * {@link AccessDeniedException} is thrown.
     */
    @Override
    public void updateQuickTicket(QuickTicketVO updatedQuickTicket) {
        requireUserWithAccessToQuickTicketDefinitions();
        manager.updateQuickTicket(updatedQuickTicket);
    }

    /**
     * Note: Requires that logged-in user has privileges for managing definitions
     * of quick-tickets. If requirement is not satisfied then
     * {@link AccessDeniedException} is thrown.
     */
    @Override
    public void deleteQuickTicket(GUID quickTicketID) {
        requireUserWithAccessToQuickTicketDefinitions();
        manager.deleteQuickTicket(quickTicketID);
    }

    /**
     * Note: Requires that logged-in user has privileges for processing ticket
     * (i.e. is supporter). If requirement is not satisfied then
     * {@link AccessDeniedException} is thrown.
     */
    @Override
    public int createNewTicketWithQuickTicket(ApplicableQuickTicketVO customizedQuickTicket) {
        // Creating a ticket needs supporter status only. CONFIGURATION or TEMPLATE_DEFINITION
        // permission alone is not enough here.
        requireUserWhoIsSupporter();
        return manager.createNewTicketWithQuickTicket(customizedQuickTicket);
    }

    /**
     * Note: Requires that the apply-quick-ticket action is allowed on given
     * ticket. If requirement is not satisfied then the exception for the
     * corresponding error is thrown.
     */
    @Override
    public void applyQuickTicket(int ticketID, ApplicableQuickTicketVO customizedQuickTicket) {
        // This check is made per ticket by the action checker, not by user role. Any error code it
        // returns is turned into the thrown exception, and the wrapped manager is then not called.
        ActionVO action = ActionManager.getInstance().get(Actions.AKTION_QUICK_TICKET_ANWENDEN);
        ActionCheckError error = TicketManager.getTicketActionChecker().checkAction(action, ticketID);
        if (error != null) {
            throw HDErrors.createExceptionForCode(error);
        }
        manager.applyQuickTicket(ticketID, customizedQuickTicket);
    }

    /** {@inheritDoc} */
    @Override
    public List<ActionVO> getActionsAvailableForQuickTickets() {
        // This method, registerListener and unregisterListener go straight to the wrapped manager
        // without a permission check.
        return manager.getActionsAvailableForQuickTickets();
    }

    /** {@inheritDoc} */
    @Override
    public void registerListener(QuickTicketEventListener listener) {
        manager.registerListener(listener);
    }

    /** {@inheritDoc} */
    @Override
    public void unregisterListener(QuickTicketEventListener listener) {
        manager.unregisterListener(listener);
    }

    /** {@inheritDoc} */
    @Override
    public GUID createFolder(@Nullable GUID parentID, String folderName, @Nullable List<UsersOrGroupsSelection.SelectedMember> folderPermission) {
        // Changing folders needs the same definition access as changing quick-tickets.
        requireUserWithAccessToQuickTicketDefinitions();
        return manager.createFolder(parentID, folderName, folderPermission);
    }

    /** {@inheritDoc} */
    @Override
    public void updateFolder(QuickTicketFolderVO updatedFolder) {
        requireUserWithAccessToQuickTicketDefinitions();
        manager.updateFolder(updatedFolder);
    }

    /** {@inheritDoc} */
    @Override
    public void deleteFolder(GUID folderID) {
        requireUserWithAccessToQuickTicketDefinitions();
        manager.deleteFolder(folderID);
    }

    /** {@inheritDoc} */
    @Override
    public void setFolder(GUID quickTicketID, GUID folderID) {
        requireUserWithAccessToQuickTicketDefinitions();
        manager.setFolder(quickTicketID, folderID);
    }

    /** {@inheritDoc} */
    @Override
    public QuickTicketFolderVO getFolder(GUID folderID) {
        // Reading folders and their contents is allowed for supporters as well as users with
        // definition access.
        requireUserWhoIsSupporterOrHasAccessToQuickTicketDefinitions();
        return manager.getFolder(folderID);
    }

    /** {@inheritDoc} */
    @Override
    public List<GUID> listQuickTicketsInFolder(GUID folderID) {
        requireUserWhoIsSupporterOrHasAccessToQuickTicketDefinitions();
        return manager.listQuickTicketsInFolder(folderID);
    }

    /** {@inheritDoc} */
    @Override
    public List<GUID> listQuickTicketsUnassignedToFolders() {
        requireUserWhoIsSupporterOrHasAccessToQuickTicketDefinitions();
        return manager.listQuickTicketsUnassignedToFolders();
    }

    /** {@inheritDoc} */
    @Override
    public QuickTicketFolderStructureVO getFolderStructure() {
        requireUserWhoIsSupporterOrHasAccessToQuickTicketDefinitions();
        return manager.getFolderStructure();
    }

    /**
     * When there is no current user account, the check always fails. CONFIGURATION or
     * TEMPLATE_DEFINITION is tested first, and supporter status only when neither is held.
     */
    private void requireUserWhoIsSupporterOrHasAccessToQuickTicketDefinitions() {
        UserAccount currentUserAccount = UserManager.getInstance().getCurrentUserAccount();
        if (currentUserAccount != null) {
            if (SystemPermissionChecker.hasAnyPermission(currentUserAccount, Permission.CONFIGURATION,
                HdPermissions.TEMPLATE_DEFINITION)) {
                return; // User has all permissions which are required.
            }
            if (HDUsersAndGroups.isSupporter(currentUserAccount)) {
                return; // User has all permissions which are required.
            }
        }
        // Each requirement throws AccessDeniedException with its own message key, so the message
        // tells which rule failed.
        throw new AccessDeniedException(
            QuickTicketServerPlugin.MSG.getMsg("quickticketmanager.errormessage.requiredSupporterOrAccessToDefinitions"));
    }

    /**
     * Passes only for a logged-in supporter. System permissions are not considered.
     */
    private void requireUserWhoIsSupporter() {
        UserAccount currentUserAccount = UserManager.getInstance().getCurrentUserAccount();
        if (currentUserAccount != null) {
            if (HDUsersAndGroups.isSupporter(currentUserAccount)) {
                return; // User has all permissions which are required.
            }
        }
        throw new AccessDeniedException(QuickTicketServerPlugin.MSG.getMsg("quickticketmanager.errormessage.requiredSupporter"));
    }

    /**
     * Passes only for a logged-in user holding CONFIGURATION or TEMPLATE_DEFINITION. Supporter
     * status alone fails.
     */
    private void requireUserWithAccessToQuickTicketDefinitions() {
        UserAccount currentUserAccount = UserManager.getInstance().getCurrentUserAccount();
        if (currentUserAccount != null) {
            if (SystemPermissionChecker.hasAnyPermission(currentUserAccount, Permission.CONFIGURATION,
                HdPermissions.TEMPLATE_DEFINITION)) {
                return; // User has all permissions which are required.
            }
        }
        throw new AccessDeniedException(
            QuickTicketServerPlugin.MSG.getMsg("quickticketmanager.errormessage.requiredAccessToDefinitions"));
    }

}
