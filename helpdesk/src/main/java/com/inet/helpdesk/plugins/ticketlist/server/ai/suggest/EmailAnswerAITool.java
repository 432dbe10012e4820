/*
 * Exposes to the AI a tool named "email_answer" that takes one required string parameter,
 * "answer". When the AI calls the tool, the text is handed to the SuggestExecuter given at
 * construction and the call returns null.
 */
package com.inet.helpdesk.plugins.ticketlist.server.ai.suggest;

import com.inet.plugin.ai.api.AITool;
import com.inet.plugin.ai.api.AIToolException;

import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * AITool that asks the AI to generate the proposed answer to a ticket
 */
class EmailAnswerAITool implements AITool
{
    static final String NAME = "email_answer";
    private static final String ANSWER = "answer";
    @Nonnull
    private SuggestExecuter executer;

    /**
     * @param executer the executer that receives the answer
     */
    EmailAnswerAITool( @Nonnull SuggestExecuter executer )
    {
        this.executer = executer;
    }

    @Override
    public @Nonnull String getName()
    {
        return NAME;
    }

    @Override
    public @Nonnull String getDescription()
    {
        return "Send the email answer";
    }

    @Override
    public @Nonnull List<@Nonnull ParameterDescription> getRequiredParameters()
    {
        return List.of( new ParameterDescription( ANSWER, "the email answer", ParameterType.string ) );
    }

    @Override
    public @Nonnull List<@Nonnull ParameterDescription> getOptionalParameters()
    {
        return List.of();
    }

    @Override
    public @Nullable Object call( @Nonnull Map<String, Object> parameters ) throws AIToolException
    {
        // The value is cast to String, so a non-string value throws ClassCastException, while a
        // missing parameter is passed on as null.
        String answer = (String)parameters.get( ANSWER );
        executer.setAnswer( answer );
        return null;
    }
}
