package com.inet.helpdesk.webapi.settings;

import com.inet.annotations.InternalApi;
import com.inet.plugin.webapi.api.ApiEndpointRegistration;

import javax.annotation.Nonnull;

/**
 * Registration that keeps a HelpDesk setting API hidden unless the required HelpDesk permission is present.
 */
@InternalApi
public final class HelpDeskSettingsEndpointRegistration extends ApiEndpointRegistration {

    /** The HelpDesk permission required by an endpoint. */
    public enum Access {
        CONFIGURATION,
        TICKET_VALUES,
        ITIL
    }

    private final Access access;

    /**
     * The access level decides which permission check isAvailable() applies to this endpoint.
     */
    public HelpDeskSettingsEndpointRegistration(@Nonnull Class<?> endpointType, @Nonnull Access access) {
        super((Class) endpointType);
        this.access = access;
    }

    @Override
    public boolean isAvailable() {
        // The switch is exhaustive, so a new Access constant will not compile until it gets a case
        // here.
        return switch (access) {
            case CONFIGURATION -> HelpDeskSettingsEndpointSupport.isConfigurationAvailable();
            case TICKET_VALUES -> HelpDeskSettingsEndpointSupport.isTicketValuesAvailable();
            case ITIL -> HelpDeskSettingsEndpointSupport.isItilAvailable();
        };
    }
}
