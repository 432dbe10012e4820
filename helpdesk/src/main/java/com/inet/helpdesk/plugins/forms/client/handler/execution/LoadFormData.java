/*
 * Loads a form for execution from a client request. The payload's form id is an encoded token that
 * decodes into a form GUID and an optional ticket GUID. The code checks that the form exists, is
 * activated, may be applied and validates, and in the ticket list it also takes a write lock on
 * the matching ticket. It then builds the form description from the form and ticket, merges any
 * resolved initial field values into it, and derives two editing flags from the form's
 * apply-action submit actions.
 */
package com.inet.helpdesk.plugins.forms.client.handler.execution;

import com.inet.helpdesk.core.data.TicketAccessInformationsProvider;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.plugins.forms.client.data.config.LoadFormDetailsRequest;
import com.inet.helpdesk.plugins.forms.client.data.model.FormDetailsDescription;
import com.inet.helpdesk.plugins.forms.server.FormsServerPlugin;
import com.inet.helpdesk.plugins.forms.server.api.FormsManager;
import com.inet.helpdesk.plugins.forms.server.api.model.FormExecutionInfo;
import com.inet.helpdesk.plugins.forms.server.api.model.FormSection;
import com.inet.helpdesk.plugins.forms.server.api.model.FormSubmitAction;
import com.inet.helpdesk.plugins.forms.server.api.model.HDForm;
import com.inet.helpdesk.plugins.forms.server.internal.FormInitialValuesResolver;
import com.inet.helpdesk.plugins.forms.server.internal.FormsManagerImpl;
import com.inet.helpdesk.plugins.ticketlist.api.editing.ApplyActionRendererProvider;
import com.inet.helpdesk.shared.model.Actions;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.ServiceMethod;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

public class LoadFormData extends ServiceMethod<LoadFormDetailsRequest, LoadFormExecutionDataResponse> {

