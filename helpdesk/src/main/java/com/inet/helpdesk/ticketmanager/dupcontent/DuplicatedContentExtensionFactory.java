/*
 * Supplies the duplicate-content extension for ticket actions, with execution priority 100. When
 * the arguments carry EXTARG_CHANGED_REA_STEP data, a new extension holding that edited step's
 * data is returned. Otherwise one extension without data is created on first use and then reused.
 */
package com.inet.helpdesk.ticketmanager.dupcontent;

import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.extension.TicketActionExtension;
import com.inet.helpdesk.core.ticketmanager.extension.TicketActionExtensionFactory;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedTicket;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class DuplicatedContentExtensionFactory implements TicketActionExtensionFactory {

    /**
     * Reused for every action without edit data, since such an extension holds no per-action
     * state.
     */
    private DuplicatedContentTicketActionExtension extension;

    /**
     * {@inheritDoc}
     */
    @Override
    public int getExecutionPriority() {
        return 100;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nullable TicketActionExtension createIfApplicable(@Nonnull OperationChangedTicket ticket, @Nonnull ActionVO action,
            @Nonnull ExtensionArguments arguments, @Nonnull MutableReaStepData reaStepFields) {
        ExtensionArguments.EditReastepTextActionExtensionData data = arguments.get(ExtensionArguments.EXTARG_CHANGED_REA_STEP);
        if( data != null ) {
            return new DuplicatedContentTicketActionExtension( data );
        }
        DuplicatedContentTicketActionExtension extension = this.extension;
        if( extension == null ) {
            this.extension = extension = new DuplicatedContentTicketActionExtension( null );
        }
        return extension;
    }
}
