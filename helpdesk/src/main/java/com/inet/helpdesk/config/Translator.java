package com.inet.helpdesk.config;

import javax.annotation.Nonnull;

/**
 * A class that can translate text for the configuration
 */
public interface Translator
{

    /**
     * Translates the key
     * 
     * @param key the translation key
     * @return the translated text
     */
    @Nonnull
    public String translate( String... key );

}
