/*
 * Subscribes a client to updates of the ticket shown in its preview and pushes the preview
 * details. The handler first drops the client's earlier "preview" subscription in
 * TicketUpdateDispatcher. It then registers this instance as listener for the new ticket and sends
 * the current state at once by calling ticketChanged itself. ticketChanged builds a map of field
 * values for all available columns and a list of at most ten leading non-conversation steps. It
 * sends them as a ticketlist.ticketpreviewupdate event. Changes to links and user history send
 * nothing.
 */
package com.inet.helpdesk.plugins.ticketlist.server.event;

import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.TicketReader;
import com.inet.helpdesk.core.ticketmanager.TicketReaderBase;
import com.inet.helpdesk.core.ticketmanager.model.BundleStepsFilter;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinitionWithHyperlink;
import com.inet.helpdesk.plugins.ticketlist.api.TicketFunctions;
import com.inet.helpdesk.plugins.ticketlist.api.data.StepDescription;
import com.inet.helpdesk.plugins.ticketlist.api.data.TicketValue;
import com.inet.helpdesk.plugins.ticketlist.api.ticketlistlayout.TicketListColumnDescription;
import com.inet.helpdesk.plugins.ticketlist.api.ticketlistlayout.TicketListLayoutManager;
import com.inet.helpdesk.plugins.ticketlist.server.data.TicketPreviewDetails;
import com.inet.helpdesk.plugins.ticketlist.server.data.TicketPreviewUpdateData;
import com.inet.helpdesk.plugins.ticketlist.server.ticketupdate.TicketUpdateDispatcher;
import com.inet.helpdesk.plugins.ticketlist.server.ticketupdate.TicketUpdateListener;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.http.websocket.WebSocketEventData;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Start receiving updates of a ticket.
 */
public class TicketPreviewUpdateStart extends TicketListWebSocketEvent<TicketPreviewUpdateData> implements TicketUpdateListener
{
  @Override
  public String getEventName()
  {
    return "ticketlist.ticketpreviewupdatestart";
  }

  @Override
  protected void handleEvent(String clientID, TicketPreviewUpdateData payload)
  {
    // Removing first ends any previous preview subscription of this client, so a payload with a
    // null ticket ID only unsubscribes.
    TicketUpdateDispatcher.getInstance().remove("preview", clientID);

    Integer ticketID = payload.getTicketID();
    if (ticketID != null)
    {
      // The subscription stores the current user's account ID together with the client and ticket.
      TicketUpdateDispatcher.getInstance().put("preview",
                                               clientID,
                                               UserManager.getInstance().getCurrentUserAccountID(),
                                               ticketID,
                                               this);

      TicketReaderBase ticketReader = TicketManager.getReader();
      TicketVO ticket = ticketReader.getTicket(ticketID);
      // If the ticket cannot be read, the subscription stays in place but no initial data is sent.
      if (ticket != null)
      {
        // null is passed for removedStepIDs, and ticketChanged never reads that parameter.
        ticketChanged(clientID, ticket, null);
      }
    }
  }

  @Override
  public void ticketChanged(final String clientID, final TicketVO ticket, Set<Integer> removedStepIDs)
  {
    // The whole payload, including the field values and steps, is built inside the supplier passed
    // to sendEvent.
    WebSocketEventHandler.getInstance().sendEvent(clientID, () ->
    {
      Map<String, TicketValue> ticketDetails = new HashMap<>();
      List<TicketFieldDefinition> ticketFieldDefinitions = DynamicExtensionManager.getInstance().get(TicketFieldDefinition.class);
      List<TicketListColumnDescription> columns = TicketListLayoutManager.getInstance().getAllAvailableColumns(false);
      List<StepDescription> lastSteps = new ArrayList<>();
      HashSet<String> fieldKeys = new HashSet<>();
      // Only field definitions whose key matches one of these column keys are evaluated below.
      fieldKeys.addAll(columns.stream().map(TicketListColumnDescription::getKey).collect(Collectors.toSet()));

      // For a null ticket the event is still sent, with the column list and empty details and
      // steps.
      if (ticket != null)
      {
        for (TicketFieldDefinition fieldDefinition : ticketFieldDefinitions)
        {
          if (fieldKeys.contains(fieldDefinition.getKey()))
          {
            String displayValue = fieldDefinition.getDisplayValue(ticket);
            // The icon value is computed only for definitions that support icons; otherwise it
            // stays null.
            String valueAsString = fieldDefinition.supportsIcon() ? fieldDefinition.getValueAsStringForIcon(ticket) : null;
            // A hyperlink is read only from link-capable definitions that report themselves as
            // link fields.
            String hyperlink = (fieldDefinition instanceof TicketFieldDefinitionWithHyperlink &&
                                ((TicketFieldDefinitionWithHyperlink)fieldDefinition).isLinkField()) ?
              ((TicketFieldDefinitionWithHyperlink)fieldDefinition).getHyperlink(ticket) :
              null;
            // A field is left out of the map when its display value, icon value and hyperlink are
            // all empty.
            if (!StringFunctions.isEmpty(displayValue) || !StringFunctions.isEmpty(valueAsString) || !StringFunctions.isEmpty(hyperlink))
            {
              ticketDetails.put(fieldDefinition.getKey(),
                                new TicketValue(valueAsString, displayValue, fieldDefinition.getDescription(ticket), hyperlink));
            }
          }
        }

        UserAccount currentUserAccount = UserManager.getInstance().getCurrentUserAccount();
        // A missing account counts as not a supporter.
        boolean isSupporter = currentUserAccount != null && HDUsersAndGroups.isSupporter(currentUserAccount);

        TicketReader ticketReader = TicketManager.getReader();
        // Supporters get bundle steps in the list, others get them filtered out.
        List<ReaStepVO> reaSteps = ticketReader.getReaStepsForTicket(ticket.getID(), isSupporter ? BundleStepsFilter.WITH_BUNDLE_STEPS
                                                                                                 : BundleStepsFilter.WITHOUT_BUNDLE_STEPS);
        for (ReaStepVO step : reaSteps)
        {
          StepDescription stepDescription = TicketFunctions.convertToStepDescription(step, Collections.emptySet());
          // The loop stops at the first conversation step or once ten steps are collected. For
          // example, steps N, N, C, N yield two entries, because the conversation step ends the
          // loop even though another step follows.
          if (!stepDescription.isConversationStep() && lastSteps.size() < 10)
          {
            lastSteps.add(stepDescription);
          }
          else
          {
            break;
          }
        }
      }
      // The start handler and later changes both send this update event name rather than the start
      // name.
      return new WebSocketEventData("ticketlist.ticketpreviewupdate", new TicketPreviewDetails(columns, ticketDetails, lastSteps));
    });
  }

  /**
   * Left empty, so link changes send nothing to the client.
   */
  @Override
  public void linksChanged(String clientID)
  {
    // no action needed here
  }

  /**
   * Left empty, so user history changes send nothing to the client.
   */
  @Override
  public void userHistoryChanged(String clientID)
  {
    // no action needed here
  }
}
