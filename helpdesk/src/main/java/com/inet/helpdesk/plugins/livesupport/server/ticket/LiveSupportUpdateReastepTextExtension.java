package com.inet.helpdesk.plugins.livesupport.server.ticket;

import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.extension.TicketActionExtension;
import com.inet.helpdesk.core.ticketmanager.extension.TicketSubOperations;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedTicket;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationNewReaStep;

/**
 * Internally used extension to modify the reastep text
 */
public class LiveSupportUpdateReastepTextExtension implements TicketActionExtension {

    /**
     * The ID of the changed reastep
     */
    private int stepId;

    /**
     * Supply the extension with the ID of the changed reastep.
     * @param extensionArguments the extension arguments, must contain ExtensionArguments.EXTARG_CHANGED_REA_STEP
     */
    public LiveSupportUpdateReastepTextExtension(ExtensionArguments extensionArguments) {
        // The cast throws ClassCastException if this argument holds any other data type.
        ExtensionArguments.EditReastepTextActionExtensionData reastepTextData = extensionArguments.get(ExtensionArguments.EXTARG_CHANGED_REA_STEP);
        // Failing here means no instance exists without a changed step ID, so extendTicketAction
        // always has one.
        if (reastepTextData == null) {
            throw new IllegalArgumentException("When editing a reaStep, the extension argument ExtensionArguments.EXTARG_CHANGED_REA_STEP must be specified.");
        }

        // Only the ID is kept; the argument object is not referenced afterwards.
        this.stepId = reastepTextData.getChangedReaStepID();
    }

    /**
     * Stores the ID of the changed reastep in the fields of the new reastep.
     * @param action the ticket action
     * @param requestedOperation the operation on the changed ticket
     * @param resultingMetaOperation the new reastep operation whose fields are extended
     * @param subOperationContainer a container for sub operations
     */
    @Override
    public void extendTicketAction(ActionVO action, OperationChangedTicket requestedOperation,
                                   OperationNewReaStep resultingMetaOperation,
                                   TicketSubOperations subOperationContainer) {
        // The new reastep records the edited step's ID under the LiveSupport field, linking the
        // new entry to the changed one.
        resultingMetaOperation.getFields().put(new LiveSupportReaStepField(), stepId);
    }
}
