/*
 * Request holding a string-to-string view configuration map, with a public no-argument
 * constructor, a getter and a setter; viewConfig stays null until it is set.
 */
package com.inet.helpdesk.plugins.knowledgebase.server.handler.data;

import com.inet.annotations.JsonData;

import java.util.HashMap;

@JsonData
public class SaveViewConfigRequestData
{

    private HashMap<String, String> viewConfig;

    public SaveViewConfigRequestData()
    {
    }

    public HashMap<String, String> getViewConfig()
    {
        return viewConfig;
    }

    public void setViewConfig(HashMap<String, String> viewConfig)
    {
        this.viewConfig = viewConfig;
    }
}
