/*
 * Gathers everything the process editor screen needs: the process details, five lists of actions
 * sorted by display name, the ticket fields that system components may edit, and the fonts and
 * text mode that editors start with. The process details come from one of three sources. If a
 * ticket id is given, they come from that ticket's active process, or from the definition named by
 * the process id when the ticket has no active process. If only a process id is given, they come
 * from that definition. If neither id is given, the details stay empty. hasAccess and handle both
 * check whether the ticket allows applying or changing a process, and handle also requires write
 * permission on the ticket.
 */
package com.inet.helpdesk.plugins.ticketprocess.client.handler;

import com.inet.field.fieldtypes.FieldOperator;
import com.inet.helpdesk.core.TicketTextFunctions;
import com.inet.helpdesk.core.model.general.RelativeOrAbsoluteDate;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.ui.model.FieldEditDefinition;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.helpdesk.plugins.ticketlist.api.TicketFieldRendererId;
import com.inet.helpdesk.plugins.ticketlist.api.TicketFunctions;
import com.inet.helpdesk.plugins.ticketlist.api.data.ActionDescription;
import com.inet.helpdesk.plugins.ticketlist.api.editing.ApplyActionRendererProvider;
import com.inet.helpdesk.plugins.ticketlist.api.editing.FieldEditDescription;
import com.inet.helpdesk.plugins.ticketprocess.client.data.EditTicketProcessRequest;
import com.inet.helpdesk.plugins.ticketprocess.client.data.EditTicketProcessResponse;
import com.inet.helpdesk.plugins.ticketprocess.client.data.ProcessDetailsDescription;
import com.inet.helpdesk.plugins.ticketprocess.server.api.TicketProcessManager;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.ActiveProcess;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.TicketProcess;
import com.inet.helpdesk.plugins.ticketprocess.server.plugin.TicketProcessPlugin;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.permissions.AccessDeniedException;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.awt.Font;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Returns all information required to show the screen for adding or editing an existing process.
 */
