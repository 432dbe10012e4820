package com.inet.helpdesk.plugins.forms.client.data.config;

import com.inet.annotations.JsonData;

/**
 * Container for the id of the form to be loaded.
 */
@JsonData
public class LoadFormDetailsRequest extends SingleFormPacket
{
    /**
     * Defaults to false, and clientId to null, when not set.
     */
    private boolean isInTicketList;

    private String clientId;

    /**
     * @param formId the id of the form to be loaded
     */
    public LoadFormDetailsRequest( String formId )
    {
        super( formId );
    }

    @SuppressWarnings( "unused" )
    private LoadFormDetailsRequest()
    {
        // The form id is null here and is set later, reflectively, through the parent class.
        super( null );
    }

    /**
     * @return true if fields are used from the ticketlist
     */
    public boolean isInTicketList()
    {
        return isInTicketList;
    }

    /**
     * @return the current client id
     */
    public String getClientId()
    {
        return clientId;
    }
}
