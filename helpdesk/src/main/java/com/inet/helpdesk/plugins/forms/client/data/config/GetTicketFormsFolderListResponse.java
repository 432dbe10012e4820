package com.inet.helpdesk.plugins.forms.client.data.config;

import com.inet.annotations.JsonData;
import com.inet.field.SelectOption;

import java.util.List;

/**
 * Container for the list of all folders
 */
@JsonData
public class GetTicketFormsFolderListResponse
{

    /**
     * Package-private and without a getter, so it is only read by serialization.
     */
    List<SelectOption> options;

    /**
     * @param options
     */
    public GetTicketFormsFolderListResponse( List<SelectOption> options )
    {
        this.options = options;
    }

}
