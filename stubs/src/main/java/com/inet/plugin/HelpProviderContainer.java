// Stand-in for the platform's container of help providers, written from the program's calls; not the maker's code.
package com.inet.plugin;

import com.inet.plugin.help.HelpProviderImpl;

/**
 * Takes the help providers of the plugins.
 */
@FunctionalInterface
public interface HelpProviderContainer {

    /**
     * Adds a help provider.
     * @param provider the provider
     * @param keys the keys of the help pages of the provider
     */
    void add( HelpProviderImpl provider, String... keys );
}
