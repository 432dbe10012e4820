/*
 * Builds the quickticket selection list for the current user and answers whether that user may
 * open a given quickticket. getQuickTicketEntries walks the folder tree depth-first through
 * listQuickTickets and then adds the quicktickets that belong to no folder. Folder visibility
 * comes from each folder's member list through userHasPermissionToEntry or
 * userHasPermissionToFolder, unless the caller already has a bypass flag. matchFilter ranks each
 * quickticket against the filter term, and addQuickTicketDetails attaches field, action and task
 * information when details are requested. The current user is always read from UserManager, so
 * results depend on the calling thread's session.
 */
package com.inet.helpdesk.plugins.quickticket.api;

import com.inet.annotations.InternalApi;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.config.structure.model.LocalizedKeyWithIcon;
import com.inet.helpdesk.core.TicketTextFunctions;
import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.reasteps.ReaStepField;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.helpdesk.plugins.quickticket.AddQuickTicketAttachmentsActionExtensionFactory;
import com.inet.helpdesk.plugins.quickticket.QuickTicketServerPlugin;
import com.inet.helpdesk.plugins.quickticket.api.QuickTicketFolderStructureVO.NodeVO;
import com.inet.helpdesk.plugins.quickticket.client.shared.data.QuickTicketSelectEntry;
import com.inet.helpdesk.plugins.quickticket.client.shared.data.QuickTicketSelectEntryDetail;
import com.inet.helpdesk.plugins.quickticket.taskplanner.TasksWithQTs;
import com.inet.helpdesk.shared.model.Actions;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.http.ClientMessageException;
import com.inet.http.servlet.ClientLocale;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.Executable;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.usersorgroupsselection.UsersOrGroupsSelection.SelectedMember;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Util to load the data for a quickticket.
 */
@InternalApi
public class LoadQuickTicketUtil
{


