package com.inet.helpdesk.plugins.ticketlist.api.fieldconditions;

import com.inet.annotations.InternalApi;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Provider that may return condition for the field edit panel of an action.
 */
@InternalApi
public interface FieldConditionProvider
{
  /**
   * Return the conditions of the fields for an action
   * 
   * @param action and action that is possible to execute
   * @param ids ticket ids or null
   * @return the conditions for the given action or null
   */
  public @Nullable List<FieldCondition> getConditionsForAction( @Nonnull ActionVO action,
                                                                @Nullable List<Integer> ids );
}
