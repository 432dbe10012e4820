package com.inet.helpdesk.plugins.quickticket.client.ticketlist;

import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.AdditionalReaStepFieldDefinition;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.AdditionalReaStepFieldDescription;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.plugins.quickticket.QuickTicketServerPlugin;
import com.inet.helpdesk.plugins.quickticket.ReaStepFieldQuickTicketId;
import com.inet.helpdesk.plugins.quickticket.api.LoadQuickTicketUtil;
import com.inet.helpdesk.plugins.quickticket.api.QuickTicketManager;
import com.inet.helpdesk.plugins.quickticket.api.QuickTicketVO;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Shows a link to the quick ticket that was applied in a ticket step
 */
public class AdditionalReaStepFieldDefinitionQuickTicketId extends AdditionalReaStepFieldDefinition<GUID>
{

  /**
   * constructor
   */
  public AdditionalReaStepFieldDefinitionQuickTicketId()
  {
    // Binds this definition to the same step field that convertToDescriptions reads the quick
    // ticket ID from.
    super( ReaStepFieldQuickTicketId.INSTANCE );
  }

  /**
   * {@inheritDoc}
   */
  @SuppressWarnings("checkstyle:Indentation")
  @Override
  public List<AdditionalReaStepFieldDescription> convertToDescriptions( ReaStepVO step, Set<Integer> availableStepsIds )
  {
    // first check if the step is available at all
    if( step == null )
    {
      //no step so we cannot display links
      return null;
    }

    // The value under this field must be a GUID; any other type throws ClassCastException here.
    GUID qtId = step.getValue( ReaStepFieldQuickTicketId.INSTANCE );
    if( qtId == null )
    {
      //no quick ticket was applied in this step -> return null
      return null;
    }

    // do permission checks

    UserAccount currentUserAccount = UserManager.getInstance().getCurrentUserAccount();

    // With no logged-in user nothing is shown at all, not even the applied hint.
    if( currentUserAccount == null )
    {
      return null;
    }

    // can only be displayed to users with config rights or for supporters
    // -> this makes sure the logged in user has access
    if( !SystemPermissionChecker.checkAccess( HdPermissions.TEMPLATE_DEFINITION, Permission.CONFIGURATION )
        && !HDUsersAndGroups.isSupporter( currentUserAccount ) )
    {
      return null;
    }

    // now get the quick ticket for this ID. Check if it exists and if the user has access to it

    QuickTicketManager qtm = ServerPluginManager.getInstance().getSingleInstance( QuickTicketManager.class );

    // A null result is treated like a quick ticket the user cannot access: only the hint is shown.
    QuickTicketVO quickTicket = qtm.getQuickTicket( qtId );

    // Both flags stay false unless the quick ticket exists and one of the checks below passes.
    boolean hasAccesToQuickTicket = false;
    boolean canManageQuickTicket = false;

    if( quickTicket != null )
    {
      // current user must have config rights or folder rights on the quick ticket for this to work

      if( SystemPermissionChecker.checkAccess( HdPermissions.TEMPLATE_DEFINITION, Permission.CONFIGURATION ) )
      {
        // configuration allows the template user to create/edit quickickets, so they need read access too
        hasAccesToQuickTicket = true;
        // Configuration access takes precedence, so the folder permission check is not evaluated
        // for these users.
        canManageQuickTicket = true;
      }
      else if( LoadQuickTicketUtil.checkFolderPermissionsForQuickTicket( qtId ) )
      {
        // current user only has the folder permission, so he can use this one but not edit or delete it
        hasAccesToQuickTicket = true;
        // With folder permission alone the name is shown, but no edit url is added.
        canManageQuickTicket = false;
      }

    }

    ArrayList<AdditionalReaStepFieldDescription> list = new ArrayList<>();
    
    // The step still shows that a quick ticket was applied, but without its name or a url.
    if( quickTicket == null || !hasAccesToQuickTicket )
    {
      // Quick Ticket with specified id either does not exist or internal user does not have the right permissions
      
      // show only a hint that a quick ticket was applied, without a url
      Map<String, String> linkValues = new HashMap<>();
      // Same icon class as in the accessible case, so both entries look alike apart from title and
      // link.
      linkValues.put( "iconclass", "icon-additionalreastepfield-quickticket" );
      
      linkValues.put( "title",
                      QuickTicketServerPlugin.MSG.getMsg( "ticketlist.additionalreastepfield.qtlink.applied" ) );
      
      list.add( new AdditionalReaStepFieldDescription( "externallink",
                                        linkValues ) );
      return list;
    }
    
    
    Map<String, String> linkValues = new HashMap<>();
    // Only users who may manage the quick ticket get a link into the configuration editor. Others
    // see a title without a url.
    if( canManageQuickTicket )
    {
      linkValues.put( "url", "configmanager/page/configuration.quicktickets/editquickticket/" + qtId );
    }

    linkValues.put( "iconclass", "icon-additionalreastepfield-quickticket" );
  
    linkValues.put( "title",
                    QuickTicketServerPlugin.MSG.getMsg( "ticketlist.additionalreastepfield.qtlink.title",
                                                        quickTicket.getQuickTicketName() ) );
  
    // Exactly one description is returned per step that has a quick ticket.
    list.add( new AdditionalReaStepFieldDescription( "externallink",
                                      linkValues ) );

    return list;
  }


}
