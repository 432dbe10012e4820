// Stand-in for the platform's AI provider manager (an outside service; none is configured here), written from the program's calls; not the maker's code.
package com.inet.plugin.ai.api;

import javax.annotation.Nullable;

import com.inet.config.ConfigKey;

/**
 * Gives the communicator of an AI provider. No outside AI provider can be reached from this installation: the
 * communicator takes the program's requests and answers each, on a thread of its own as a provider would, with the
 * error that no AI provider is configured.
 */
public class AIProviderManager {

    /** The configured AI providers, as JSON. */
    public static final ConfigKey AI_PROVIDERS = new ConfigKey( "ai.providers", "[]", String.class );

    /** The error of every response. */
    public static final String NOT_CONFIGURED = "No AI provider is configured.";

    private static final AIProviderManager INSTANCE = new AIProviderManager();

    private static final Communicator COMMUNICATOR = request -> new Thread( () -> request.getHandler().handle( new AIResponse( null, NOT_CONFIGURED ) ),
                                                                            "AI provider" ).start();

    /**
     * @return the manager
     */
    public static AIProviderManager getInstance() {
        return INSTANCE;
    }

    /**
     * @param providerName the name of the provider, null for the default one
     * @return the communicator, which answers that no provider is configured
     */
    @Nullable
    public Communicator resolveCommunicator( @Nullable String providerName ) {
        return COMMUNICATOR;
    }
}
