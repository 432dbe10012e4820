/*
 * Request carrying just the searchTerm for which suggested values are wanted, read through
 * getSearchTerm.
 */
package com.inet.helpdesk.plugins.knowledgebase.server.handler.data;

import com.inet.annotations.JsonData;

@JsonData
public class LoadSuggestedValuesRequestData
{

    private String searchTerm;

    @SuppressWarnings("unused")
    private LoadSuggestedValuesRequestData()
    {
    }

    public String getSearchTerm()
    {
        return searchTerm;
    }
}
