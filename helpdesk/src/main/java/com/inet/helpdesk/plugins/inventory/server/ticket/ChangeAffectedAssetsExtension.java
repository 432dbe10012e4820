/*
 * Carries a ticket's new affected assets through an extension argument and applies it for one
 * specific action. EXTARG_AFFECTED_ASSETS defines how the value is keyed, serialized to and from
 * JSON, and copied. createIfApplicable returns an extension only when the action is the change
 * affected assets action. That extension writes the argument's value into the new ticket data and
 * removes the rea step.
 */
package com.inet.helpdesk.plugins.inventory.server.ticket;

import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.extension.TicketActionExtension;
import com.inet.helpdesk.core.ticketmanager.extension.TicketActionExtensionFactory;
import com.inet.helpdesk.core.ticketmanager.extension.TicketSubOperations;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedTicket;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationNewReaStep;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetFields;
import com.inet.helpdesk.shared.model.Actions;
import com.inet.lib.json.Json;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Extension for the action that changes the affected assets of a ticket.
 */
public class ChangeAffectedAssetsExtension implements TicketActionExtensionFactory
{
    /**
     * Extension argument (new content of affected assets field).
     */
    public static final ExtensionArguments.ExtArg<AffectedAssets> EXTARG_AFFECTED_ASSETS = new ExtensionArguments.ExtArg<AffectedAssets>()
    {
        @Override
        public String getKey()
        {
            // Key under which the affected assets value is stored in the extension arguments.
            return "inventory_affectedassets";
        }

        @Override
        public Class<AffectedAssets> getValueType()
        {
            return AffectedAssets.class;
        }

        @Override
        public String toJson(AffectedAssets value)
        {
            // Serializes with the Json library, and fromJson below reads the same form back into
            // an AffectedAssets.
            return new Json().toJson(value);
        }

        @Override
        public AffectedAssets fromJson(String jsonData)
        {
            return new Json().fromJson(jsonData, AffectedAssets.class);
        }

        @Override
        public AffectedAssets copyValue(AffectedAssets value)
        {
            // Null stays null; any other value is wrapped in a new AffectedAssets built from it,
            // so the caller does not get back the same instance.
            if(value == null)
            {
                return null;
            }
            return new AffectedAssets(value);
        }
    };

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nullable TicketActionExtension createIfApplicable( @Nonnull OperationChangedTicket ticketData, @Nonnull ActionVO reaction, @Nonnull ExtensionArguments extensionArguments, @Nonnull MutableReaStepData reaStepData )
    {
        // -39: action that changes the affected assets
        if(reaction.getId() == Actions.ACTION_CHANGE_AFFECTED_ASSETS)
        {
            // The anonymous extension keeps extensionArguments from this call and reads the
            // argument only when the action is applied.
            return new TicketActionExtension()
            {
                @Override
                public void extendTicketAction( ActionVO reaction, OperationChangedTicket ticketData, OperationNewReaStep reaStepOrNullToDelete, TicketSubOperations subOperations )
                {
                    ticketData.getNewTicketData().put(AssetFields.TICKET_FIELD_AFFECTED_ASSETS, extensionArguments.get(EXTARG_AFFECTED_ASSETS));
                    // The step handed in for deletion is removed from the changed ticket
                    // operation, leaving the field update as the action's effect.
                    ticketData.remove(reaStepOrNullToDelete);
                }
            };
        }
        // Every other action gets no extension.
        return null;
    }

}
