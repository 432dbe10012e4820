package com.inet.helpdesk.core.ai.rewrite;

import com.inet.annotations.JsonData;

/**
 * Response with the rewritten text retrieved from the AI provider.
 */
@JsonData
public class GetRewriteTextWithAIReponse
{

    /**
     * Set only by the constructor and never changed afterwards.
     */
    private String text;

    /**
     * Construct a new instance.
     * 
     * @param text the rewritten text
     */
    public GetRewriteTextWithAIReponse( String text )
    {
        super();
        this.text = text;
    }

}