  /**
   * Each check that fails throws a ClientMessageException, so the caller gets a message instead of
   * a response.
   */
  @Override
  public LoadFormExecutionDataResponse invoke(HttpServletRequest req, HttpServletResponse resp,
                                              LoadFormDetailsRequest payload) throws IOException {

    FormsManager formsManager = FormsManager.getInstance();

    String encodedFormExecutionInfo = payload.getFormId();
    // The encoded string is what the response echoes back, not the decoded object.
    FormExecutionInfo formExecutionInfo = FormExecutionInfo.decodeFormExecutionInfo(encodedFormExecutionInfo);
    GUID formGuid = formExecutionInfo.getFormGUID();
    GUID ticketGUID = formExecutionInfo.getTicketGUID();
    FormDetailsDescription formDetailsDescription = null;
    // Both flags stay false unless the form has at least one apply-action submit action, and both
    // stay false when the token carries no form GUID.
    boolean allowsCustomEndDate = false;
    boolean supportsEditDuration = false;

    // A null GUID or a GUID with an empty string form skips all loading, and the response then has
    // a null description.
    if (formGuid != null && !StringFunctions.isEmpty(formGuid.toString())) {
      HDForm form = formsManager.getForm(formGuid);
      if (form == null) {
        throw new ClientMessageException(FormsServerPlugin.MSG.getMsg("form.not.available"));
      }

      if (!form.isActivated()) {
        throw new ClientMessageException(FormsServerPlugin.MSG_CLIENT.getMsg("ticketForms.formNotActivated"));
      }


      try {
        // Any exception from either call is wrapped in one generic validation message, with the
        // cause attached. This covers a form that cannot be applied to this ticket and a form that
        // fails validation alike.
        formsManager.checkCanApplyForm(formGuid,ticketGUID);
        form.validate();
      } catch (Exception ex) {
        throw new ClientMessageException(FormsServerPlugin.MSG.getMsg("validation.hasErrors"), ex);
      }

      // try to find existing ticket according to provided ticketGUID
      TicketVO ticket = null;
      if (ticketGUID != null) {
        // If several tickets share the GUID, only the first one the set's iterator returns is
        // used. If none match, the ticket stays null and the form is described without one.
        Set<Integer> ticketsWithGUID = FormsManagerImpl.getTicketsWithGUID(ticketGUID);
        if (!ticketsWithGUID.isEmpty()) {
          ticket = TicketManager.getReaderForSystem().getTicket(ticketsWithGUID.iterator().next());

          if (payload.isInTicketList()) {
            // in the ticket list, try to lock the ticket for writing
            boolean writeLock = false;
            TicketAccessInformationsProvider ticketAccessProvider = ServerPluginManager.getInstance().getSingleInstance(TicketAccessInformationsProvider.class);
            // The lock is requested for the caller's client id. A refusal aborts the request with
            // a message naming the ticket id.
            writeLock = ticketAccessProvider.accessTicketWrite(payload.getClientId(), ticket.getID());

            if (!writeLock) {
              throw new ClientMessageException(FormsServerPlugin.MSG_CLIENT.getMsg("form.ticket.lock.failed", String.valueOf(ticket.getID())));
            }
          }
        }
      }

      formDetailsDescription = FormDetailsDescription.createForFormExecution(form,ticket);

      // Resolved values overwrite entries with the same key in the underlying ticket data and are
      // also kept separately. An empty map leaves both untouched.
      Map<String, String> linkPresetValues = FormInitialValuesResolver.resolve(form, payload.getInitialFieldValues());
      if (!linkPresetValues.isEmpty()) {
        formDetailsDescription.getUnderlyingTicketData().putAll(linkPresetValues);
        formDetailsDescription.setLinkPresetInitialValues(linkPresetValues);
      }
      // Each apply-action submit action, in every section, reassigns both flags, so the last such
      // action in section order decides the result.
      for(FormSection section : form.getSections()) {
        for(FormSubmitAction submitAction : section.getActions()) {
          if (submitAction.getType() == FormSubmitAction.APPLY_ACTION) {
            // find out if the action supports a custom end date
            Integer actionId = submitAction.getActionId();
            // An action with no explicit id is treated as the generic apply-form action.
            if (actionId == null) {
              actionId = Actions.ACTION_APPLY_FORM;
            }
            ActionVO action = ActionManager.getInstance().get(actionId);
            // A custom end date is allowed only when neither the action id nor the action's status
            // id is in the provider's exclusion sets.
            allowsCustomEndDate = !ApplyActionRendererProvider.ACTIONS_WITHOUT_CUSTOM_DURATION_ENDDATE.contains(action.getId())
                && !ApplyActionRendererProvider.STATUS_WITHOUT_CUSTOM_DURATION_ENDDATE.contains(action.getStatusID());
            // the ticket duration is only editable if the option is activated, the action allows duration
            // and the user is supporter
            supportsEditDuration = (action.getId() != -12) && (action.getId() != -22) &&
              2 != ApplyActionRendererProvider.EFFORTTIME.get().intValue();
            if(!HDUsersAndGroups.isSupporter()) {
              supportsEditDuration = false;
            }
          }
        }
      }
      // This check runs after the lock and description are built. A form of submit type 3 is
      // reported unavailable unless the plugin "taskplanner.helpdesk" or "taskplanner" is loaded.
      if(form.getSubmitType() == 3 && !ServerPluginManager.getInstance().isPluginLoaded("taskplanner.helpdesk") && !ServerPluginManager.getInstance().isPluginLoaded("taskplanner")){
        throw new ClientMessageException(FormsServerPlugin.MSG.getMsg("form.not.available"));
      }
    }

    return new LoadFormExecutionDataResponse(formDetailsDescription, encodedFormExecutionInfo, supportsEditDuration, allowsCustomEndDate);
  }

  @Override
  public String getMethodName() {
    // Name under which the client invokes this service method.
    return "ticketforms.loadformexecutiondata";
  }

  @Override
  public short getMethodType() {
    return 1;
  }
}
