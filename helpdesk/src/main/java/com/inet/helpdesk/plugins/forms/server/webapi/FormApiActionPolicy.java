/*
 * Checks that APPLY_ACTION sections in Forms API input refer only to permitted action ids. Looking
 * up permitted ids and checking an HDForm are delegated to FormActionPolicy. The check over
 * section definitions is done here, either against FormActionPolicy's default list or against a
 * list the caller supplies. A violation is reported as IllegalArgumentException.
 */
package com.inet.helpdesk.plugins.forms.server.webapi;

import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.plugins.forms.server.api.model.FormSubmitAction;
import com.inet.helpdesk.plugins.forms.server.api.model.HDForm;
import com.inet.helpdesk.plugins.forms.server.core.FormActionPolicy;

import java.util.List;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Applies the action restrictions to Forms API input.
 */
final class FormApiActionPolicy
{
  private FormApiActionPolicy()
  {
  }

  static @Nonnull List<Integer> allowedActionIds()
  {
    return FormActionPolicy.allowedActionIds();
  }

  static @Nonnull List<Integer> allowedActionIds( @Nonnull List<@Nonnull ActionVO> actions,
                                                   @Nullable ActionVO applyForm )
  {
    return FormActionPolicy.allowedActionIds( actions, applyForm );
  }

  static void validateApplyActionIds( @Nonnull List<FormApiModels.@Nonnull FormSectionDefinition> sections )
  {
    // Uses the default permitted ids, fetched once for the whole check.
    validateApplyActionIds( sections, allowedActionIds() );
  }

  static void validateApplyActionIds( @Nonnull List<FormApiModels.@Nonnull FormSectionDefinition> sections,
                                      @Nonnull List<Integer> allowedActionIds )
  {
    // Actions of other types, and APPLY_ACTION entries without an actionId, pass. The first id not
    // in the list throws. For example, with allowed ids [5, 7], an APPLY_ACTION with actionId 9
    // fails.
    for( FormApiModels.FormSectionDefinition section : sections )
    {
      for( FormApiModels.FormSubmitActionDefinition action : section.actions() )
      {
        // type 2: APPLY_ACTION section
        if( action.type() == FormSubmitAction.APPLY_ACTION && action.actionId() != null
            && !allowedActionIds.contains( action.actionId() ) )
        {
          throw new IllegalArgumentException(
              "The actionId is not available for Forms APPLY_ACTION sections: " + action.actionId() );
        }
      }
    }
  }

  static void validateApplyActionIds( @Nonnull HDForm form,
                                      @Nonnull Supplier<List<Integer>> allowedActionIds )
  {
    // The supplier is handed to FormActionPolicy as is, so whether and when the permitted ids are
    // computed is decided there.
    FormActionPolicy.validateApplyActionIds( form, allowedActionIds );
  }
}
