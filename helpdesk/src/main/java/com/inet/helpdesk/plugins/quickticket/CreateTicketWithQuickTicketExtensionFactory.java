package com.inet.helpdesk.plugins.quickticket;

import com.inet.annotations.JsonData;
import com.inet.error.BaseErrorCode;
import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.extension.CreateTicketExtension;
import com.inet.helpdesk.core.ticketmanager.extension.CreateTicketExtensionFactory;
import com.inet.helpdesk.core.ticketmanager.extension.TicketSubOperations;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedTicket;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationNewReaStep;
import com.inet.helpdesk.plugins.quickticket.api.ApplicableActionData;
import com.inet.helpdesk.plugins.quickticket.api.ApplicableQuickTicketVO;
import com.inet.helpdesk.plugins.quickticket.api.MutableApplicableActionData;
import com.inet.helpdesk.shared.model.Actions;
import com.inet.permissions.AccessDeniedException;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * This factory class creates the extension that applies quick-ticket action.
 */
public class CreateTicketWithQuickTicketExtensionFactory implements CreateTicketExtensionFactory {

    /**
     * If the extension argument is present, then the ticket is created using
     * given quick-ticket.
     */
    public static final ExtensionArguments.ExtArg<CreateTicketWithQuickTicketExtensionData> EXTARG_CREATE_TICKET_WITH_QT = new ExtensionArguments.ExtArg<CreateTicketWithQuickTicketExtensionData>() {
        // The key is the only identity of this argument that the shown code uses.
        @Override
        public String getKey() {
            return "quickticketextension.createticketwithqt";
        }

        public Class<CreateTicketWithQuickTicketExtensionData> getValueType() {
            return CreateTicketWithQuickTicketExtensionData.class;
        }

        @Override
        public String toJson(CreateTicketWithQuickTicketExtensionData value) {
            // Only in-memory use is supported. Any attempt to serialize this argument to JSON, or
            // read it back, throws UnsupportedOperationException.
            throw new UnsupportedOperationException(
                "ExtArg with key=\"" + getKey() + "\" is not intended to be serialized");
        }

        @Override
        public CreateTicketWithQuickTicketExtensionData fromJson(String jsonData) {
            throw new UnsupportedOperationException(
                "ExtArg with key=\"" + getKey() + "\" is not intended to be serialized");
        }

        @Override
        public CreateTicketWithQuickTicketExtensionData copyValue(CreateTicketWithQuickTicketExtensionData value) {
            // The copy is shallow. The new wrapper shares the same ApplicableQuickTicketVO
            // instance as the original, and a null value fails here with a NullPointerException.
            return new CreateTicketWithQuickTicketExtensionData(value.getQuickTicketIntID(), value.getQuickTicketName(),
                value.getQuickTicket());
        }
    };

    /**
     * Returns null when the argument is absent, so no extension applies to this ticket creation.
     * When the argument is present, the current user must be allowed to execute action -33.
     * Otherwise AccessDeniedException is thrown, and no extension is created.
     */
    public CreateTicketExtension createIfApplicable(OperationChangedTicket ticket, ExtensionArguments arguments,
                                                    MutableTicketData ticketFields) {

        final CreateTicketWithQuickTicketExtensionData extData = arguments.get(EXTARG_CREATE_TICKET_WITH_QT);
        if (extData == null) {
            return null;
        }

        // Check permission to execute the apply-quick-ticket action (-33).
        if (!TicketManager.getTicketActionChecker()
            .checkCurrentUserHasPermissionToExecuteAction(Actions.AKTION_QUICK_TICKET_ANWENDEN)) {
            throw new AccessDeniedException(QuickTicketServerPlugin.MSG.getMsg("CreateFromQuickTicket.QuickTicketActionNotAllowed"),
                BaseErrorCode.AccessDeniedOrFileNotExists);
        }

        return new CreateTicketWithQuickTicketExtension(extData);
    }

    /**
     * The extension that applies quick-ticket actions to opening ticket.
     */
    private static class CreateTicketWithQuickTicketExtension implements CreateTicketExtension {

        private final CreateTicketWithQuickTicketExtensionData extData;

        /**
         * Creates extension for given quick-ticket.
         * 
         * @param extData extension data containing ID and definition of
         *            quick-ticket which should be applied
         */
        private CreateTicketWithQuickTicketExtension(@Nonnull CreateTicketWithQuickTicketExtensionData extData) {
            this.extData = extData;
        }

