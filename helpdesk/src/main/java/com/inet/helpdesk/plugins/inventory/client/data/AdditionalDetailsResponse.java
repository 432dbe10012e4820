package com.inet.helpdesk.plugins.inventory.client.data;

import com.inet.annotations.JsonData;

import java.util.List;
import java.util.Map;

/**
 * The returned data for additional details.
 */
@JsonData
public class AdditionalDetailsResponse
{
    /**
     * Descriptions of the keys that appear in values.
     */
    private List<DeviceFieldDescription> fields;

    private Map<String, String> values;

    private Map<String, String> hyperlinks;

    /**
     * Creates the instance with all required data.
     * 
     * @param fields the descriptions of the keys
     * @param values the values for the requested asset
     * @param hyperlinks the hyperlinks for the values
     */
    public AdditionalDetailsResponse( List<DeviceFieldDescription> fields, Map<String, String> values, Map<String, String> hyperlinks )
    {
        this.fields = fields;
        this.values = values;
        this.hyperlinks = hyperlinks;
    }

    /**
     * For JSON serialization.
     */
    public List<DeviceFieldDescription> getFields()
    {
        return fields;
    }

    /**
     * For JSON serialization.
     */
    public Map<String, String> getValues()
    {
        return values;
    }
}
