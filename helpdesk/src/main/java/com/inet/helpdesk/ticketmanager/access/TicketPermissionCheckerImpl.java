/*
 * Works out what the current user may do with a ticket and answers yes/no questions built on that.
 * getTicketPermissionInfo combines end-user access (owner, supervisor of the owner's team, or
 * additional access), resource access and dispatcher access into a TicketPermissionContext. The
 * read, write and rea step checks call it and inspect the result. The readDAO given to the
 * constructor loads tickets, rea steps and bundle members, while other lookups go through the
 * user, group and ticket managers. The current user account is fetched from UserManager on each
 * call, and several methods throw AccessDeniedException when none is set.
 */
package com.inet.helpdesk.ticketmanager.access;

import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.TicketPermissionChecker;
import com.inet.helpdesk.core.ticketmanager.fields.usergroup.UserClassManager;
import com.inet.helpdesk.core.ticketmanager.fields.usergroup.UserClassVO;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketPermissionContext;
import com.inet.helpdesk.core.ticketmanager.model.TicketPermissionContext.TicketAccess;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.tickets.additionalaccess.TicketAdditionalAccessValue;
import com.inet.helpdesk.core.ticketview.CustomTicketViewDefinition;
import com.inet.helpdesk.ticketmanager.dao.TicketReadDAO;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.helpdesk.usersandgroups.groups.fields.ResourceFieldSettings;
import com.inet.id.GUID;
import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.usersandgroups.api.Hash;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Checks the access of the current user to tickets and rea steps as end user,
 * resource member or dispatcher.
 */
public class TicketPermissionCheckerImpl implements TicketPermissionChecker {


    /**
     * Set once in the constructor and used by the read checks and by getTicketPermissionInfo(int)
     * to load tickets, rea steps and bundle members.
     */
    private TicketReadDAO readDAO;

    /**
     * @param readDAO the DAO used to read tickets and rea steps
     */
    public TicketPermissionCheckerImpl(TicketReadDAO readDAO) {
        this.readDAO = readDAO;
    }

    @Override
    public boolean checkCurrentUserCanReadTicket(int ticketId) {
        TicketPermissionContext context = getTicketPermissionInfo(ticketId);
        // A null context means the ticket was not found, and that case returns true. Only a found
        // ticket with no access of any kind gives false.
        if (context != null && !context.hasAnyAccessToTicket()) {
            return false;
        }
        return true;
    }

    @Override
    public boolean checkCurrentUserCanReadReaStep(int reaStepID) {
        ReaStepVO reaStep = readDAO.getReaStep(reaStepID);
        // A missing rea step, or a missing ticket below, is answered with true, the same way
        // checkCurrentUserCanReadTicket treats an unknown ticket.
        if (reaStep == null) {
            return true;
        }
        int ticketId = reaStep.getOrgBunID();
        TicketPermissionContext context = getTicketPermissionInfo(ticketId);
        if (context == null) {
            return true;
        }
        if (context.hasAnyAccessToTicket()) {
            return true;
        }

        // dispatcher/Supporter/Superviser does NOT have access to the ticket
        // maybe it is enduser with Access and reastep is visible bundle members
        for (TicketVOSingle bundleMember : readDAO.getTicketsInBundle(reaStep.getBunID(), true)) {
            context = getTicketPermissionInfo(bundleMember.getID());
            if (context == null) {
                continue; // can not tell, should not happen
            }
            if (!context.hasEnduserAccessToTicket()) {
                continue;
            }
            // Bundle visibility is a property of the rea step, so a step that is not bundle
            // visible fails no matter how many members grant end-user access.
            if (reaStep.isBundleVisible()) {
                return true; // enduser can see the reastep, because it exists on the ticket
            }
        }
        return false;
    }

    /**
     * True when the current user is the owner, or supervises the team the owner belongs to. A null
     * owner, a missing current user, an unknown owner or an owner without a team all give false.
     */
    private boolean hasOwnerAccess(@Nullable GUID ownerGUID, TicketVO ticket) {
        if (ownerGUID == null) {
            return false;
        }

        boolean hasAccess = false;

        UserAccount userAccount = UserManager.getInstance().getCurrentUserAccount();
        if (userAccount == null) {
            return false;
        }
        // 1. is the current user the owner
        if (userAccount != null && userAccount.getID().equals(ownerGUID)) {
            hasAccess = true;
        } else {
            // 2. is the current user supervisor of the owner's team
            int ownerId = HDUsersAndGroups.getUserID(ownerGUID);
            // A negative id from getUserID ends the check with false.
            if (ownerId > -1) {
                UserAccount ownerUser = HDUsersAndGroups.getUserAccount(ownerId);
                if (ownerUser != null) {
                    Integer ownerGroupId = (Integer)ownerUser.getValue(HDUsersAndGroups.FIELD_CLASS_ID);
                    if (ownerGroupId != null) {
                        // check all teams supervised by the current user for the owner's team
                        UserClassManager grmgr = UserClassManager.getInstance();
                        List<UserClassVO> usergroups = grmgr.getTeamsWhereUserIsSupervisor(userAccount.getID());
                        // The loop does not stop at the first match; one matching supervised team
                        // is enough, and further matches don't change the result.
                        for (UserClassVO currentusergroup : usergroups) {
                            if (currentusergroup.getId() == ownerGroupId) {
                                hasAccess = true;
                            }
                        }
                    }
                }
            }
        }
        return hasAccess;
    }

