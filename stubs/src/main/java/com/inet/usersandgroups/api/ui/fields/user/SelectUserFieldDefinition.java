// Stand-in for the platform's select form field of a user field, written from the program's calls; not the maker's code.
package com.inet.usersandgroups.api.ui.fields.user;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import com.inet.field.SelectOption;
import com.inet.field.SelectOptionResult;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.ui.fields.SelectFieldValue;
import com.inet.usersandgroups.api.user.UserAccount;

/**
 * A selection among options for a user field.
 * @param <T> the value type
 */
public abstract class SelectUserFieldDefinition<T> extends UserFieldDefinition<T> {

    /**
     * @param groupKey the key of the panel
     * @param field the user field
     * @param priority the order in the panel
     */
    protected SelectUserFieldDefinition( String groupKey, UserField<T> field, int priority ) {
        super( groupKey, "fieldtype_select", priority, field );
    }

    /**
     * @param userAccount an account
     * @return the chosen option, or null
     */
    public SelectOption getValue( UserAccount userAccount ) {
        return null;
    }

    /**
     * @param userAccount an account
     * @param searchTerm the text typed, may be empty
     * @param offset the count of options to skip
     * @param count the count of options wanted
     * @return the options
     */
    public SelectOptionResult getOptions( UserAccount userAccount, String searchTerm, int offset, int count ) {
        return null;
    }

    /**
     * @param iconKey the icon key of an option
     * @param size the size in pixels
     * @return the icon, or null
     */
    public URL getIconUrlForSelectOption( String iconKey, int size ) {
        return null;
    }

    /**
     * @return whether a value outside the options may be typed
     */
    public boolean allowsCustomValue() {
        return false;
    }

    /**
     * @return whether several options may be chosen
     */
    public boolean allowsMultipleValues() {
        return false;
    }

    @Override
    public SelectFieldValue getFieldValue( UserAccount userAccount ) {
        List<SelectOption> options = new ArrayList<>();
        SelectOption option = userAccount == null ? null : getValue( userAccount );
        if( option != null ) {
            options.add( option );
        }
        return new SelectFieldValue( options );
    }
}