public class EditTicketProcess
            extends AbstractTicketProcessHandler<EditTicketProcessRequest, EditTicketProcessResponse> {

   /**
    * Name under which this handler is looked up when the client calls it.
    */
   @Override
   public String getMethodName() {
      return "ticketprocess.editprocess";
   }

   /**
    * A ticket whose possible actions include applying a process or changing its active process
    * grants access on its own. Without a ticket id, or when neither action is possible, the
    * superclass decides.
    */
   @Override
   protected boolean hasAccess(EditTicketProcessRequest payload) {
      if (payload.getTicketId() != null) {
         List<ActionVO> allPossibleActionsForTicket = TicketManager.getTicketActionChecker()
               .getAllPossibleActionsForTicket(payload.getTicketId());
         if (allPossibleActionsForTicket.stream()
                                        .anyMatch(a -> a.getId() == TicketProcessManager.ACTION_APPLY_PROCESS
                                                       || a.getId() == TicketProcessManager.ACTION_CHANGE_ACTIVE_PROCESS)) {
            return true;
         }
      }

      return super.hasAccess(payload);
   }

   @Override
   public EditTicketProcessResponse handle(HttpServletRequest req,
                                           HttpServletResponse resp,
                                           EditTicketProcessRequest payload) throws IOException {
      // The manager is obtained once and used only to resolve process definitions by id.
      TicketProcessManager ticketProcessManager = ServerPluginManager.getInstance()
                                                                     .getSingleInstance(TicketProcessManager.class);
      // Current user, passed to each field definition when it computes the field's default value
      // below.
      GUID currentUserAccountID = UserManager.getInstance().getCurrentUserAccountID();

      // Stays empty when neither id is given, or when the ticket id names no existing ticket.
      ProcessDetailsDescription processDetails = new ProcessDetailsDescription();
      if (payload.getTicketId() != null) {
         int ticketId = payload.getTicketId();

         // handle repeats the action check itself, because hasAccess may have let the request
         // through by the superclass rule alone.
         List<ActionVO> allPossibleActionsForTicket = TicketManager.getTicketActionChecker()
               .getAllPossibleActionsForTicket(ticketId);
         if (!allPossibleActionsForTicket.stream()
                                         .anyMatch(a -> a.getId() == TicketProcessManager.ACTION_APPLY_PROCESS
                                                        || a.getId() == TicketProcessManager.ACTION_CHANGE_ACTIVE_PROCESS)) {
            throw new AccessDeniedException();
         }

         // Being able to run the action is not enough: the user must also be allowed to write the
         // ticket.
         if (!TicketManager.getTicketPermissionChecker().checkCurrentUserCanWriteTicket(ticketId)) {
            throw new AccessDeniedException();
         }
         TicketVO ticket = TicketManager.getReader().getTicket(ticketId);
         // A ticket that cannot be read leaves the details empty instead of raising an error.
         if (ticket != null) {
            ActiveProcess process = TicketProcessManager.getActiveProcessOfTicket(ticket);

            // A ticket without an active process falls back to the definition named in the
            // request, so a process can be previewed before it is applied. If neither source
            // yields a process, the client gets a not-found message.
            if (process == null) {
               if (payload.getProcessId() != null) {
                  TicketProcess definition = ticketProcessManager.getProcess(payload.getProcessId());
                  if (definition != null) {
                     process = definition.toActiveProcessWithoutModifications();
                  }
               }

               if (process == null) {
                  throw new ClientMessageException(
                        TicketProcessPlugin.MSG_CLIENT.getMsg("ticketprocess.error.notfound")
                  );
               }
            }
            processDetails = ProcessDetailsDescription.from(process);

         }
      } else if (payload.getProcessId() != null) {
         TicketProcess process = ticketProcessManager.getProcess(payload.getProcessId());
         if (process != null) {
            processDetails = ProcessDetailsDescription.from(process
                  .toActiveProcessWithoutModifications());
         } else {
            throw new ClientMessageException(
                  TicketProcessPlugin.MSG_CLIENT.getMsg("ticketprocess.error.notfound")
            );
         }
      }

      // Case-insensitive order by display name, shared by all five action lists so the client
      // shows them alphabetically.
      Comparator<? super ActionDescription> actionComparator = (a, b) -> a.getDisplayName()
            .compareToIgnoreCase(b.getDisplayName());

      List<ActionDescription> actionsForTransitions = TicketProcessManager.getPossibleActionsForTransition()
                                                                          .stream()
                                                                          .map(a -> TicketFunctions.convertToActionDescription(a))
                                                                          .sorted(actionComparator)
                                                                          .collect(Collectors.toList());
      // Only action ids are provided here, so each one is resolved through ActionManager, and ids
      // it does not know (null result) are dropped before conversion.
      List<ActionDescription> actionsForAutoTransitions = TicketProcessManager
            .getActionsWhichCanBeAllowedForAutoTransition()
            .stream()
            .map(id -> ActionManager.getInstance().get(id))
            .filter(a -> a != null)
            .map(a -> TicketFunctions.convertToActionDescription(a))
            .sorted(actionComparator)
            .collect(Collectors.toList());
      List<ActionDescription> actionsAllowedInActivity = TicketProcessManager.getPossibleActionsWhichCanBeAllowed()
                                                                             .stream()
                                                                             .map(a -> TicketFunctions.convertToActionDescription(a))
                                                                             .sorted(actionComparator)
                                                                             .collect(Collectors.toList());
      List<ActionDescription> actionsForClosingParallelTickets = TicketProcessManager
            .getPossibleActionsForClosingParallelTickets()
            .stream()
            .map(a -> TicketFunctions.convertToActionDescription(a))
            .sorted(actionComparator)
            .collect(Collectors.toList());
      List<ActionDescription> defaultAllowedActions = TicketProcessManager.getDefaultAllowedActions()
                                                                          .stream()
                                                                          .map(a -> TicketFunctions.convertToActionDescription(a))
                                                                          .sorted(actionComparator)
                                                                          .collect(Collectors.toList());
      // Maps a field key or renderer id to the initial string value the editor shows. It is filled
      // by the field loop and by the text settings after it.
      HashMap<String, String> ticketFieldValues = new HashMap<>();
      ArrayList<FieldEditDescription> ticketFields = new ArrayList<>();
      // Operator to display name. An operator supported by several fields is stored only once,
      // because later puts overwrite the same key.
      Map<FieldOperator, String> operatorNames = new HashMap<>();
      // Field key to the operators its field type supports, for building conditions in the editor.
      Map<String, Set<FieldOperator>> operators = new HashMap<>();
      List<TicketFieldDefinition> fieldDefs = DynamicExtensionManager.getInstance()
                                                                     .get(TicketFieldDefinition.class);
      // Fields without an edit definition, or not marked as available for system components, are
      // left out of both the field list and the value map.
      for (TicketFieldDefinition definition : fieldDefs) {
         FieldEditDefinition editDefinition = definition.getEditDefinition();
         if (editDefinition == null || !editDefinition.isAvailableForSystemComponents()) {
            continue;
         }
         String displayType = editDefinition.getDisplayType();
         // Date fields are shown with an editor that accepts relative or absolute dates. Their
         // initial value is a relative date built from 0, stored as JSON, instead of the field's
         // own current value.
         if ("datevalue".equals(displayType) || "dateonlyvalue".equals(displayType)) {
            displayType = "relativeabsolutedatevalue";
            ticketFieldValues.put(editDefinition.getFieldKey(),
                                  new Json().toJson(RelativeOrAbsoluteDate.createRelative(0l)));
         } else {
            // Other fields put their default value into the map themselves; the null argument
            // means no ticket is being edited.
            editDefinition.updateCurrentValue(null, currentUserAccountID, ticketFieldValues);
         }
         ticketFields.add(new FieldEditDescription(editDefinition.getFieldKey(),
                                                   displayType,
                                                   editDefinition.getDisplayName(),
                                                   definition.getDescription(),
                                                   definition.getProperties()));

         // The operators come from the field type registered under the definition's key in
         // Tickets.
         Set<FieldOperator> supportedOperators = Tickets.getFieldByKey(definition.getKey())
                                                        .getFieldType()
                                                        .getSupportedOperators();
         operators.put(definition.getKey(), supportedOperators);
         supportedOperators.forEach(op -> operatorNames.put(op, op.getOperatorDisplayName()));

      }
      // The HTML flag is the inverse of the plain-text default: if the plain-text default is true,
      // "false" is stored.
      ticketFieldValues.put(TicketFieldRendererId.htmlcontent.name(),
                            String.valueOf(!ApplyActionRendererProvider.DEFAULT_TICKET_PLAINTEXT_REASTEP.get()));

      Font defaultFont = TicketTextFunctions.getDefaultFont();
      ticketFieldValues.put(TicketFieldRendererId.fontname.name(), defaultFont.getFamily());
      // The size is sent with a unit, so a default font of size 12 becomes "12pt".
      ticketFieldValues.put(TicketFieldRendererId.fontsize.name(), defaultFont.getSize() + "pt");

      return new EditTicketProcessResponse(processDetails,
                                           actionsForTransitions,
                                           actionsForAutoTransitions,
                                           actionsAllowedInActivity,
                                           actionsForClosingParallelTickets,
                                           ticketFields,
                                           ticketFieldValues,
                                           defaultAllowedActions,
                                           operators,
                                           operatorNames);
   }

}
