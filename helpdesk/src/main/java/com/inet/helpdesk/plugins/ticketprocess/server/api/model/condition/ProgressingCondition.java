package com.inet.helpdesk.plugins.ticketprocess.server.api.model.condition;

import com.inet.helpdesk.plugins.ticketprocess.server.internal.validation.DeadPathCheck;

import java.util.Objects;

/**
 * Convenience implementation of {@link ConditionType} for conditions that reference an activity or parallel ticket via a
 * {@link ProcessProgressingConditionValue}. Implementations only have to implement
 * {@link #resolve0(ProcessProgressingConditionValue, ProcessTickets)}, which carries the type-specific logic.
 */
public abstract class ProgressingCondition implements ConditionType<ProcessProgressingConditionValue>
{

  @Override
  public boolean resolve(ProcessProgressingConditionValue value, ProcessTickets tickets)
  {
    // resolve0 runs first. The dead-path check runs only when the condition is unfulfilled and the
    // value asks for it.
    boolean result = resolve0(value, tickets);
    // an unfulfilled condition counts as fulfilled if it is configured to be ignored and can no longer be reached
    if (!result && value.isIgnoreIfNoLongerReachable()
        && DeadPathCheck.checkConditionIsNowUnreachable(tickets.getProcess(), tickets, this, value))
    {
      return true;
    }
    return result;
  }

  @Override
  public String convert(ProcessProgressingConditionValue value)
  {
    // Rejects null, unlike the default, which maps null to null. Progressing conditions always
    // need an item id.
    Objects.requireNonNull(value);
    return ConditionType.super.convert(value);
  }

  @Override
  public ProcessProgressingConditionValue convert(String data)
  {
    // Null conditionData throws here instead of yielding a null value.
    Objects.requireNonNull(data);
    return ConditionType.super.convert(data);
  }

  /** The actual logic should be implemented here */
  public abstract boolean resolve0(ProcessProgressingConditionValue value, ProcessTickets tickets);

  @Override
  public Class<ProcessProgressingConditionValue> getValueType()
  {
    return ProcessProgressingConditionValue.class;
  }
}
