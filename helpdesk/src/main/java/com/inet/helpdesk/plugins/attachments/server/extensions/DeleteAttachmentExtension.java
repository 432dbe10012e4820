/*
 * Lets the delete-attachment action mark the steps whose attachments were removed as changed in
 * the ticket operation. The caller puts the step IDs into the extension arguments under
 * ARG_CHANGED_REASTEPS. For that action the factory returns an Extension holding the set, and when
 * the action runs it calls changeReaStep with null for each ID.
 */
package com.inet.helpdesk.plugins.attachments.server.extensions;

import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.extension.TicketActionExtension;
import com.inet.helpdesk.core.ticketmanager.extension.TicketActionExtensionFactory;
import com.inet.helpdesk.core.ticketmanager.extension.TicketSubOperations;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedTicket;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationNewReaStep;
import com.inet.helpdesk.shared.model.Actions;

import java.util.Set;

/**
 * Marks the steps whose attachments were removed as changed in the ticket operation.
 */
public class DeleteAttachmentExtension implements TicketActionExtensionFactory {

  /**
   * This argument exists only in memory. Key, type and JSON conversion all throw
   * UnsupportedOperationException, so it cannot be serialized or looked up by key.
   */
  public static final ExtensionArguments.ExtArg<Set<Integer>> ARG_CHANGED_REASTEPS =
      new ExtensionArguments.ExtArg<Set<Integer>>()
      {
        
        @Override
        public String toJson(Set<Integer> value)
        {
          throw new UnsupportedOperationException();
        }
        
        @Override
        public Class<Set<Integer>> getValueType()
        {
          throw new UnsupportedOperationException();
        }
        
        @Override
        public String getKey()
        {
          throw new UnsupportedOperationException();
        }
        
        @Override
        public Set<Integer> fromJson(String jsonData)
        {
          throw new UnsupportedOperationException();
        }

        @Override
        public Set<Integer> copyValue(Set<Integer> value)
        {
          // No copy is made, so consumers share the very set the caller supplied.
          return value;
        }
      };

  @Override
  public TicketActionExtension createIfApplicable(OperationChangedTicket ticket, ActionVO action,
                                                  ExtensionArguments arguments, MutableReaStepData reaStepFields)
  {
    if (action.getId() == Actions.AKTION_ANLAGE_LOESCHEN) {
      Set<Integer> changedReaStepIDs = arguments.get(ARG_CHANGED_REASTEPS);
      // Without the argument the action gets no extension and no steps are marked.
      if (changedReaStepIDs != null) {
        return new Extension(changedReaStepIDs);
      }
    }
    return null;
  }

  private class Extension implements TicketActionExtension {

    /**
     * This is the caller's set itself, iterated on each extendTicketAction call.
     */
    private Set<Integer> changedReaStepIDs;

    public Extension(Set<Integer> changedReaStepIDs)
    {
      this.changedReaStepIDs = changedReaStepIDs;
    }

    @Override
    public void extendTicketAction(ActionVO action, OperationChangedTicket ticket,
                                   OperationNewReaStep reaStep, TicketSubOperations operations)
    {
      // register each changed step without modifications in the ticket operation
      for (Integer reaId : changedReaStepIDs) {
        ticket.changeReaStep(reaId, null);
      }
    }
  }
}
