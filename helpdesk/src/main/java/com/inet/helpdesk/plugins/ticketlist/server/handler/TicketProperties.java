/*
 * Answers "ticketlist.ticketproperties" with the field values of the requested tickets, one map
 * per ticket found, together with the available ticket list columns. Each ticket is read through
 * TicketManager, and every TicketFieldDefinition registered with DynamicExtensionManager adds a
 * TicketValue under its key holding the icon value, display text, description and hyperlink.
 */
package com.inet.helpdesk.plugins.ticketlist.server.handler;

import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinitionWithHyperlink;
import com.inet.helpdesk.plugins.ticketlist.api.data.TicketValue;
import com.inet.helpdesk.plugins.ticketlist.api.ticketlistlayout.TicketListColumnDescription;
import com.inet.helpdesk.plugins.ticketlist.api.ticketlistlayout.TicketListLayoutManager;
import com.inet.helpdesk.plugins.ticketlist.server.data.TicketPropertiesRequest;
import com.inet.helpdesk.plugins.ticketlist.server.data.TicketPropertiesResponse;
import com.inet.http.ClientMessageException;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.usersandgroups.api.user.UserAccount;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The description of the ticket details of a ticket list entry.
 */
public class TicketProperties extends AbstractTicketListHandler<TicketPropertiesRequest, TicketPropertiesResponse>
{

  @Override
  public String getMethodName()
  {
    return "ticketlist.ticketproperties";
  }

  @Override
  protected TicketPropertiesResponse handleRequest( HttpServletRequest request,
                                                    HttpServletResponse response,
                                                    TicketPropertiesRequest input,
                                                    UserAccount currentUser )
      throws ClientMessageException, ServerDataException
  {
    // input is dereferenced directly, so the call must carry a request body.
    List<Integer> ticketIds = input.getTicketIds();
    // With no ids both lists stay empty, so the response then carries no columns either.
    List<TicketListColumnDescription> columns = Collections.emptyList();
    List<Map<String, TicketValue>> ticketDetailsList = new ArrayList<>();
    if( ticketIds != null && !ticketIds.isEmpty() )
    {
      columns = TicketListLayoutManager.getInstance().getAllAvailableColumns( false );
      for( Integer ticketId : ticketIds )
      {
        TicketVO ticket = TicketManager.getReader().getTicket( ticketId );
        // Unknown ids are skipped, so the result can be shorter than the id list: ids [5, 7, 9]
        // with 7 missing give two maps, for 5 and 9, at positions 0 and 1.
        if( ticket == null )
        {
          continue;
        }

        Map<String, TicketValue> ticketDetails = new HashMap<>();
        List<TicketFieldDefinition> ticketFieldDefinitions = DynamicExtensionManager.getInstance().get( TicketFieldDefinition.class );
        for( TicketFieldDefinition fieldDefinition : ticketFieldDefinitions )
        {
          String displayValue = fieldDefinition.getDisplayValue( ticket );
          // An icon value is only computed for fields that support icons, and stays null
          // otherwise.
          String valueAsString = fieldDefinition.supportsIcon() ? fieldDefinition.getValueAsStringForIcon( ticket ) : null;
          // A hyperlink only comes from definitions that implement
          // TicketFieldDefinitionWithHyperlink and report themselves as link fields.
          String hyperlink = (fieldDefinition instanceof TicketFieldDefinitionWithHyperlink) && ((TicketFieldDefinitionWithHyperlink)fieldDefinition).isLinkField()
                  ? ((TicketFieldDefinitionWithHyperlink)fieldDefinition).getHyperlink(ticket)
                  : null;
          // A field is left out when display value, icon value and hyperlink are all empty, so the
          // client gets no entry instead of an empty one; a description alone does not keep it.
          if( !StringFunctions.isEmpty( displayValue ) || !StringFunctions.isEmpty( valueAsString ) || !StringFunctions.isEmpty(hyperlink) )
          {
            ticketDetails.put( fieldDefinition.getKey(), new TicketValue( valueAsString, displayValue, fieldDefinition.getDescription( ticket ),hyperlink) );
          }
        }
        ticketDetailsList.add( ticketDetails );
      }
    }
    return new TicketPropertiesResponse( ticketDetailsList, columns );
  }
}
