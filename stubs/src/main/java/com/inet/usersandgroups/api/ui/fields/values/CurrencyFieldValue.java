// Stand-in for the platform's shown value of a currency field, written from the program's calls; not the maker's code.
package com.inet.usersandgroups.api.ui.fields.values;

/**
 * An amount as the users and groups manager shows it.
 */
public class CurrencyFieldValue extends FieldValue {

    private final Double amount;

    /**
     * @param amount the amount, may be null
     */
    public CurrencyFieldValue( Double amount ) {
        super( amount == null ? "" : String.valueOf( amount ) );
        this.amount = amount;
    }
}
