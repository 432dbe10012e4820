package com.inet.helpdesk.plugins.knowledgebase.api;

import com.inet.annotations.InternalApi;
import com.inet.config.ConfigKey;

import javax.annotation.Nonnull;

/**
 * Class to hold all config keys for the server.
 */
@InternalApi
public class KBConfigKeys {

    /**
     * If AI should be used to generate entries, there is the possibility to add further instructions to the prompts.
     */
    public static final ConfigKey KB_ENTRY_EXTRA_INSTRUCTIONS_KEY = new ConfigKey( "ai.kbentry.extra.instructions", "", String.class);

    /**
     * If the default provider for AI should be used
     */
    @Nonnull
    public static final ConfigKey AI_KB_ENTRY_USEDEFAULTPROVIDER = new ConfigKey("ai.ticketlist.kbentry.usedefaultprovider","true", Boolean.class);
    /**
     * The ID of the spezifc provider for KBEntry, when the default provider should not be used
     */
    @Nonnull
    public static final ConfigKey AI_KB_ENTRY_MANUALPROVIDER = new ConfigKey("ai.ticketlist.kbentry.manualprovider","", String.class);
    /**
     * Is the AI for KBEntry active
     */
    @Nonnull
    public static final ConfigKey AI_KB_ENTRY_ACTIVE = new ConfigKey("ai.ticketlist.kbentry.active", "true", Boolean.class);


}