    @Override
    public boolean checkCurrentUserCanWriteTicket(int ticketID) {
        TicketPermissionContext context = getTicketPermissionInfo(ticketID);
        if (context == null) {
            // An unknown ticket counts as writable. Otherwise READWRITE in any one of the three
            // access kinds suffices, while READ in all of them gives false.
            return true;
        }
        if (!context.hasAnyAccessToTicket()) {
            return false;
        }
        if (context.getEnduserAccess() == TicketAccess.READWRITE) {
            return true;
        }
        if (context.getDispatcherAccess() == TicketAccess.READWRITE) {
            return true;
        }
        if (context.getResourceAccess() == TicketAccess.READWRITE) {
            return true;
        }
        return false;
    }

    @Override
    public void throwExceptionIfCurrentUserIsNotDispatcher() throws AccessDeniedException {
        UserAccount userAccount = UserManager.getInstance().getCurrentUserAccount();
        if (userAccount != null) {
            // Any dispatcher permission lets the call return. A missing user or a missing
            // permission both end in AccessDeniedException for DISPATCHER.
            if (SystemPermissionChecker.hasAnyPermission(userAccount, HdPermissions.DISPATCHER)) {
                return;
            }
        }
        throw new AccessDeniedException(HdPermissions.DISPATCHER);
    }

    @Override
    public boolean checkCanChangeOwnerInTicket(int ticketID) {
        // Loads the ticket through TicketManager rather than readDAO. A ticket without a resource
        // may always have its owner changed, and a resource that can't be found denies it.
        TicketVO ticket = TicketManager.getReader().getTicket(ticketID);
        if (ticket == null) {
            return false;
        }
        GUID resourceID = ticket.getResourceID();
        if (resourceID != null) {
            UserGroupInfo ugi = UserGroupManager.getInstance().getGroup(resourceID);
            if (ugi == null) {
                return false;
            }
            // resource setting flag 2: the owner may be changed
            Integer settings = (Integer)ugi.getValue(HDUsersAndGroups.RES_FIELD_SETTINGS);
            // With a resource set, the resource's settings flag 2 alone decides.
            if (!ResourceFieldSettings.isSet(settings, 2)) {
                return false;
            }
        }
        return true;
    }



    @Override
    public TicketPermissionContext getTicketPermissionInfo(int ticketID) throws AccessDeniedException {
        TicketVO ticket = readDAO.getTicket(ticketID);
        if (ticket == null) {
            // Null for an unknown ticket; the checks above treat that as allowed.
            return null;
        }

        return getTicketPermissionInfo(ticket);
    }

