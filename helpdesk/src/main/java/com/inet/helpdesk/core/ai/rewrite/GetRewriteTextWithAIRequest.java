package com.inet.helpdesk.core.ai.rewrite;

import com.inet.annotations.JsonData;

/**
 * POJO to describe a rewrite request.
 */
@JsonData
public class GetRewriteTextWithAIRequest
{

    /**
     * May be null. RewriteExecuter then neither registers for cancellation nor streams chunks.
     */
    private String clientId;

    private String text;

    /**
     * Looked up in RewriteExecuter's tone descriptions, for example "formal" or "shorten".
     */
    private String tone;

    /**
     * Get the clientId attribute
     * 
     * @return clientId.
     */
    public String getClientId()
    {
        return clientId;
    }

    /**
     * Get the text attribute
     * 
     * @return text.
     */
    public String getText()
    {
        return text;
    }

    /**
     * Get the tone attribute
     * 
     * @return tone.
     */
    public String getTone()
    {
        return tone;
    }
}
