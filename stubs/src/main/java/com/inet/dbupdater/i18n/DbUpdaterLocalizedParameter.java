// Stand-in for the platform's localized parameter of database updater messages, written from the program's calls; not the maker's code.
package com.inet.dbupdater.i18n;

/**
 * A parameter of a database updater message that is itself a message key, to be translated when the message is
 * shown.
 */
public class DbUpdaterLocalizedParameter {

    private final String key;

    /**
     * Creates the parameter.
     * @param key the message key
     */
    public DbUpdaterLocalizedParameter( String key ) {
        this.key = key;
    }

    /**
     * @return the message key
     */
    public String getKey() {
        return key;
    }

    @Override
    public String toString() {
        return key;
    }
}
