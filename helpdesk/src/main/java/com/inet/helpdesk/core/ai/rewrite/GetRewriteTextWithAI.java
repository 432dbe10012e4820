/*
 * Handles a client request to rewrite text. It reads the client id, text and tone from the request
 * and hands them to a new RewriteExecuter along with the shared AI provider manager. It then
 * blocks until the executer returns the rewritten text, which it wraps in the response. Failures
 * and timeouts reach the caller as ClientMessageException raised by the executer.
 */
package com.inet.helpdesk.core.ai.rewrite;

import com.inet.plugin.ai.api.AIProviderManager;
import com.inet.remote.gui.angular.ServiceMethod;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * Request to rewrite a text with AI
 */
public class GetRewriteTextWithAI extends ServiceMethod<GetRewriteTextWithAIRequest, GetRewriteTextWithAIReponse>
{

    /**
     * @{inheritDoc}
     */
    @Override
    public String getMethodName()
    {
        return "rewriteTextWithAI";
    }

    @Override
    public GetRewriteTextWithAIReponse invoke( @Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp, GetRewriteTextWithAIRequest input ) throws IOException
    {
        String clientId = input.getClientId();
        String text = input.getText();
        String tone = input.getTone();

        // A new executer for each call keeps each request's response and cancel state apart from
        // any other running rewrite.
        RewriteExecuter rewriteExecuter = new RewriteExecuter( text, tone, clientId, AIProviderManager.getInstance() );
        String instantRewrite = rewriteExecuter.getInstantRewrite();

        return new GetRewriteTextWithAIReponse( instantRewrite );
    }

    /**
     * @{inheritDoc}
     */
    @Override
    public short getMethodType()
    {
        return 1;
    }

}