    @Override
    public TicketPermissionContext getTicketPermissionInfo(TicketVO ticket) throws AccessDeniedException {
        // dispatcher inquiry access && resource && enduser owner , final postprocessing specials
        boolean isOwner = false;

        int ticketID = ticket.getID();

        GUID ownerGUID = ticket.getOwnerID();

        // current user is owner of ticket?
        // current user is supervisor of the team of the owner in the ticket
        isOwner = hasOwnerAccess(ownerGUID, ticket);
        TicketAccess permEnduser = isOwner ? TicketAccess.READWRITE : TicketAccess.NONE;
        TicketAccess permDisp = TicketAccess.NONE;
        TicketAccess permResource = TicketAccess.NONE;

        UserAccount currentUserAccount = UserManager.getInstance().getCurrentUserAccount();
        if (currentUserAccount == null) {
            throw new AccessDeniedException();
        }

        // An inquiry only ever yields dispatcher access; resource access stays NONE for it.
        if (ticket.isInquiry()) {
            // only a dispatcher is allowed to view/edit a inquiry
            if (HDUsersAndGroups.isDispatcher(currentUserAccount)) {
                permDisp = TicketAccess.READWRITE;
            }
        } else {
            // resource access by global permissions or additional access
			if (SystemPermissionChecker
					.hasAnyPermission(currentUserAccount, HdPermissions.TICKET_RESOURCES_READ_WRITE)) {
				permResource = TicketAccess.READWRITE;
            } else if (hasAdditionalAccess(currentUserAccount, ticket, true) // access for ticket
                    && HDUsersAndGroups.isResourceMember(currentUserAccount)) {
                permResource = TicketAccess.READWRITE;
            } else if (hasAdditionalAccess(currentUserAccount, ticket, false)
                    && HDUsersAndGroups.isResourceMember(currentUserAccount)) {
                permResource = TicketAccess.READ;
            } else if (SystemPermissionChecker
                    .hasAnyPermission(currentUserAccount, HdPermissions.TICKET_RESOURCES_READ)) {
                permResource = TicketAccess.READ;
            }

            // access by membership in the resource of the ticket
            if (ticket.getID() != ticket.getBundleID()) {
                // bundle members use the resource of their bundle ticket
                ticket = TicketManager.getReaderForSystem().getTicket(ticket.getBundleID());
            }
            GUID resourceID = ticket.getResourceID();
            // Membership in the resource can raise access from NONE or READ, but it is skipped
            // once READWRITE holds. A READ member with an existing READ simply keeps READ.
            if (resourceID != null && permResource != TicketAccess.READWRITE) {
                UserGroupInfo ressourceGroup = UserGroupManager.getInstance().getGroup(resourceID);
                if (HDUsersAndGroups.hasWritePermissionInResource(currentUserAccount.getID(), ressourceGroup)) {
                    permResource = TicketAccess.READWRITE;
                } else if (HDUsersAndGroups.hasAccessInResource(currentUserAccount.getID(), ressourceGroup)) {
                    permResource = TicketAccess.READ;
                }

            }
        }

        // Additional access counts as end-user access only when nothing else was found, and it
        // also sets the owner flag. For example, a user listed only for read access gets end-user
        // READ with isOwner true.
        if (permDisp == TicketAccess.NONE && permEnduser == TicketAccess.NONE && permResource == TicketAccess.NONE) {
            if (hasAdditionalAccess(currentUserAccount, ticket, true)) {
                permEnduser = TicketAccess.READWRITE;
                isOwner = true;
            } else if (hasAdditionalAccess(currentUserAccount, ticket, false)) {
                permEnduser = TicketAccess.READ;
                isOwner = true;
            }
        }
        // deny access to tickets prior initial starup value for enduser
        if (permDisp == TicketAccess.NONE && permResource == TicketAccess.NONE && permEnduser != TicketAccess.NONE
                && !HDUsersAndGroups.isSupporter(currentUserAccount)) {
            Integer minVal = (Integer)CustomTicketViewDefinition.ENDUSDER_FROM_TICKET_NUM.get();
            if (minVal != null && ticketID < minVal) {
                // end users only have access to tickets from the configured start number on
                return new TicketPermissionContext(false, TicketAccess.NONE, permResource, permDisp, false);
            }
        }
        // The last argument reflects the user's dispatcher role in general, independent of the
        // access computed for this ticket.
        return new TicketPermissionContext(isOwner, permEnduser, permResource, permDisp,
				HDUsersAndGroups.isDispatcher(currentUserAccount));
    }

    private boolean hasAdditionalAccess(UserAccount currentUserAccount, TicketVO ticket, boolean writeElseRead) {
        // Without an additional-access value nothing is granted. The write and read sets are
        // separate, and callers ask for write first, so a user in both gets write.
        TicketAdditionalAccessValue additionalAccess = ticket.getValue(Tickets.FIELD_ADDITIONAL_ACCESS);
        if (additionalAccess == null) {
            return false;
        }
        Set<Hash> set = writeElseRead ? additionalAccess.getWriteAccess() : additionalAccess.getReadAccess();
        // A direct user entry decides at once. Otherwise the group list for the user is only
        // fetched when the set holds at least one group entry, which avoids the lookup for
        // user-only sets.
        if (set.contains(Hash.forUser(currentUserAccount.getID()))) {
            return true;
        }
		if (!set.stream().anyMatch(h -> h.getType() == Type.group)) {
			return false;
		}

        //current user could be in group
        Set<UserGroupInfo> groupsForUser = UserGroupManager.getInstance().getGroupsForUser(currentUserAccount.getID());
        for (UserGroupInfo userGroupInfo : groupsForUser) {
            // True as soon as any group of the user is listed; membership in several listed groups
            // changes nothing.
            if (set.contains(Hash.forGroup(userGroupInfo.getID()))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isDispatcher() {
        UserAccount userAccount = UserManager.getInstance().getCurrentUserAccount();
        if (userAccount == null) {
            // Unlike the boolean checks above, a missing current user throws AccessDeniedException
            // here instead of returning false.
            throw new AccessDeniedException();
        }
        return HDUsersAndGroups.isDispatcher(userAccount);
    }
}
