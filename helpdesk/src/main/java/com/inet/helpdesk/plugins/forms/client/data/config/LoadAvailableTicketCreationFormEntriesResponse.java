package com.inet.helpdesk.plugins.forms.client.data.config;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.plugins.forms.client.data.model.SingleFormEntryDescription;

import java.util.List;

/**
 * Container for all form-descriptions
 */
@JsonData
public class LoadAvailableTicketCreationFormEntriesResponse
{

    /**
     * Has no getter and is only read by serialization. Per the constructor doc, it holds both
     * forms and folders.
     */
    private List<SingleFormEntryDescription> formEntries;

    /**
     * @param formEntries list of the available forms and folders
     */
    public LoadAvailableTicketCreationFormEntriesResponse( List<SingleFormEntryDescription> formEntries )
    {
        this.formEntries = formEntries;
    }

}
