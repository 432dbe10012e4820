package com.inet.helpdesk.plugins.inventory.client.data;

import com.inet.annotations.JsonData;

/**
 * The parameter data for getting the additional details.
 */
@JsonData
public class AdditionalDetailsRequest
{
    /**
     * Filled only by JSON deserialization. The private constructor leaves key and value null.
     */
    private String key;

    private String value;

    /**
     * For JSON serialization
     */
    private AdditionalDetailsRequest()
    {
    }

    public String getKey()
    {
        return key;
    }

    public String getValue()
    {
        return value;
    }
}