    /**
     * Lists all quicktickets. Filters for visible folders and quickTickets by assigned permission
     *
     * @param filter optional. only receive quickTickets with the filter term enclosed
     * @param includeDetails true if extra data should be included in the result
     * @return list of {@link QuickTicketSelectEntry} not null
     */
    public static List<QuickTicketSelectEntry> getQuickTicketEntries( String filter, boolean includeDetails )
    {

        UserManager um = UserManager.getInstance();
        UserGroupManager uag = UserGroupManager.getInstance();
        UserAccount currentUserAccount = um.getCurrentUserAccount();
        // Without a logged-in account the method returns an empty mutable list and does no folder
        // or manager lookups.
        if( currentUserAccount == null )
        {
            return new ArrayList<>();
        }
        GUID userId = currentUserAccount.getID();
        Set<UserGroupInfo> groupsForUser = uag.getGroupsForUser( userId );

        // check permissions for details
        boolean isAdminGroup = groupsForUser.contains( uag.getGroup( UsersAndGroups.GROUPID_ADMIN ) );
        // An administrator is recognised either by membership in the admin group or by the account
        // type, and either one is enough.
        boolean userIsAdmin = currentUserAccount.getAccountType().equals( UserAccountType.Administrator );
        boolean userHasPermission = SystemPermissionChecker.hasAnyPermission( currentUserAccount.getID(),
                                                                             new Permission[]{ HdPermissions.TEMPLATE_DEFINITION,
                                                                                               Permission.CONFIGURATION } );
        // hasPermission is the bypass flag passed down the tree. When it is true, folder member
        // lists are ignored and the member lists of restricted folders are added to the details.
        // With details requested, holders of TEMPLATE_DEFINITION or CONFIGURATION also get the
        // bypass; without details, only administrators do.
        boolean hasPermission = false;
        if( includeDetails )
        {
            hasPermission = isAdminGroup || userIsAdmin || userHasPermission;
        }
        else
        {
            hasPermission = isAdminGroup || userIsAdmin;
        }


        List<QuickTicketSelectEntry> entries = new ArrayList<>();
        QuickTicketManager quickTicketManager = ServerPluginManager.getInstance()
                                                                   .getSingleInstance( QuickTicketManager.class );
        // If the manager has no folder structure, the result holds only the quicktickets that
        // belong to no folder.
        QuickTicketFolderStructureVO folderStructure = quickTicketManager.getFolderStructure();
        // add folder structure
        if( folderStructure != null )
        {
            List<NodeVO> children = folderStructure.getNodes();
            for( NodeVO node : children )

            {
                // The ternary binds looser than ||, so this reads as (filter == null || not found)
                // ? false : true. With a null filter, folderMatch is false. With filter "net" and
                // folder "Network", "network".indexOf("net") is 0, so folderMatch is true. An
                // empty filter matches every folder, because indexOf("") is 0.
                boolean folderMatch = ( filter == null
                    || node.getFolder().getFolderName().toLowerCase().indexOf( filter.toLowerCase() ) < 0 ? false
                                                                                                          : true );
                // When the folder name matches, an empty filter is passed down. matchFilter then
                // returns 30 for every quickticket, so the whole subtree is listed. Otherwise the
                // original term, which may be null, keeps filtering.
                String filter2 = ( folderMatch ? "" : filter );
                // Top-level folders whose name matches sort with priority 20; all other folders
                // get -1. Folders carry a null parent key.
                QuickTicketSelectEntry entry = new QuickTicketSelectEntry( node.getFolder().getID().toString(),
                                                                           node.getFolder().getFolderName(), null,
                                                                           folderMatch ? 20 : -1 );
                // check if user is allowed to see folder
                if( userHasPermissionToEntry( quickTicketManager, entry, userId, hasPermission ) )
                {
                    // The recursion fills entry.getChildren() in place. It returns the number of
                    // quicktickets listed under this folder, counting only subfolders that were
                    // themselves added.
                    int count = listQuickTickets( quickTicketManager, entry.getChildren(), node, filter2,
                                                  includeDetails, userId, hasPermission, uag, um );
                    if( includeDetails )
                    {
                        // The count detail shows only what is listed for this user and filter, not
                        // the full folder content.
                        entry.addDetail( new QuickTicketSelectEntryDetail( QuickTicketServerPlugin.CLIENT_MSG.getMsg( "configuration.quicktickets.detail.quickticketcount",
                                                                                                                      count ),
                                                                           count ) );
                        // A null permission list means the folder is unrestricted, so there are no
                        // members to show.
                        if( hasPermission && node.getFolder().getFolderPermission() != null )
                        {
                            List<LocalizedKey> userMembers = new ArrayList<>();
                            List<LocalizedKey> groupMembers = new ArrayList<>();
                            try
                            {
                                // Entries of type user are resolved as accounts. Every other type
                                // is resolved as a group. Ids whose account or group no longer
                                // exists are dropped silently.
                                node.getFolder().getFolderPermission().stream().forEach( a -> {
                                    if( a.getType().equals( Type.user ) )
                                    {
                                        UserAccount userAccount = um.getUserAccount( a.getId() );
                                        if( userAccount != null )
                                        {
                                            userMembers.add( new LocalizedKey( a.getId().toString(),
                                                                               userAccount.getDisplayName() ) );
                                        }
                                    }
                                    else
                                    {
                                        UserGroupInfo group = uag.getGroup( a.getId() );
                                        if( group != null )
                                        {
                                            groupMembers.add( new LocalizedKey( a.getId().toString(),
                                                                                group.getDisplayName() ) );
                                        }
                                    }
                                } );
                            }
                            catch( Exception e )
                            {
                                // Any failure while resolving members is rethrown as a
                                // ClientMessageException carrying only the original message.
                                throw new ClientMessageException( e.getMessage() );
                            }
                            entry.setUserMembers( userMembers );
                            entry.setGroupMembers( groupMembers );

                        }
                    }

                    // add folder if it contains matching quicktickets, the filter is empty or the folder name
                    // matches the filter
                    if( StringFunctions.isEmpty( filter2 ) || ( count > 0 ) || folderMatch )
                    {
                        entries.add( entry );
                    }
                }
            }
        }
        // Quicktickets outside any folder get no permission check. They are filtered with the raw
        // filter, since no folder name can match for them, and they are reported with the parent
        // key "root".
        List<GUID> unassignedQuickTicketIDs = quickTicketManager.listQuickTicketsUnassignedToFolders();
        for( GUID qtID : unassignedQuickTicketIDs )
        {

            QuickTicketVO quickTicket = quickTicketManager.getQuickTicket( qtID );
            if( quickTicket == null )
            {
                continue;
            }
            // matchFilter returns 1 for a null filter, so all of these pass then. A result of 0
            // means no match, and the quickticket is left out.
            int sortPrio = matchFilter( filter, quickTicket );
            if( sortPrio <= 0 )
            {
                continue;
            }
            QuickTicketSelectEntry entry = new QuickTicketSelectEntry( qtID.toString(),
                                                                       quickTicket.getQuickTicketName(), "root",
                                                                       sortPrio );
            if( includeDetails )
            {
                addQuickTicketDetails( entry, quickTicket );
            }
            entries.add( entry );
        }
        return entries;
    }

