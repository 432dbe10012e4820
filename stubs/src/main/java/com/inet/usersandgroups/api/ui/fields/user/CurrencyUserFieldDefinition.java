// Stand-in for the platform's amount form field of a user field, written from the program's calls; not the maker's code.
package com.inet.usersandgroups.api.ui.fields.user;

import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.ui.fields.values.CurrencyFieldValue;
import com.inet.usersandgroups.api.user.UserAccount;

/**
 * An amount input for a user field.
 */
public class CurrencyUserFieldDefinition extends UserFieldDefinition<Double> {

    /**
     * @param groupKey the key of the panel
     * @param field the user field
     * @param priority the order in the panel
     */
    public CurrencyUserFieldDefinition( String groupKey, UserField<Double> field, int priority ) {
        super( groupKey, "fieldtype_currency", priority, field );
    }

    @Override
    public Double convertFromString( String value ) {
        return value == null || value.trim().isEmpty() ? null : Double.valueOf( value.trim().replace( ',', '.' ) );
    }

    @Override
    public CurrencyFieldValue getFieldValue( UserAccount userAccount ) {
        return new CurrencyFieldValue( userAccount == null ? getUserField().getDefaultValue() : userAccount.getValue( getUserField() ) );
    }
}
