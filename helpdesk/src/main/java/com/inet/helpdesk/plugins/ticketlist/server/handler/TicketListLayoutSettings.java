/*
 * Answers the "ticketlist.layoutsettings" service call with the columns available to the ticket
 * list, the current user's layouts and the default layouts of one layout settings group, and the
 * key of the user's current layout in that group. handleRequest first settles the group: it takes
 * the group named in the request, replaces it with "kanban" when the requested view is a custom
 * view of kanban subtype, and uses "list" when no group is left. isKanbanView finds the view among
 * the definitions registered with TicketViewManager.
 */
package com.inet.helpdesk.plugins.ticketlist.server.handler;

import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.ticketview.CustomTicketViewDefinition;
import com.inet.helpdesk.core.ticketview.TicketViewDefinition;
import com.inet.helpdesk.core.ticketview.TicketViewManager;
import com.inet.helpdesk.plugins.ticketlist.api.ticketlistlayout.TicketListColumnDescription;
import com.inet.helpdesk.plugins.ticketlist.api.ticketlistlayout.TicketListLayoutDescription;
import com.inet.helpdesk.plugins.ticketlist.api.ticketlistlayout.TicketListLayoutManager;
import com.inet.helpdesk.plugins.ticketlist.server.data.TicketListLayoutSettingsLoadRequest;
import com.inet.helpdesk.plugins.ticketlist.server.data.TicketListLayoutSettingsResponse;
import com.inet.http.ClientMessageException;
import com.inet.lib.util.StringFunctions;
import com.inet.usersandgroups.api.user.UserAccount;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Load settings for the ticket list layouts
 */
public class TicketListLayoutSettings extends AbstractTicketListHandler<TicketListLayoutSettingsLoadRequest, TicketListLayoutSettingsResponse>
{

  @Override
  public String getMethodName()
  {
    return "ticketlist.layoutsettings";
  }

  @Override
  protected TicketListLayoutSettingsResponse handleRequest( HttpServletRequest request,
                                                            HttpServletResponse response,
                                                            TicketListLayoutSettingsLoadRequest input,
                                                            UserAccount currentUser )
      throws ClientMessageException, ServerDataException
  {
    TicketListLayoutManager layoutManager = TicketListLayoutManager.getInstance();
    // The column list does not depend on the group, so it is the same whatever group is chosen
    // below.
    List<TicketListColumnDescription> availableColumns = layoutManager.getAllAvailableColumns( false );
    String layoutSettingsGroup = input == null ? null : input.getLayoutSettingsGroup();
    // The kanban check wins over a group sent by the client, e.g. group "list" with the id of a
    // kanban custom view becomes "kanban".
    if( input != null && isKanbanView( input.getViewId() ) )
    {
      layoutSettingsGroup = "kanban";
    }
    // Covers both a null input and an input without a group.
    if( StringFunctions.isEmpty(layoutSettingsGroup) )
    {
      layoutSettingsGroup = "list"; // Default setting group
    }
    // An effectively final copy, needed because the lambdas below capture it while
    // layoutSettingsGroup itself is reassigned above.
    String requestedLayoutSettingsGroup = layoutSettingsGroup;
    List<TicketListLayoutDescription> userLayouts = layoutManager.getLayouts( currentUser );
    // Collectors.toMap throws IllegalStateException if two layouts of the group share a layout
    // key, which fails the whole request.
    Map<String, TicketListLayoutDescription> userLayoutMap = userLayouts.stream().filter( ld -> requestedLayoutSettingsGroup.equals(ld.getLayoutSettingsGroup())  ).collect( Collectors.toMap(
        TicketListLayoutDescription::getLayoutKey, ld -> ld ) );
    // Layouts fetched without a user serve as the defaults and are filtered to the same group.
    List<TicketListLayoutDescription> defaultLayouts = layoutManager.getLayouts( null );
    Map<String, TicketListLayoutDescription> defaultLayoutMap = defaultLayouts
        .stream()
        .filter( ld -> requestedLayoutSettingsGroup.equals(ld.getLayoutSettingsGroup())  )
        .collect( Collectors.toMap( TicketListLayoutDescription::getLayoutKey, ld -> ld ) );
    
    // currentUser is dereferenced here, so the handler relies on a logged-in user; a missing
    // current layout yields a null key.
    TicketListLayoutDescription currentLayout = layoutManager.getCurrentLayout( currentUser.getID(), requestedLayoutSettingsGroup );
    String currentLayoutKey = currentLayout != null ? currentLayout.getLayoutKey() : null;
    return new TicketListLayoutSettingsResponse( availableColumns, userLayoutMap, defaultLayoutMap, currentLayoutKey );
  }

  /**
   * Returns true only when the first definition whose ID equals viewId is a
   * CustomTicketViewDefinition of kanban subtype; an empty id, no match or a non-custom match give
   * false.
   */
  private static boolean isKanbanView( String viewId )
  {
    if( StringFunctions.isEmpty( viewId ) )
    {
      return false;
    }

    for( TicketViewDefinition viewDefinition : TicketViewManager.getInstance().getViewDefinitions() )
    {
      if( !viewId.equals( viewDefinition.getID() ) )
      {
        continue;
      }

      if( viewDefinition instanceof CustomTicketViewDefinition )
      {
        return ((CustomTicketViewDefinition) viewDefinition).isKanbanSubtype();
      }
      // The first definition with a matching ID decides, and later ones are not examined.
      return false;
    }

    return false;
  }

}