    /**
     * checks if the user has permission to the folder associated with qtID and all folders above
     * 
     * @param qtID the ID of the quickticket
     * @return bool whether the user has permission to the folder that this QuickTicket is associated to.
     */
    public static boolean checkFolderPermissionsForQuickTicket( GUID qtID )
    {
        // Unlike the listing, this check needs no bypass flag. It walks the same folder tree with
        // full folder permission checks for anyone below admin level.
        UserAccount currentUserAccount = UserManager.getInstance().getCurrentUserAccount();
        if( currentUserAccount == null )
        {
            return false;
        }
        GUID userId = currentUserAccount.getID();
        UserGroupManager ugm = UserGroupManager.getInstance();
        Set<UserGroupInfo> groupsForUser = ugm.getGroupsForUser( userId );

        boolean isAdminGroup = groupsForUser.contains( ugm.getGroup( UsersAndGroups.GROUPID_ADMIN ) );
        boolean userIsAdmin = currentUserAccount.getAccountType().equals( UserAccountType.Administrator );
        // Administrators may open any quickticket id, even one that does not exist.
        if( isAdminGroup || userIsAdmin )
        {
            return true;
        }

        boolean userHasPermission = SystemPermissionChecker.hasAnyPermission( currentUserAccount,
                                                                             new Permission[]{ Permission.CONFIGURATION,
                                                                                               HdPermissions.TEMPLATE_DEFINITION } );
        // Only holders of CONFIGURATION or TEMPLATE_DEFINITION, and supporters, get past this
        // point. Everyone else is refused at the final return false.
        if( userHasPermission || HDUsersAndGroups.isSupporter( currentUserAccount ) )
        {
            QuickTicketManager quickTicketManager = ServerPluginManager.getInstance()
                                                                       .getSingleInstance( QuickTicketManager.class );
            QuickTicketFolderStructureVO folderStructure = quickTicketManager.getFolderStructure();
            if( folderStructure != null )
            {
                List<NodeVO> children = folderStructure.getNodes();

                // go through all folders until the associated folder is found and return true
                boolean hasPermission = checkFolderAndChildrenForQuickTicket( children, qtID, userId,
                                                                              quickTicketManager );
                // If the folder search fails, the method does not return yet, because the id may
                // still belong to no folder.
                if( hasPermission )
                {
                    return true;
                }
            }

            // Quicktickets outside any folder are open to every user who passed the check above.
            List<GUID> unassignedQuickTicketIDs = quickTicketManager.listQuickTicketsUnassignedToFolders();
            return unassignedQuickTicketIDs.contains( qtID );
        }
        return false;
    }


