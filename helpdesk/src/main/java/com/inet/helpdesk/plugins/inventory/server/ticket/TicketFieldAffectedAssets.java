/*
 * Defines the ticket field that stores a ticket's affected assets as a list of GUIDs. Its custom
 * field type renders each ID through the asset parent field's display value and builds its own
 * search tag. copyValue gives each copy its own list, so editing one list leaves the other alone.
 * When the value changes, createStringFieldChangeReaStep compares the old and new lists and
 * appends one reaction step to the changed ticket. That step is labelled as an add, a remove or a
 * mixed change, and carries the ticket's last-changed time plus any extra step data passed in.
 */
package com.inet.helpdesk.plugins.inventory.server.ticket;

import com.inet.field.fieldtypes.FieldType;
import com.inet.field.fieldtypes.FieldTypeFactory;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepText;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.argcontainers.ProcessingTime;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedTicket;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationNewReaStep;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.plugins.inventory.server.api.AssetManager;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetFields;
import com.inet.id.GUID;
import com.inet.search.SearchTag;
import com.inet.search.tokenizers.CollectionSearchTokenizer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class TicketFieldAffectedAssets extends TicketField<List<GUID>> {

  public static final String KEY = "affectedassets";

  public TicketFieldAffectedAssets() {
    super(KEY, null, FieldTypeFactory.custom());
  }

  public @Nonnull FieldType<List<GUID>> createFieldType() {
    // The label is passed as a method reference, so the localized message is fetched each time the
    // supplier is called rather than once here.
    return new FieldType<List<GUID>>(KEY, this::getLabel) {
      @Override
      public @Nullable String getDisplayValue(@Nullable List<GUID> value) {
        if (value == null) {
          return null;
        }
        // IDs are joined with a bare comma: two IDs give "X,Y", an empty list gives an empty
        // string and null stays null.
        return value.stream()
                    .map(id -> AssetFields.FIELD_PARENT.getDisplayValue(id))
                    .collect(Collectors.joining(","));
      }

      public SearchTag createSearchTag(Supplier<String> labelProvider, FieldTypeFactory fieldTypeFactory) {
        // Uses the same KEY as the field type and ignores the passed factory.
        return new SearchTag(KEY, new CollectionSearchTokenizer(), 100, labelProvider);
      }
    };
  }

  public @Nonnull TicketVOSingle getValueSourceForSlaveTicketForEnduser(@Nonnull TicketVOSingle master, @Nonnull TicketVOSingle slave) {
    // For an end user viewing a slave ticket, the affected assets come from the slave itself, not
    // from its master.
    return slave;
  }

  @Override
  public List<GUID> copyValue(List<GUID> value) {
    if (value == null) {
      return null;
    }
    // A fresh list, so later changes to the copy leave the stored value untouched.
    return new ArrayList<>(value);
  }

  public String getLabel()
  {
    return AssetManager.MSG.getMsg("inventory.ticket.field.affectedassets");
  }

  @Override
  public OperationNewReaStep createStringFieldChangeReaStep(List<GUID> oldFieldValue,
                                                            List<GUID> newFieldValue,
                                                            @Nullable MutableReaStepData additionalReaStepData,
                                                            OperationChangedTicket ticket) {
    // Null on either side counts as no assets, so going from null to [A] is reported as adding one
    // asset.
    if (oldFieldValue == null) {
      oldFieldValue = Collections.emptyList();
    }
    if (newFieldValue == null) {
      newFieldValue = Collections.emptyList();
    }

    // Both differences come from removeAll, which drops every occurrence: with old [A,B] and new
    // [B,C], added is [C] and removed is [A].
    List<GUID> added = new ArrayList<>(newFieldValue);
    added.removeAll(oldFieldValue);
    List<GUID> removed = new ArrayList<>(oldFieldValue);
    removed.removeAll(newFieldValue);
    String actionLabel;
    String desc;
    MutableReaStepData data = new MutableReaStepData();

    if (!added.isEmpty() && removed.isEmpty())
    {
      actionLabel = AssetManager.MSG.getMsg("inventory.ticket.field.affected.change.add", added.size());
      desc = valueToString(added);
    }
    else if (added.isEmpty() && !removed.isEmpty())
    {
      actionLabel = AssetManager.MSG.getMsg("inventory.ticket.field.affected.change.remove", removed.size());
      desc = valueToString(removed);
    }
    else
    {
      // Reached when assets were both added and removed, and also when neither list differs (same
      // entries, for example only reordered), in which case both parts read "0".
      actionLabel = AssetManager.MSG.getMsg("inventory.ticket.field.affected.change.change");
      // A single asset is named, otherwise only the count is shown: one added and three removed
      // give the added asset's name and "3".
      String addedStr = added.size() == 1 ? valueToString(added) : String.valueOf(added.size());
      String removedStr = removed.size() == 1 ? valueToString(removed) : String.valueOf(removed.size());
      desc = AssetManager.MSG.getMsg("inventory.ticket.field.affected.change.change.detail", addedStr, removedStr);
    }
    data.put(ReaStepVO.FIELD_ACTION_LABEL, actionLabel);
    data.put(ReaStepVO.FIELD_DESC, desc);
    // The step's processing time is the ticket's last-changed attribute.
    data.put(ReaStepVO.FIELD_PROCESSING_TIME, ProcessingTime.of(ticket.getAttributeValue(Tickets.ATTRIBUTE_LAST_CHANGED)));

    // Extra data is copied last, so any key it includes overrides the label, description or time
    // set above.
    if (additionalReaStepData != null) {
      additionalReaStepData.getIncludedFields()
                           .forEach(f -> data.put(f, additionalReaStepData.get(f)));
    }

    return ticket.addReaStep(getFieldChangeReaStepActionId(), data, MutableReaStepText.empty());
  }

  public int getFieldChangeReaStepActionId() {
    // Action id under which createStringFieldChangeReaStep records its steps.
    return -39;
  }
}
