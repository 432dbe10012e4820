// Stand-in for the platform's task planner currency field, written from the program's calls; not the maker's code.
package com.inet.taskplanner.server.api.field;

/**
 * A field for an amount of money.
 */
public class CurrencyField extends Field {

    /**
     * @param key the key
     * @param label the label
     */
    public CurrencyField( String key, String label ) {
        super( "CURRENCY", key, label );
    }
}