    /**
     * Searches the folder list depth-first and returns true as soon as the quickticket is found in
     * a folder the user may see. The search descends only into permitted folders, so a quickticket
     * in a permitted subfolder below a forbidden folder is not found. An empty list returns false.
     */
    private static boolean checkFolderAndChildrenForQuickTicket( List<NodeVO> children,
                                                                 GUID qtID,
                                                                 GUID userId,
                                                                 QuickTicketManager quickTicketManager )
    {
        for( NodeVO node : children )
        {
            // The entry is built only to hand the folder id to userHasPermissionToEntry; its name
            // and priority play no part in the check.
            QuickTicketSelectEntry entry = new QuickTicketSelectEntry( node.getFolder().getID().toString(),
                                                                       node.getFolder().getFolderName(), null, -1 );
            // Passing false disables the bypass, so the folder's member list is always consulted
            // here.
            if( userHasPermissionToEntry( quickTicketManager, entry, userId, false ) )
            {
                List<GUID> quickTicketsInFolder = quickTicketManager.listQuickTicketsInFolder( node.getFolder()
                                                                                                   .getID() );
                if( quickTicketsInFolder.contains( qtID ) )
                {
                    return true;
                }

                // recursively search the permitted children of this folder for the quickticket
                boolean checkFolderAndChildrenForQuickTicket = checkFolderAndChildrenForQuickTicket( node.getChildren(),
                                                                                                     qtID, userId,
                                                                                                     quickTicketManager );
                if( checkFolderAndChildrenForQuickTicket )
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Collect all quickTicket ids recursively
     *
     * @param quickTicketIds list which is appended
     * @param children all folders to kind down
     * @param quickTicketManager the manager to list the quicktickets of a folder
     * @return all quickticket IDs inside of the folder hierarchy
     */
    private static List<GUID> collectQuickTicketIds( List<GUID> quickTicketIds,
                                                     List<NodeVO> children,
                                                     QuickTicketManager quickTicketManager )
    {
        // Appends in pre-order: first a folder's own quickticket ids, then those of its
        // subfolders. Duplicates are kept. The same list that was passed in is returned.
        for( NodeVO nodeVO : children )
        {
            quickTicketIds.addAll( quickTicketManager.listQuickTicketsInFolder( nodeVO.getFolder().getID() ) );
            collectQuickTicketIds( quickTicketIds, nodeVO.getChildren(), quickTicketManager );
        }
        return quickTicketIds;
    }

    /**
     * Adds the visible subfolders and matching quicktickets of the given folder node to the entries.
     *
     * @param quickTicketManager the quickticket manager
     * @param entries the list to which the entries are added
     * @param node the folder node
     * @param filter optional filter term
     * @param includeDetails true if extra data should be included
     * @param userId the ID of the user
     * @param userHasPermission true if the user may see all folders
     * @param uag the user group manager
     * @param um the user manager
     * @return the number of quicktickets added in this folder and its subfolders
     */
    private static int listQuickTickets( QuickTicketManager quickTicketManager,
                                         List<QuickTicketSelectEntry> entries,
                                         NodeVO node,
                                         String filter,
                                         boolean includeDetails,
                                         GUID userId,
                                         boolean userHasPermission,
                                         UserGroupManager uag,
                                         UserManager um )
    {
        // count sums the quicktickets listed directly in this folder and the counts of the
        // subfolders that were added. A subfolder that was skipped adds nothing.
        int count = 0;
        List<NodeVO> children = node.getChildren();
        // Recomputed from the filter the parent passed in. If a parent already matched, that
        // filter is "" and this always comes out true, so filter2 stays empty for the whole
        // subtree.
        boolean folderMatch = ( filter == null
            || node.getFolder().getFolderName().toLowerCase().indexOf( filter.toLowerCase() ) < 0 ? false : true );
        String filter2 = filter;
        if( folderMatch )
        {
            filter2 = "";
        }
        // add all subfolders
        if( children != null )
        {
            for( NodeVO nodeVO : children )
            {
                // Subfolders always sort with -1, even when their name matches. Only top-level
                // folders get priority 20.
                QuickTicketSelectEntry entry = new QuickTicketSelectEntry( nodeVO.getFolder().getID().toString(),
                                                                           nodeVO.getFolder().getFolderName(), null,
                                                                           -1 );
                // The bypass flag passed down from getQuickTicketEntries applies at every depth.
                if( userHasPermissionToEntry( quickTicketManager, entry, userId, userHasPermission ) )
                {
                    // filter2 is passed down, so a name match on this folder lists everything
                    // beneath it.
                    int countRet = listQuickTickets( quickTicketManager, entry.getChildren(), nodeVO, filter2,
                                                     includeDetails, userId, userHasPermission, uag, um );
                    if( includeDetails )
                    {
                        entry.addDetail( new QuickTicketSelectEntryDetail(
                                                                           QuickTicketServerPlugin.CLIENT_MSG.getMsg( "configuration.quicktickets.detail.quickticketcount",
                                                                                                                      countRet ),
                                                                           countRet ) );
                        // The member lists are built the same way as for top-level folders:
                        // non-user entries count as groups, and unresolvable ids are dropped.
                        if( userHasPermission && nodeVO.getFolder().getFolderPermission() != null )
                        {
                            List<LocalizedKey> userMembers = new ArrayList<LocalizedKey>();
                            List<LocalizedKey> groupMembers = new ArrayList<LocalizedKey>();
                            try
                            {
                                nodeVO.getFolder().getFolderPermission().stream().forEach( a -> {
                                    if( a.getType().equals( Type.user ) )
                                    {
                                        UserAccount userAccount = um.getUserAccount( a.getId() );
                                        if( userAccount != null )
                                        {
                                            userMembers.add( new LocalizedKey( a.getId().toString(),
                                                                               userAccount.getDisplayName() ) );
                                        }
                                    }
                                    else
                                    {
                                        UserGroupInfo group = uag.getGroup( a.getId() );
                                        if( group != null )
                                        {
                                            groupMembers.add( new LocalizedKey( a.getId().toString(),
                                                                                group.getDisplayName() ) );
                                        }
                                    }
                                } );

                            }
                            catch( Exception e )
                            {
                                throw new ClientMessageException( e.getMessage() );
                            }

                            entry.setUserMembers( userMembers );
                            entry.setGroupMembers( groupMembers );
                        }
                    }
                    // add folder if it contains matching quicktickets, the filter is empty or the folder name
                    // matches the filter
                    if( StringFunctions.isEmpty( filter2 ) || ( countRet > 0 ) || folderMatch )
                    {
                        // Only the counts of subfolders that are actually shown flow into this
                        // folder's total.
                        entries.add( entry );
                        count += countRet;
                    }
                }
            }
        }

        // add all quick tickets inside of the current folder
        GUID folderId = node.getFolder().getID();
        List<GUID> quickTicketsInFolder = quickTicketManager.listQuickTicketsInFolder( folderId );
        QuickTicketFolderVO folder = quickTicketManager.getFolder( folderId );
        // The quicktickets of the current folder are listed only if the bypass is set or the
        // folder's member list includes the user. A null member list counts as open to everyone.
        if( userHasPermission || userHasPermissionToFolder( folder, userId ) )
        {
            for( GUID qtID : quickTicketsInFolder )
            {
                QuickTicketVO quickTicket = quickTicketManager.getQuickTicket( qtID );
                if( quickTicket == null )
                {
                    continue;
                }
                // filter2 is used here, so a name match of this folder or of a parent folder
                // lists all of its quicktickets.
                int sortPrio = matchFilter( filter2, quickTicket );
                // Priorities are 30, 20, 10, 1 or 0. Only 0 excludes the quickticket.
                if( sortPrio <= 0 )
                {
                    continue;
                }
                // The parent key is the folder id, so the client can place the quickticket under
                // its folder.
                QuickTicketSelectEntry entry = new QuickTicketSelectEntry( qtID.toString(),
                                                                           quickTicket.getQuickTicketName(),
                                                                           folderId.toString(), sortPrio );
                if( includeDetails )
                {
                    addQuickTicketDetails( entry, quickTicket );
                }
                entries.add( entry );
                // Each listed quickticket counts once. Quicktickets skipped by the filter or
                // missing from the manager are not counted.
                count++;
            }
        }
        return count;
    }

    /**
     * @param folder the folder to check
     * @param userId the ID of the user
     * @return true if the user has the permission to the folder
     */
    private static boolean userHasPermissionToFolder( QuickTicketFolderVO folder, GUID userId )
    {
        // A user is admitted by direct listing or by membership in any listed group. A null
        // permission list admits everyone, while an empty list admits nobody.
        ArrayList<GUID> usersInList = new ArrayList<GUID>();
        ArrayList<GUID> GroupsInList = new ArrayList<GUID>();
        Set<UserGroupInfo> groupsForUser = UserGroupManager.getInstance().getGroupsForUser( userId );

        List<SelectedMember> folderPermission = folder.getFolderPermission();
        if( folderPermission == null )
        {
            return true;
        }
        for( SelectedMember qtFolderPermission : folderPermission )
        {
            // Any member whose type is not user is treated as a group id.
            if( qtFolderPermission.getType() == Type.user )
            {
                usersInList.add( qtFolderPermission.getId() );
            }
            else
            {
                GroupsInList.add( qtFolderPermission.getId() );
            }
        }
        if( usersInList.contains( userId ) )
        {
            return true;
        }

        // The user's groups come from UserGroupManager, so the result depends on what
        // getGroupsForUser returns for this user.
        for( UserGroupInfo userGroups : groupsForUser )
        {

            if( GroupsInList.contains( userGroups.getID() ) )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * @param quickTicketManager the quickticket manager
     * @param entry the entry to check
     * @param userId the ID of the user
     * @param userHasPermission true if the user may see all folders
     * @return bool whether the user has permission to the folder or not
     */
    private static boolean userHasPermissionToEntry( QuickTicketManager quickTicketManager,
                                                     QuickTicketSelectEntry entry,
                                                     GUID userId,
                                                     boolean userHasPermission )
    {
        // Non-folder entries always pass, and so does everything when the bypass flag is set. Only
        // folders are checked against their member list.
        if( entry.isFolder() && !userHasPermission )
        {
            QuickTicketFolderVO folder = quickTicketManager.getFolder( GUID.valueOf( entry.getKey() ) );
            ArrayList<GUID> usersInList = new ArrayList<GUID>();
            ArrayList<GUID> GroupsInList = new ArrayList<GUID>();
            // An unknown folder id or a missing user id denies access. This check comes before the
            // null-list rule, so it applies even to unrestricted folders.
            if( folder == null || userId == null )
            {
                return false;
            }
            Set<UserGroupInfo> groupsForUser = UserGroupManager.getInstance().getGroupsForUser( userId );

            List<SelectedMember> folderPermission = folder.getFolderPermission();
            if( folderPermission == null )
            {
                // A folder without a permission list is open to every user.
                return true;
            }
            for( SelectedMember qtFolderPermission : folderPermission )
            {
                if( qtFolderPermission.getType() == Type.user )
                {
                    usersInList.add( qtFolderPermission.getId() );
                }
                else
                {
                    GroupsInList.add( qtFolderPermission.getId() );
                }
            }
            if( usersInList.contains( userId ) )
            {
                return true;
            }

            for( UserGroupInfo userGroups : groupsForUser )
            {

                if( GroupsInList.contains( userGroups.getID() ) )
                {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * @param filter optional filter term
     * @param quickTicket the quickticket to check
     * @return the sort priority of the match, 0 if the quickticket does not match
     */
    private static int matchFilter( String filter, QuickTicketVO quickTicket )
    {

        // With no filter, every quickticket matches with the lowest priority, 1.
        if( filter == null )
        {
            return 1;
        }

        String matchTerm = filter.toLowerCase();
        // A name hit ranks highest. For example, filter "VPN" and name "VPN access" give "vpn
        // access".indexOf("vpn") = 0, so the result is 30. An empty filter also returns 30 here,
        // because every name contains "".
        if( quickTicket.getQuickTicketName().toLowerCase().indexOf( matchTerm ) > -1 )
        {
            return 30;
        }
        MutableTicketData ticketData = quickTicket.getTicketData();
        if( ticketData != null )
        {
            // Fields are checked in the order getIncludedFields returns them. For each field the
            // label is tested before the value, and the first hit returns. A value hit on an
            // earlier field therefore yields 10 even if a later field's label would have yielded
            // 20.
            for( TicketField<Object> field : ticketData.getIncludedFields() )
            {
                // Labels are resolved in the locale of the current thread, so the same filter can
                // match differently for clients with other languages.
                String name = field.getLabel( ClientLocale.getThreadLocale() );
                if( name != null )
                {
                    if( name.toLowerCase().indexOf( matchTerm ) > -1 )
                    {
                        return 20;
                    }
                }
                // The value is compared through toString(), so non-text values match only through
                // their string form.
                Object value = ticketData.get( field );
                if( value != null )
                {
                    if( value.toString().toLowerCase().indexOf( matchTerm ) > -1 )
                    {
                        return 10;
                    }
                }
            }
        }
        // Actions are searched only after every ticket field has failed. A ticket field value hit
        // (10) therefore wins over a reastep text hit (20).
        List<ApplicableActionDataVO> actionsData = quickTicket.getActionsData();
        if( actionsData != null )
        {

            for( ApplicableActionDataVO action : actionsData )
            {
                ReaStepTextVO reaStepText = action.getReaStepText();
                if( reaStepText != null )
                {
                    String text;
                    // HTML text is converted to plain text first, so markup in the stored text
                    // cannot produce a match.
                    if( reaStepText.hasHtmlContent() )
                    {
                        text = TicketTextFunctions.convertToPlainText( reaStepText.getText() );
                    }
                    else
                    {
                        text = reaStepText.getText();
                    }
                    if( text.toLowerCase().indexOf( matchTerm ) > -1 )
                    {
                        return 20;
                    }
                }
                MutableReaStepData reaStepData = action.getReaStepData();
                if( reaStepData != null )
                {
                    // Reastep field values rank 10 like ticket field values. Their labels are not
                    // searched.
                    for( ReaStepField<Object> field : reaStepData.getIncludedFields() )
                    {
                        Object value = reaStepData.get( field );
                        if( value != null )
                        {
                            if( value.toString().toLowerCase().indexOf( matchTerm ) > -1 )
                            {
                                return 10;
                            }
                        }

                    }
                }
            }


        }
        // 0 tells both callers to leave the quickticket out.
        return 0;
    }

    /**
     * @param entry the entry to which the details are added
     * @param quickTicket the quickticket
     */
    private static void addQuickTicketDetails( final QuickTicketSelectEntry entry, final QuickTicketVO quickTicket )
    {
        // text collects the names of prefilled fields and editor features; buttons collects the
        // actions the quickticket applies. Each non-empty list becomes one detail on the entry.
        List<LocalizedKeyWithIcon> text = new ArrayList<LocalizedKeyWithIcon>();
        List<LocalizedKeyWithIcon> buttons = new ArrayList<LocalizedKeyWithIcon>();
        MutableTicketData ticketData = quickTicket.getTicketData();
        if( ticketData != null )
        {
            // The loop runs over all registered field definitions and keeps those whose key is
            // among the ticket's included fields. A field without a registered definition is
            // therefore not shown.
            List<TicketFieldDefinition> fieldDefs = DynamicExtensionManager.getInstance()
                                                                           .get( TicketFieldDefinition.class );
            Set<String> includedFields = ticketData.getIncludedFields()
                                                                .stream()
                                                                .map( tf -> tf.getKey() )
                                                                .collect( Collectors.toSet() );
            for( TicketFieldDefinition definition : fieldDefs )
            {
                if( includedFields.contains( definition.getKey() ) )
                {
                    // Field names are added with an empty key and an empty icon; only the display
                    // name is used.
                    text.add( new LocalizedKeyWithIcon( "", definition.getDisplayName(), "" ) );
                }
            }
        }
        List<ApplicableActionDataVO> actionsData = quickTicket.getActionsData();
        if( actionsData != null )
        {
            // The edit-reastep-text action does not become a button. It adds attachment and editor
            // labels to the field list instead.
            ActionVO editReaStepTextAction = ActionManager.getInstance().get( Actions.AKTION_EDIT_REASTEP_TEXT );
            for( ApplicableActionDataVO actionVO : actionsData )
            {
                if( actionVO.getUniqueActionID().equals( editReaStepTextAction.getUniqueID() ) )
                {
                    ExtensionArguments extensionArguments = actionVO.getExtensionArguments();
                    if( extensionArguments != null )
                    {
                        // Both labels depend on non-null extension arguments. Without them, even
                        // an existing reastep text adds no editor label.
                        if( extensionArguments.containsExtArg( AddQuickTicketAttachmentsActionExtensionFactory.EXTARG_QT_ATT_NAMES ) )
                        {
                            text.add( new LocalizedKeyWithIcon( "",
                                                                QuickTicketServerPlugin.CLIENT_MSG.getMsg( "configuration.quickticket.edit.field.attachments" ),
                                                                "" ) );
                        }
                        ReaStepTextVO reaStepText = actionVO.getReaStepText();
                        if( reaStepText != null )
                        {
                            text.add( new LocalizedKeyWithIcon( "",
                                                                QuickTicketServerPlugin.CLIENT_MSG.getMsg( "configuration.quickticket.edit.field.htmleditor" ),
                                                                "" ) );
                        }
                    }
                }
                else
                {
                    // The lookup passes -1 as its second argument. Actions it cannot resolve are
                    // left out rather than shown under their raw id.
                    ActionVO action = TicketManager.getTicketActionChecker()
                                                   .getActionByUniqueID( actionVO.getUniqueActionID(), -1 );
                    if( action != null )
                    {
                        // The button uses the action's unique id as key, and its icon path is
                        // built from the action's status id.
                        buttons.add( new LocalizedKeyWithIcon( actionVO.getUniqueActionID(), action.getDisplayValue(),
                                                               "data/0/" + action.getStatusID() ) );
                    }
                }

            }
        }
        if( !text.isEmpty() )
        {
            // Field names are sorted case-insensitively. Buttons keep the order of the
            // quickticket's actions.
            text.sort( new Comparator<LocalizedKeyWithIcon>()
            {

                @Override
                public int compare( LocalizedKeyWithIcon o1, LocalizedKeyWithIcon o2 )
                {
                    return o1.getDisplayName().compareToIgnoreCase( o2.getDisplayName() );
                }
            } );
            // The list size goes into the message, so the label reflects the number of names
            // shown.
            entry.addDetail( new QuickTicketSelectEntryDetail(
                                                               QuickTicketServerPlugin.CLIENT_MSG.getMsg( "configuration.quicktickets.detail.quickticketfields",
                                                                                                          text.size() ),
                                                               text, ", " ) );
        }
        if( !buttons.isEmpty() )
        {
            // Actions use " → " where field names use ", ".
            entry.addDetail( new QuickTicketSelectEntryDetail(
                                                               QuickTicketServerPlugin.CLIENT_MSG.getMsg( "configuration.quicktickets.detail.quickticketactions",
                                                                                                          buttons.size() ),
                                                               buttons, " → " ) );
        }

        // The reference flag is set only when the taskplanner plugin is loaded and TasksWithQTs is
        // available. Otherwise the entry keeps its default.
        ServerPluginManager.getInstance().runIfPluginLoaded( "taskplanner.helpdesk", () -> new Executable()
        {

            @Override
            public void execute()
            {
                TasksWithQTs tasksWithQTs = TasksWithQTs.getInstance();
                if( tasksWithQTs.isAvailable() )
                {
                    GUID qtId = quickTicket.getID();
                    // The quickticket counts as referenced if at least one task has a quickticket
                    // job for it or a quickticket action for it.
                    entry.setReferencedInTasks( !tasksWithQTs.getTasksIDsWithQuickTicketJob( qtId ).isEmpty()
                        || !tasksWithQTs.getTasksIDsWithQuickTicketAction( qtId ).isEmpty() );
                }

            }
        } );

    }
}
