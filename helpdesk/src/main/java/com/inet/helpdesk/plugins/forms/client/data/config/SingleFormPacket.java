package com.inet.helpdesk.plugins.forms.client.data.config;

import com.inet.annotations.JsonData;

/**
 * Container for the id of a form or ticket
 */
@JsonData
public class SingleFormPacket
{

    private String formId;

    /**
     * A subclass cannot call this private constructor, so LoadFormDetailsRequest passes null to
     * the public one instead.
     */
    @SuppressWarnings( "unused" )
    private SingleFormPacket()
    {

    }

    /**
     * @param formId the formId of an existing form
     */
    public SingleFormPacket( String formId )
    {
        this.formId = formId;
    }

    /**
     * @return the formId
     */
    public String getFormId()
    {
        return formId;
    }

}
