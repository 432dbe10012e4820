// Stand-in for the platform's e-mail address helper, written from the program's calls; not the maker's code.
package com.inet.usersandgroups.api.ui.fields;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.inet.id.GUID;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.Field;
import com.inet.usersandgroups.api.FieldValidationException;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * Reads and checks e-mail addresses. A field may hold several addresses, separated by ',' or ';'; an address may
 * have an alias: {@code Name <name@example.com>}.
 */
public class EmailAddressHelper {

    private static final EmailAddressHelper INSTANCE = new EmailAddressHelper();

    private static final Pattern ADDRESS = Pattern.compile( "[^@\\s<>,;\"]+@[^@\\s<>,;\"]+\\.[^@\\s<>,;\"]+" );

    private static final Pattern WITH_ALIAS = Pattern.compile( "^\\s*\"?([^\"<]*?)\"?\\s*<([^>]*)>\\s*$" );

    /**
     * @return the helper
     */
    public static EmailAddressHelper get() {
        return INSTANCE;
    }

    /**
     * @param value a text with addresses, may be null
     * @return the valid addresses in it, without aliases
     */
    public List<String> getValidEmailAddressesFrom( String value ) {
        List<String> result = new ArrayList<>();
        if( value == null ) {
            return result;
        }
        for( String part : value.split( "[,;]" ) ) {
            String address = extractEmailAddress( part );
            if( address != null && ADDRESS.matcher( address ).matches() && !result.contains( address ) ) {
                result.add( address );
            }
        }
        return result;
    }

    /**
     * @param value a text with addresses, may be null
     * @return the first valid address, or null
     */
    public String getFirstEmailAddress( String value ) {
        List<String> addresses = getValidEmailAddressesFrom( value );
        return addresses.isEmpty() ? null : addresses.get( 0 );
    }

    /**
     * @param value an address with or without alias
     * @return the address without alias
     */
    public String extractEmailAddress( String value ) {
        if( value == null ) {
            return null;
        }
        Matcher matcher = WITH_ALIAS.matcher( value );
        return matcher.matches() ? matcher.group( 2 ).trim() : value.trim();
    }

    /**
     * @param value an address with or without alias
     * @return the alias, or the empty text if there is none
     */
    public String extractAlias( String value ) {
        if( value == null ) {
            return "";
        }
        Matcher matcher = WITH_ALIAS.matcher( value );
        return matcher.matches() ? matcher.group( 1 ).trim() : "";
    }

    /**
     * @param value a text with addresses, may be empty
     * @throws FieldValidationException if a part is not a valid address
     */
    public void throwIfContainsInvalidEmailAddresses( String value ) {
        if( value == null ) {
            return;
        }
        for( String part : value.split( "[,;]" ) ) {
            if( part.trim().isEmpty() ) {
                continue;
            }
            String address = extractEmailAddress( part );
            if( address == null || !ADDRESS.matcher( address ).matches() ) {
                throw new FieldValidationException( "Invalid e-mail address: " + part.trim() );
            }
        }
    }

    /**
     * @param accountID an account
     * @return whether the account exists and has a valid e-mail address
     */
    public boolean isAvailable( GUID accountID ) {
        UserAccount account = UserManager.getInstance().getUserAccount( accountID );
        return account != null && getFirstEmailAddress( account.getValue( UsersAndGroups.FIELD_EMAIL ) ) != null;
    }

    /**
     * Cleans a value of an e-mail field: the valid addresses, joined by ", ", as long as they fit the limit.
     * @param field the field
     * @param value the value
     * @param lengthLimit the maximum length
     * @param entryID the user or group, may be null
     * @return the cleaned value, or the field's default if no address is valid
     */
    public String getValidOrDefaultValue( Field<String> field, String value, int lengthLimit, GUID entryID ) {
        StringBuilder result = new StringBuilder();
        for( String address : getValidEmailAddressesFrom( value ) ) {
            String next = result.length() == 0 ? address : ", " + address;
            if( result.length() + next.length() > lengthLimit ) {
                break;
            }
            result.append( next );
        }
        return result.length() == 0 ? field.getDefaultValue() : result.toString();
    }
}
