/*
 * Response wrapping the process folders as select options for the client.
 */
package com.inet.helpdesk.plugins.ticketprocess.client.data;

import com.inet.annotations.JsonData;
import com.inet.field.SelectOption;

import java.util.List;

/**
 * Result for the folder data response.
 */
@JsonData
public class GetTicketProcessFolderListResponse {

    /**
     * Package-private field, set here only by the constructor.
     */
    List<SelectOption> options;

    public GetTicketProcessFolderListResponse( List<SelectOption> options )
    {
        this.options = options;
    }
}
