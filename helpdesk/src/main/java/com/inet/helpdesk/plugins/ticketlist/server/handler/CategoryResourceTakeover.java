/*
 * Works out, for a category chosen on zero or more tickets, which resource that category would
 * bring and which resource those tickets now share. It returns null when the takeover mode rules
 * it out, when the resource field is unavailable, or when a ticket is missing or cannot take the
 * change. Otherwise the response holds the category's resource as an option built through
 * getTargetResource and getLevel, the shared resource or null, and the mode name.
 */
package com.inet.helpdesk.plugins.ticketlist.server.handler;

import com.inet.field.SelectOption;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryManager;
import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryVO;
import com.inet.helpdesk.core.ticketmanager.model.ActionCheckError;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.ui.model.FieldEditDefinition;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.helpdesk.plugins.ticketlist.server.data.CategoryResourceTakeoverRequest;
import com.inet.helpdesk.plugins.ticketlist.server.data.CategoryResourceTakeoverResponse;
import com.inet.helpdesk.shared.model.Actions;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserAccount;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class CategoryResourceTakeover extends AbstractTicketListHandler<CategoryResourceTakeoverRequest, CategoryResourceTakeoverResponse> {

  @Override
  public String getMethodName()
  {
    return "ticketlist.categoryresourcetakeover";
  }

  @Override
  protected CategoryResourceTakeoverResponse handleRequest( HttpServletRequest request, HttpServletResponse response, CategoryResourceTakeoverRequest input,
                                                            UserAccount currentUser ) throws ClientMessageException, ServerDataException
  {
    // The takeover mode gates the whole request: the two modes tested next end with a null
    // response, and any other mode goes on and has its name sent back.
    CategoryManager.RESOURCE_TAKEOVER takeOverValue = CategoryManager.RESOURCE_TAKEOVER_SETTING.get();
    if( takeOverValue == CategoryManager.RESOURCE_TAKEOVER.never )
    {
      return null;
    }
    if( takeOverValue == CategoryManager.RESOURCE_TAKEOVER.newticketnotset )
    {
      return null;
    }

    List<Integer> ticketIds = input.getTicketIds();
    GUID currentResourceId = null;
    // action 8: forward
    ActionVO forwardAction = ActionManager.getInstance().get( Actions.AKTION_MANUELL_ESKALIEREN );
    TicketFieldDefinition resourceFieldDefinition = Tickets.getFieldDefinitionByKey( Tickets.FIELD_RESOURCE_GUID.getKey() );
    if( !resourceFieldDefinition.isAvailable() )
    {
      //resource field not available anyway
      return null;
    }
    FieldEditDefinition editDefinition = resourceFieldDefinition.getEditDefinition();
    // With no ticket IDs there is no ticket to test, so edit availability is checked with null and
    // the field's default value serves as the current resource.
    if( ticketIds.isEmpty() )
    {
      if( editDefinition == null || !editDefinition.isAvailable( null ) )
      {
        return null;
      }
      currentResourceId = Tickets.FIELD_RESOURCE_GUID.getDefaultValue();
    }
    else
    {
      // A missing ticket, or one whose field is not editable and whose forward check fails, ends
      // the request with null.
      for( int i = 0; i < ticketIds.size(); i++ )
      {
        Integer ticketId = ticketIds.get( i );
        TicketVO ticket = TicketManager.getReader().getTicket( ticketId );
        if( ticket == null )
        {
          return null;
        }
        boolean fieldEditable = editDefinition != null && editDefinition.isAvailable( Collections.singletonList( ticket ) );
        if( !fieldEditable )
        {
          ActionCheckError checkAction = TicketManager.getTicketActionChecker().checkAction( forwardAction, ticketId );
          if( checkAction != null )
          {
            return null;
          }
        }
        GUID resourceID = ticket.getResourceID();
        // The first ticket sets the shared resource and any mismatch clears it: resources A, A, B
        // give A, A, null, and once null it stays null.
        if( i == 0 )
        {
          currentResourceId = resourceID;
        }
        else
        {
          if( !Objects.equals( currentResourceId, resourceID ) )
          {
            currentResourceId = null; //different resources for tickets
          }
        }
      }
    }
    // A missing category, a chain without a positive resource ID, or an unknown resource group all
    // fall through to a response with no resource option.
    CategoryVO categoryVO = CategoryManager.getInstance().get( input.getCategoryId() );
    if( categoryVO != null )
    {
      int resourceID = getTargetResource( categoryVO );
      if( resourceID > 0 )
      {
        UserGroupInfo resourceGroup = HDUsersAndGroups.getResource( resourceID );
        if( resourceGroup != null )
        {
          SelectOption resourceOption = new SelectOption( resourceGroup.getID().toString(), resourceGroup.getDisplayName(),
                                                          HDUsersAndGroups.getResourceIconKeyWithAvatar( resourceGroup ),
                                                          getLevel( resourceGroup ) );
          return new CategoryResourceTakeoverResponse( resourceOption, currentResourceId,
                                                       takeOverValue.name() );
        }
      }
    }
    return new CategoryResourceTakeoverResponse( null, currentResourceId,
                                                 takeOverValue.name() );
  }

  /**
   * Climbs parent categories until one has a positive resource ID, so a category with 0 whose
   * parent has 5 yields 5; an absent or missing parent returns the last value seen.
   */
  private int getTargetResource( CategoryVO categoryVO )
  {
    int resourceId = categoryVO.getResourceID();
    if( resourceId <= 0 )
    {
      Integer parentCategoryID = categoryVO.getParentCategoryID();
      if( parentCategoryID != null )
      {
        CategoryVO parent = CategoryManager.getInstance().get( parentCategoryID );
        if( parent != null )
        {
          return getTargetResource( parent );
        }
      }
    }
    return resourceId;
  }

  /**
   * Counts parent links above the group, so a group whose parent has no parent gives 1; a parent
   * ID that resolves to no group still counts once and ends the walk.
   */
  private int getLevel( UserGroupInfo resourceGroup )
  {
    int level = 0;
    GUID parentId = resourceGroup.getParentID();
    while( parentId != null )
    {
      level++;
      UserGroupInfo parent = UserGroupManager.getInstance().getGroup( parentId );
      if( parent != null )
      {
        parentId = parent.getParentID();
      }
      else
      {
        parentId = null;
      }
    }
    return level;
  }

}
