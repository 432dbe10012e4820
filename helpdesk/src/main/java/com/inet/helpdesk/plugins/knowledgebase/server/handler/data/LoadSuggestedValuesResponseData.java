/*
 * Response carrying the suggested values as LocalizedKey entries. The list is set only by the
 * public constructor, and there is no getter.
 */
package com.inet.helpdesk.plugins.knowledgebase.server.handler.data;

import com.inet.annotations.JsonData;
import com.inet.config.structure.model.LocalizedKey;

import java.util.List;

@JsonData
public class LoadSuggestedValuesResponseData
{

    private List<LocalizedKey> suggestedValues;

    @SuppressWarnings("unused")
    private LoadSuggestedValuesResponseData()
    {
    }

    public LoadSuggestedValuesResponseData( List<LocalizedKey> suggestedValues )
    {
        this.suggestedValues = suggestedValues;
    }
}
