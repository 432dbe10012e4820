/*
 * Shows a messenger icon and the channel name on conversation steps that carry a channel value.
 * convertToDescriptions reads the step's channel field, looks up the registered TicketChannel with
 * that key, and returns one "externallink" description holding an icon class and a title; steps
 * without a matching channel get null and show no marker.
 */
package com.inet.helpdesk.plugins.messengers.conversation;

import com.inet.helpdesk.core.ticketmanager.channel.TicketChannel;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.AdditionalReaStepFieldDefinition;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.AdditionalReaStepFieldDescription;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.plugins.messengers.conversation.field.MessengerChannelReaStepField;
import com.inet.plugin.ServerPluginManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Adds a messenger channel marker to messenger conversation entries.
 */
public class MessengerAdditionalReaStepChannelMarker extends AdditionalReaStepFieldDefinition<String> {

  public MessengerAdditionalReaStepChannelMarker() {
    super(MessengerChannelReaStepField.INSTANCE);
  }

  @Override
  public @Nullable List<AdditionalReaStepFieldDescription> convertToDescriptions(ReaStepVO step, Set<Integer> availableStepsIds) {
    if (step == null) {
      return null;
    }

    String channelValue = step.getValue(MessengerChannelReaStepField.INSTANCE);
    TicketChannel ticketChannel = resolveTicketChannel(channelValue);
    if (ticketChannel == null) {
      return null;
    }

    Map<String, String> values = new HashMap<>();
    // The icon class is built from the channel key, so a channel with key "chat" gives
    // "svgicon-additionalreastepfield-messenger-chat".
    values.put("iconclass", "svgicon-additionalreastepfield-messenger-" + ticketChannel.getKey());
    values.put("title", ticketChannel.getDisplayName());

    ArrayList<AdditionalReaStepFieldDescription> descriptions = new ArrayList<>();
    descriptions.add(new AdditionalReaStepFieldDescription("externallink", values));
    return descriptions;
  }

  /**
   * Matches the value exactly against each registered channel key and returns the first match;
   * null, blank or unknown values give null.
   */
  private static @Nullable TicketChannel resolveTicketChannel(@Nullable String channelValue) {
    if (channelValue == null || channelValue.isBlank()) {
      return null;
    }
    for (TicketChannel ticketChannel : ServerPluginManager.getInstance().get(TicketChannel.class)) {
      if (channelValue.equals(ticketChannel.getKey())) {
        return ticketChannel;
      }
    }
    return null;
  }
}
