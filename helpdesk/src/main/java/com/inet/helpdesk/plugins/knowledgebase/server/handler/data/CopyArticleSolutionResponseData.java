/*
 * Response returning an article's solution twice, once as HTML and once as plain text. Both are
 * given to the public constructor and then read through getters.
 */
package com.inet.helpdesk.plugins.knowledgebase.server.handler.data;

import com.inet.annotations.JsonData;

@JsonData
public class CopyArticleSolutionResponseData
{
    private String solutionHtml;
    private String solutionPlain;

    @SuppressWarnings("unused")
    private CopyArticleSolutionResponseData()
    {
    }

    public CopyArticleSolutionResponseData(String solutionHtml, String solutionPlain)
    {
        this.solutionHtml = solutionHtml;
        this.solutionPlain = solutionPlain;
    }

    public String getSolutionHtml()
    {
        return solutionHtml;
    }

    public String getSolutionPlain()
    {
        return solutionPlain;
    }
}
