/*
 * Request for an article's form fields, optionally tied to a ticket. articleId and ticketId
 * default to -1 and useAI to false, so an id left unset reads as -1 rather than 0.
 */
package com.inet.helpdesk.plugins.knowledgebase.server.handler.data;

import com.inet.annotations.JsonData;

@JsonData
public class GetArticleFieldsRequestData
{
    private int articleId = -1;
    private int ticketId = -1;
    private boolean useAI = false;
    private String clientId;

    public int getArticleId()
    {
        return articleId;
    }

    public int getTicketId()
    {
        return ticketId;
    }

    public boolean isUseAI()
    {
        return useAI;
    }

    public String getClientId()
    {
        return clientId;
    }
}
