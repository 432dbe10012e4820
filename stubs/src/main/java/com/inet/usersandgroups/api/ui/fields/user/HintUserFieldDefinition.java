// Stand-in for the platform's hint text in a user panel, written from the program's calls; not the maker's code.
package com.inet.usersandgroups.api.ui.fields.user;

import com.inet.usersandgroups.api.ui.fields.values.FieldValue;
import com.inet.usersandgroups.api.user.UserAccount;

/**
 * A text that a panel of user fields shows, without a value.
 */
public class HintUserFieldDefinition extends UserFieldDefinition<String> {

    /**
     * @param groupKey the key of the panel
     * @param priority the order in the panel
     */
    public HintUserFieldDefinition( String groupKey, int priority ) {
        super( groupKey, groupKey + ".hint", "fieldtype_hint", priority );
    }

    /**
     * @return the text to show
     */
    public String getHint() {
        return "";
    }

    @Override
    public FieldValue getFieldValue( UserAccount userAccount ) {
        return new FieldValue( getHint() );
    }

    @Override
    public String convertFromString( String value ) {
        return value;
    }
}
