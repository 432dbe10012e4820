package com.inet.helpdesk.plugins.maintenance.server.datacare.data;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.plugins.maintenance.server.datacare.api.DataCareTaskParameter;

/**
 * A data care task as the client lists it: its key, title, description and parameter.
 */
@JsonData
public class DataCareTaskDefinition {

    private String key;
    private String title;
    private String description;
    private DataCareTaskParameter parameter;

    /**
     * @param key the key of the task
     */
    public void setKey( String key ) {
        this.key = key;
    }

    /**
     * @param title the title
     */
    public void setTitle( String title ) {
        this.title = title;
    }

    /**
     * @param description the description
     */
    public void setDescription( String description ) {
        this.description = description;
    }

    /**
     * @param parameter the parameter of the task
     */
    public void setParameter( DataCareTaskParameter parameter ) {
        this.parameter = parameter;
    }
}
