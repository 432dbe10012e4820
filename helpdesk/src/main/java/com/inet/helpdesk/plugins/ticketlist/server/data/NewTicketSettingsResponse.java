package com.inet.helpdesk.plugins.ticketlist.server.data;

import com.inet.annotations.JsonData;

/**
 * Response to get new ticket settings.
 */
@JsonData
public class NewTicketSettingsResponse
{
    private NewTicketDialogSettings settings;

    private boolean hasKnowledgeBasePermission;

    /**
     * @param settings the settings of the new ticket dialog
     * @param hasKnowledgeBasePermission if the user has knowledge base permission or not
     */
    public NewTicketSettingsResponse( NewTicketDialogSettings settings, boolean hasKnowledgeBasePermission )
    {
        // No method here reads these fields. Both values are kept as given, and settings may be
        // null.
        this.settings = settings;
        this.hasKnowledgeBasePermission = hasKnowledgeBasePermission;
    }
}
