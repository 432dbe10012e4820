// Stand-in for the platform's help provider outside the table of contents, written from the program's calls; not the maker's code.
package com.inet.plugin.help;

/**
 * Help provider whose pages never show in the table of contents.
 */
public abstract class HelpProviderNeverInToC extends HelpProviderImpl {

    private final String helpSet;

    /**
     * Creates a provider.
     * @param key the key of the help, a resource path
     * @param helpSet the name of the help set
     * @param helpID the id of the help page
     */
    public HelpProviderNeverInToC( String key, String helpSet, int helpID ) {
        super( key, helpID, false, null );
        this.helpSet = helpSet;
    }
}
