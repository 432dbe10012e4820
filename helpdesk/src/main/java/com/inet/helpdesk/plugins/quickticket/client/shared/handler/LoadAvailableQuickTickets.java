package com.inet.helpdesk.plugins.quickticket.client.shared.handler;

import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.plugins.quickticket.api.LoadQuickTicketUtil;
import com.inet.helpdesk.plugins.quickticket.client.shared.data.AvailableQuickTicketsRequest;
import com.inet.helpdesk.plugins.quickticket.client.shared.data.AvailableQuickTicketsResponse;
import com.inet.helpdesk.plugins.quickticket.client.shared.data.QuickTicketSelectEntry;
import com.inet.helpdesk.shared.model.Actions;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * This loads a list of all Quick Tickets that are available to the current user
 */
public class LoadAvailableQuickTickets extends ServiceMethod<AvailableQuickTicketsRequest, AvailableQuickTicketsResponse>
{

  /**
   * Fixed when the handler is created. It decides whether the search filter is used and whether
   * the check for ticket action -33 applies.
   */
  private boolean includeDetails;

  /**
   * @param includeDetails set to true to also load descriptions and titles <br>
   *          if false, only folder names and quicktickets names will be loaded
   */
  public LoadAvailableQuickTickets( boolean includeDetails )
  {
    this.includeDetails = includeDetails;
  }

  @Override
  public String getMethodName()
  {
    return "quickticket.loadavailablequicktickets";
  }

  @Override
  public short getMethodType()
  {
    return 1;
  }

  @Override
  public AvailableQuickTicketsResponse invoke( HttpServletRequest req, HttpServletResponse resp,
                                               AvailableQuickTicketsRequest payload ) throws IOException
  {

    // Every early exit returns this empty list, so callers get an empty response rather than null
    // when access is denied.
    List<QuickTicketSelectEntry> entries = new ArrayList<>();

    UserAccount currentUserAccount = UserManager.getInstance().getCurrentUserAccount();
    if( currentUserAccount == null )
    {
      return new AvailableQuickTicketsResponse( entries );
    }

    // Either being a supporter or having configuration access to template definitions is enough;
    // only users with neither are turned away.
    if( !HDUsersAndGroups.isSupporter( currentUserAccount )
        && !SystemPermissionChecker.checkAccess( HdPermissions.TEMPLATE_DEFINITION, Permission.CONFIGURATION ) )
    {
      // this can only be used for supporters and users with config rights (if they are in the templates group)
      return new AvailableQuickTicketsResponse( entries );
    }

    // without details the user needs permission for ticket action -33
    if(!includeDetails && !TicketManager.getTicketActionChecker().checkCurrentUserHasPermissionToExecuteAction( Actions.AKTION_QUICK_TICKET_ANWENDEN ) )
    {
      return new AvailableQuickTicketsResponse( entries );
    }



    // Without details the filter stays null and the payload is never read, so any search filter
    // the ui sends is ignored.
    String filter = null;
    if( includeDetails )
    {
      //if details have to be loaded, also get the filter
      filter = payload.getSearchfilter();
    }
    // The result replaces the empty list; sortRecursivly tolerates a null or empty result.
    entries = LoadQuickTicketUtil.getQuickTicketEntries( filter, includeDetails );
    sortRecursivly( entries );

    return new AvailableQuickTicketsResponse( entries );
  }

  /**
   * sort folders first, then by display name, including all children
   * 
   * @param entries the entries to sort
   */
  private void sortRecursivly( List<QuickTicketSelectEntry> entries )
  {
    // Null or empty child lists end the recursion.
    if( entries == null || entries.isEmpty() )
    {
      return;
    }

    // sort this entry
    Comparator<QuickTicketSelectEntry> qtComparator = new Comparator<QuickTicketSelectEntry>()
    {

      /**
       * Sorts in the following order: First, folders are sorted before nodes
       * Then, entry title is compared
       */
      @Override
      public int compare( QuickTicketSelectEntry o1, QuickTicketSelectEntry o2 )
      {
        // A folder always sorts before a non-folder, whatever the names. For example, folder
        // "Zeta" comes before entry "Alpha".
        if( o1.isFolder() != o2.isFolder() )
        {
          return o1.isFolder() ? -1 : 1;
        }
        // Case is ignored, so "abc" and "ABC" compare as equal.
        return o1.getDisplayName().compareToIgnoreCase( o2.getDisplayName() );
      }
    };

    entries.sort( qtComparator );

    // run sort on children too

    for( QuickTicketSelectEntry entry : entries )
    {
      // Recursion depth follows the folder nesting; each level is sorted on its own.
      sortRecursivly( entry.getChildren() );
    }

  }

}
