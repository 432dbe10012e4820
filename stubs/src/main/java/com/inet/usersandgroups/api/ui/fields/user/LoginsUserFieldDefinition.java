// Stand-in for the platform's form field of the logins of a user, written from the program's calls; not the maker's code.
package com.inet.usersandgroups.api.ui.fields.user;

import com.inet.usersandgroups.api.ui.fields.values.FieldValue;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.UserAccount;

/**
 * Shows the logins of an account.
 */
public class LoginsUserFieldDefinition extends UserFieldDefinition<String> {

    /**
     * @param groupKey the key of the panel
     * @param fieldKey the key of the field
     * @param priority the order in the panel
     */
    public LoginsUserFieldDefinition( String groupKey, String fieldKey, int priority ) {
        super( groupKey, fieldKey, "fieldtype_logins", priority );
    }

    @Override
    public FieldValue getFieldValue( UserAccount userAccount ) {
        StringBuilder logins = new StringBuilder();
        if( userAccount != null ) {
            for( LoginSettings settings : userAccount.getLoginSettings() ) {
                if( logins.length() > 0 ) {
                    logins.append( ", " );
                }
                logins.append( settings.getLoginSource() ).append( ':' ).append( settings.getLoginID() );
            }
        }
        return new FieldValue( logins.toString() );
    }

    @Override
    public String convertFromString( String value ) {
        return value;
    }
}
