// Stand-in for the platform's AI provider manager (an outside service; none is configured here), written from the program's calls; not the maker's code.
package com.inet.plugin.ai.api;

import javax.annotation.Nullable;

import com.inet.config.ConfigKey;

/**
 * Gives the communicator of a configured AI provider. No outside AI provider can be reached from this
 * installation, so no provider is configured and {@link #resolveCommunicator(String)} answers null; the callers
 * then report that no AI provider is configured.
 */
public class AIProviderManager {

    /** The configured AI providers, as JSON. */
    public static final ConfigKey AI_PROVIDERS = new ConfigKey( "ai.providers", "[]", String.class );

    private static final AIProviderManager INSTANCE = new AIProviderManager();

    /**
     * @return the manager
     */
    public static AIProviderManager getInstance() {
        return INSTANCE;
    }

    /**
     * @param providerName the name of the provider, null for the default one
     * @return the communicator, or null as no provider is configured
     */
    @Nullable
    public Communicator resolveCommunicator( @Nullable String providerName ) {
        return null;
    }
}