        /**
         * Runs before the ticket is stored. It builds a step whose description is the quick-ticket
         * name and which carries the quick-ticket GUID. It then applies action -33 to the new
         * ticket, handing on the quick-ticket's ticket data and remaining actions through
         * extension arguments.
         */
        public void beforeCreate(OperationChangedTicket newTicket, OperationNewReaStep newReaStep,
                                 TicketSubOperations op) {

            final int quickTicketIntID = extData.getQuickTicketIntID();
            final String quickTicketName = extData.getQuickTicketName();
            final ApplicableQuickTicketVO quickTicket = extData.getQuickTicket();

            // Add ReaStep with corresponding action on ticket.
            final MutableReaStepData reaStepData = new MutableReaStepData();
            reaStepData.put(ReaStepVO.FIELD_DESC, quickTicketName);
            // The step stores the GUID. The internal int ID only travels inside the extension
            // argument below.
            reaStepData.put(ReaStepFieldQuickTicketId.INSTANCE, quickTicket.getID());

            final ActionVO action = ActionManager.getInstance().get(Actions.AKTION_QUICK_TICKET_ANWENDEN);

            // Add data from quick-ticket (except action on quick-ticket) as extension arguments.
            final ExtensionArguments extArgs = quickTicket.getExtensionArguments();
            final MutableTicketData ticketData = quickTicket.getTicketData();
            // A new list is collected here, so removing its first entry below leaves the list
            // returned by getActionsData() untouched.
            List<MutableApplicableActionData> actionsData =
                    quickTicket.getActionsData().stream().map(ApplicableActionData::toMutable).collect(Collectors.toList());
            // Skip a leading edit-step-text action (-22).
            if (!actionsData.isEmpty()) {
                // Only the first entry is compared, by unique action ID, and a -22 action at any
                // later position is kept. For example, actions [-22, A, -22] become [A, -22], and
                // an empty list stays empty.
                String editStepTextUniqueActionID = ActionManager.getInstance().get(Actions.AKTION_EDIT_REASTEP_TEXT).getUniqueID();
                if (Objects.equals(editStepTextUniqueActionID, actionsData.get(0).getUniqueActionID())) {
                    actionsData.remove(0);
                }
            }

            // Both the GUID and the int ID are passed on, together with the trimmed action list
            // and the quick-ticket's ticket data.
            extArgs.put(ApplyQuickTicketActionExtensionFactory.EXTARG_APPLY_QUICK_TICKET_DATA,
                new ApplyQuickTicketActionExtensionFactory.ApplyQuickTicketActionExtensionData(quickTicket.getID(),
                    quickTicketIntID, ticketData, actionsData));

            // Apply the quick-ticket action to the new ticket.
            op.applyAction(newTicket, reaStepData, ReaStepTextVO.empty(), action, extArgs);
        }

    }

    /**
     * Data of extension argument containing ID and definition of quick-ticket
     * which should be applied.
     */
    @JsonData
    public static class CreateTicketWithQuickTicketExtensionData {

        /**
         * The fields are non-final, and after the no-argument constructor they can be null. For
         * that reason equals and hashCode treat a null name or quick-ticket as a value.
         */
        private int quickTicketIntID;

        private String quickTicketName;

        private ApplicableQuickTicketVO quickTicket;

        /**
         * @see #CreateTicketWithQuickTicketExtensionData(int, String,
         *      ApplicableQuickTicketVO)
         */
        @SuppressWarnings("unused")
        private CreateTicketWithQuickTicketExtensionData() {
            // NOP.
        }

        /**
         * Data containing ID and definition of quick-ticket which should be
         * applied.
         * 
         * @param quickTicketIntID internal ID of the persisted quick-ticket
         * @param quickTicketName name of the quick-ticket
         * @param quickTicket definition of the quick-ticket
         */
        public CreateTicketWithQuickTicketExtensionData(int quickTicketIntID, @Nonnull String quickTicketName,
                @Nonnull ApplicableQuickTicketVO quickTicket) {
            this.quickTicketIntID = quickTicketIntID;
            this.quickTicketName = quickTicketName;
            this.quickTicket = quickTicket;
        }

        /**
         * Internal ID of the persisted quick-ticket.
         * 
         * @return internal ID of quick-ticket which should be applied on
         *         ticket
         */
        public int getQuickTicketIntID() {
            return quickTicketIntID;
        }

        /**
         * Name of the quick-ticket.
         * 
         * @return name of the quick-ticket
         */
        public String getQuickTicketName() {
            return quickTicketName;
        }

        /**
         * Definition of the quick-ticket that should be applied on the new
         * ticket.
         * 
         * @return definition of quick-ticket which should be applied on ticket
         */
        public ApplicableQuickTicketVO getQuickTicket() {
            return quickTicket;
        }

        @Override
        public int hashCode() {
            // Uses the same three fields as equals, so equal objects always get equal hash codes.
            final int prime = 31;
            int result = 1;
            result = prime * result + ((quickTicket == null) ? 0 : quickTicket.hashCode());
            result = prime * result + quickTicketIntID;
            result = prime * result + ((quickTicketName == null) ? 0 : quickTicketName.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            // Requires an exact class match, so a subclass instance is never equal to an instance
            // of this class.
            if (getClass() != obj.getClass())
                return false;
            CreateTicketWithQuickTicketExtensionData other = (CreateTicketWithQuickTicketExtensionData) obj;
            if (quickTicket == null) {
                if (other.quickTicket != null)
                    return false;
            } else if (!quickTicket.equals(other.quickTicket))
                return false;
            if (quickTicketIntID != other.quickTicketIntID)
                return false;
            if (quickTicketName == null) {
                if (other.quickTicketName != null)
                    return false;
            } else if (!quickTicketName.equals(other.quickTicketName))
                return false;
            return true;
        }

    }

}
