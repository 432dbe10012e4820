package com.inet.helpdesk.plugins.forms.server.internal;

import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepText;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.plugins.forms.server.api.model.HDForm;
import com.inet.id.GUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Data for the form action extension
 */
public class FormExtensionData {

  /**
   * Only used to add escalation data, and only for action ids 6 and 8.
   */
  private GUID changedResource;
  private MutableReaStepText text;
  /**
   * Null means the form adds text without running an action; this is then rejected on closed or
   * deleted tickets.
   */
  private ActionVO action;
  private HDForm form;
  @Nullable
  private ExtensionArguments arguments;
  /**
   * When false, the applied action is marked as an implicit auto action.
   */
  private boolean fromTicketList;
  /**
   * When set, it replaces the text of the ticket's initial step.
   */
  @Nullable
  private ReaStepTextVO ticketText;

  /**
   * @param text the changed text
   * @param action the action or null
   * @param form the given form
   * @param arguments the arguments
   * @param changedResource the resource, which is changed, maybe null
   * @param fromTicketList indicates if the action is applied from a ticketlist or from somewhere else
   * @param ticketText to edit on another step inside a ticket
   */
  public FormExtensionData(@Nonnull MutableReaStepText text, //
                           @Nullable ActionVO action, //
                           @Nonnull HDForm form, //
                           @Nullable ExtensionArguments arguments, //
                           @Nullable GUID changedResource, //
                           boolean fromTicketList, //
                           @Nullable ReaStepTextVO ticketText) {
    super();
    this.text = text;
    this.action = action;
    this.form = form;
    this.arguments = arguments;
    this.changedResource = changedResource;
    this.fromTicketList = fromTicketList;
    this.ticketText = ticketText;
  }

  /**
   * @return the text
   */
  @Nonnull
  public MutableReaStepText getText() {
    return text;
  }

  /**
   * @return the action or null
   */
  @Nullable
  public ActionVO getAction() {
    return action;
  }

  /**
   * @return the form
   */
  @Nonnull
  public HDForm getForm() {
    return form;
  }

  /**
   * @return the arguments
   */
  public ExtensionArguments getArguments() {
    return arguments;
  }

  /**
   * @return the resource, that is changed from the escalation
   */
  public GUID getChangedResource() {
    return changedResource;
  }

  /**
   * @return if the form was executed from a ticketList
   */
  public boolean isFromTicketList() {
    return fromTicketList;
  }

  /**
   * @return the edited text of another step inside the ticket
   */
  public ReaStepTextVO getTicketText() {
    return ticketText;
  }
}
