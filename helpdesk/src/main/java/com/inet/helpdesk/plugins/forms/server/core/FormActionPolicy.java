package com.inet.helpdesk.plugins.forms.server.core;

import com.inet.annotations.InternalApi;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.plugins.forms.server.api.model.FormSection;
import com.inet.helpdesk.plugins.forms.server.api.model.FormSubmitAction;
import com.inet.helpdesk.plugins.forms.server.api.model.HDForm;
import com.inet.helpdesk.shared.model.Actions;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Centralizes the Forms action policy.
 */
@InternalApi
public final class FormActionPolicy {

  /**
   * Named so that allowedActionIds can use the same constants it excludes.
   */
  private static final int ACTION_CHANGE_ACTIVE_PROCESS = -37;
  private static final int ACTION_TICKET_SIGNING = -214;

  // Action IDs that are never offered for Forms APPLY_ACTION sections.
  private static final Set<Integer> DISALLOWED_ACTIONS = Set.of(
      Actions.ACTION_APPLY_FORM,
      -33,
      -19,
      -3,
      10,
      -25,
      ACTION_CHANGE_ACTIVE_PROCESS,
      -1,
      -13,
      ACTION_TICKET_SIGNING);

  private FormActionPolicy() {
  }

  /**
   * Returns action IDs allowed by the shared policy, including the Forms-specific apply form action.
   */
  public static @Nonnull List<Integer> allowedActionIds() {
    // Reads the live catalog, so the result reflects the current action configuration.
    ActionManager actionManager = ActionManager.getInstance();
    // The apply form action is also in DISALLOWED_ACTIONS, so the loop drops it and the applyForm
    // check after the loop re-adds it once, at the front.
    return allowedActionIds(actionManager.getAll(true),
        actionManager.get(Actions.ACTION_APPLY_FORM));
  }

  /**
   * Computes the allowed action IDs from an already loaded catalog.
   *
   * @param actions all configured actions
   * @param applyForm the Forms-specific action to present first when available
   * @return an immutable ordered list of allowed action IDs
   */
  @SuppressWarnings("deprecation")
  public static @Nonnull List<Integer> allowedActionIds( @Nonnull List<@Nonnull ActionVO> actions,
                                                         @Nullable ActionVO applyForm ) {
    List<Integer> actionIds = new ArrayList<>();

    for( ActionVO action : actions ) {
      // Deleted and disallowed actions are dropped even when they would pass the internal check
      // below.
      if( action.isDeleted() || DISALLOWED_ACTIONS.contains( action.getId() ) ) {
        continue;
      }
      // Internal actions are skipped, except action -40.
      if( action.isInternal() && action.getId() != Actions.ACTION_APPLY_TICKET_RATING ) {
        continue;
      }
      actionIds.add( action.getId() );
    }

    if( applyForm != null && !applyForm.isDeleted() ) {
      // Inserting at index 0 shifts the other IDs but keeps their catalog order.
      actionIds.add( 0, applyForm.getId() );
    }
    // Callers get a read-only snapshot; changing it throws UnsupportedOperationException.
    return List.copyOf( actionIds );
  }

  /**
   * Validates all APPLY_ACTION sections in the given form.
   *
   * @param form the form to validate
   * @param allowedActionIds supplier for the current allowed action IDs (lazily loaded on first apply-action section)
   * @throws IllegalArgumentException if any apply-action section contains a disallowed actionId
   */
  public static void validateApplyActionIds( @Nonnull HDForm form,
                                             @Nonnull Supplier<List<Integer>> allowedActionIds) {
    List<Integer> allowedIds = null;

    for( FormSection section : form.getSections() ) {
      for( FormSubmitAction action : section.getActions() ) {
        // Type 2 is the APPLY_ACTION section type.
        if( action.getType() != FormSubmitAction.APPLY_ACTION || action.getActionId() == null ) {
          continue;
        }
        // The supplier is called at most once, and only if the form has an APPLY_ACTION section
        // with an actionId. Forms without one never load the action catalog.
        if( allowedIds == null ) {
          // List.copyOf throws NullPointerException if the supplier returns null or a null ID.
          allowedIds = List.copyOf( allowedActionIds.get() );
        }
        if( !allowedIds.contains( action.getActionId() ) ) {
          throw new IllegalArgumentException(
              "The actionId is not available for Forms APPLY_ACTION sections: " + action.getActionId() );
        }
      }
    }
  }
}
