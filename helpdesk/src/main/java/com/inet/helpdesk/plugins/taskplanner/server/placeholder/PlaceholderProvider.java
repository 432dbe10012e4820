package com.inet.helpdesk.plugins.taskplanner.server.placeholder;

import com.inet.annotations.InternalApi;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;

import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Interface to realize to provide additional placeholder values.
 */
@InternalApi
public interface PlaceholderProvider
{
    /**
     * @return the placeholder keys the provider should resolve
     */
    public @Nonnull List<String> getAdditionalPlaceholderKeys();

    /**
     * Provide a map of extra placeholder values.
     *
     * @param action the action
     * @param reaStep the {@link ReaStepVO} of the action
     * @param reaStepText the {@link ReaStepTextVO} of the action
     * @return map of placeholder name (key) to value
     */
    public @Nonnull Map<String, String> getPlaceholderValuesFor( ActionVO action, ReaStepVO reaStep, ReaStepTextVO reaStepText );

    /**
     * Provide a map of extra placeholder values.
     *
     * @param ticket used to resolve the placeholders.
     * @return map of placeholder name (key) to value
     */
    public @Nonnull Map<String, String> getPlaceholderValuesFor( TicketVO ticket );
}
