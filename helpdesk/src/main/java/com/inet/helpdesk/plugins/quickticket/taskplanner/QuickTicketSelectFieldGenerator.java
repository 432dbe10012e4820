/*
 * Builds the list of quick tickets the current user may choose, as pairs of GUID string and
 * display path. Folders are visited in case-insensitive name order, depth first. Each folder emits
 * its subfolders' entries before its own quick tickets, which are sorted by name and prefixed with
 * the folder path. Quick tickets outside any folder follow last, under their bare names. Users
 * without rights get an empty list.
 */
package com.inet.helpdesk.plugins.quickticket.taskplanner;

import com.inet.config.structure.model.LocalizedKey;
import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.helpdesk.plugins.quickticket.api.QuickTicketFolderStructureVO;
import com.inet.helpdesk.plugins.quickticket.api.QuickTicketFolderStructureVO.NodeVO;
import com.inet.helpdesk.plugins.quickticket.api.QuickTicketManager;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public class QuickTicketSelectFieldGenerator 
{
  /**
   * Package-private; the job factory uses it for the select field and summary, and the job uses it
   * for failure messages.
   */
  ArrayList<LocalizedKey> generateQTIDs( QuickTicketManager qtManager )
  {
    UserAccount currentUserAccount = UserManager.getInstance().getCurrentUserAccount();
    // Access needs a logged-in user with either configuration or template-definition permission,
    // or supporter status; any other case returns an empty list before the manager is queried.
    if( currentUserAccount == null
        || !( SystemPermissionChecker.hasAnyPermission( currentUserAccount, Permission.CONFIGURATION, HdPermissions.TEMPLATE_DEFINITION ) ||  HDUsersAndGroups.isSupporter( currentUserAccount ) ) )
    {
      return new ArrayList<>();
    }
    ArrayList<LocalizedKey> result = new ArrayList<>();
    QuickTicketFolderStructureVO folders = qtManager.getFolderStructure();
    if( folders != null )
    {
      // Top-level folders are sorted so that, for example, "archive" precedes "Billing"; each
      // starts its path with its own name and a slash.
      List<NodeVO> nodes = folders.getNodes().stream().sorted( ( n1, n2 ) -> n1.getFolder().getFolderName().compareToIgnoreCase( n2.getFolder().getFolderName() ) ).collect( Collectors.toList() );
      nodes.forEach( n -> recursivelyAddToList( qtManager, n, result, n.getFolder().getFolderName() + "/" ) );
    }

    // IDs whose quick ticket lookup returns null are dropped, so a quick ticket removed between
    // listing and lookup leaves no entry.
    qtManager.listQuickTicketsUnassignedToFolders().stream() //
        .map( qtManager::getQuickTicket ) //
        .filter( Objects::nonNull ) //
        .sorted( ( q1, q2 ) -> q1.getQuickTicketName().compareToIgnoreCase( q2.getQuickTicketName() ) ) //
        .forEach( quickTicket -> {
          String quickTicketName = quickTicket.getQuickTicketName();
          result.add( new LocalizedKey( quickTicket.getID().toString(), quickTicketName ) );
        } );

    return result;
  }

  /**
   * Depth-first with children first. Example: folder "A" holding subfolder "B" with quick ticket
   * "x", and its own quick ticket "y", yields "A/B/x" and then "A/y".
   */
  private void recursivelyAddToList( QuickTicketManager qtManager, NodeVO n, List<LocalizedKey> result, String currentPath )
  {

    List<NodeVO> children = n.getChildren().stream().sorted( ( n1, n2 ) -> n1.getFolder().getFolderName().compareToIgnoreCase( n2.getFolder().getFolderName() ) ).collect( Collectors.toList() );
    for( NodeVO child : children )
    {
      recursivelyAddToList( qtManager, child, result, currentPath + child.getFolder().getFolderName() + "/" );
    }

    qtManager.listQuickTicketsInFolder( n.getFolder().getID() ).stream() //
        .map( qtManager::getQuickTicket ) //
        .filter( Objects::nonNull ) //
        .sorted( ( n1, n2 ) -> n1.getQuickTicketName().compareToIgnoreCase( n2.getQuickTicketName() ) ) //
        .forEach( quickTicket -> {
          String quickTicketName = quickTicket.getQuickTicketName();
          result.add( new LocalizedKey( quickTicket.getID().toString(), currentPath + quickTicketName ) );
        } );
  }

}
