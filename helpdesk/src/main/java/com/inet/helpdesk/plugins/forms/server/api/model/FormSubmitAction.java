package com.inet.helpdesk.plugins.forms.server.api.model;

import com.inet.annotations.JsonData;

import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

@JsonData
@Immutable
public class FormSubmitAction {

  /**
   * Creates a ticket on submit; HDForm's shortest constructor uses this as the form's submit type.
   */
  public static final int CREATE_TICKET = 1;

  /**
   * Applies a ticket action, identified by {@link #getActionId()}, on submit.
   */
  public static final int APPLY_ACTION = 2;

  /**
   * Notifies the task planner on submit.
   */
  public static final int NOTIFY_TASK_PLANNER = 3;

  /**
   * Not checked here. HDForm accepts only CREATE_TICKET, APPLY_ACTION or NOTIFY_TASK_PLANNER as
   * its submit type, and HDForm.validate requires every action type to equal it.
   */
  private int type;

  private String afterExecutionText;

  @Nullable
  private Integer actionId;

  /**
   * @param type the type
   * @param afterExecutionText a text that is shown to the user after successfully submitting the form.
   */
  public FormSubmitAction(int type, @Nullable String afterExecutionText) {
    this(type, afterExecutionText, null);
  }

  /**
   * @param type the type
   * @param afterExecutionText a text that is shown to the user after successfully submitting the form.
   * @param actionId the action to apply if the type is {@link #APPLY_ACTION}, may be null
   */
  public FormSubmitAction(int type, @Nullable String afterExecutionText, @Nullable Integer actionId) {
    this.type = type;
    this.afterExecutionText = afterExecutionText;
    // Stored for every type, but HDForm.validate reads it only when the type is APPLY_ACTION. Null
    // passes validation.
    this.actionId = actionId;
  }

  private FormSubmitAction() {
  }

  /**
   * Return the type of this action.
   *
   * @return the type of this action.
   */
  public int getType() {
    return type;
  }

  /**
   * A text that is shown to the user, after successfully filling out the form.
   *
   * @return the text or null if not defined
   */
  @Nullable
  public String getAfterExecutionText() {
    return afterExecutionText;
  }

  /**
   * If this form submit action is of the type {@link #APPLY_ACTION}, this identifies the action that is applied.
   *
   * @return the action which is executed or null
   */
  @Nullable
  public Integer getActionId() {
    return actionId;
  }
}
