package com.inet.helpdesk.usersandgroups.ui.fields.user;

import com.inet.field.FieldUtils;
import com.inet.field.SelectOption;
import com.inet.field.SelectOptionResult;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;
import com.inet.usersandgroups.api.ui.fields.user.SelectUserFieldDefinition;
import com.inet.usersandgroups.api.user.UserAccount;

import java.util.Map;

/**
 * Implement the site specific user language selection.
 */
public class LanguageUserFieldDefinition extends SelectUserFieldDefinition<String> implements HDUserFieldDefinition
{

    /**
     * @param prio the priority of this field
     */
    public LanguageUserFieldDefinition( int prio )
    {
        super( "user.masterdata", HDUsersAndGroups.FIELD_LANGUAGE, prio );
    }

    /**
     * Method to get the current value of the user field. If no value exists the default value of the field is used.
     * 
     * @param userAccount the user account to get the value for. This can be <code>null</code> if the current users are
     *            not valid or could not read because permissions.
     * @return the value for rendering
     */
    public SelectOption getValue( UserAccount userAccount )
    {
        String value = null;
        if( userAccount != null )
        {
            value = userAccount.getValue( HDUsersAndGroups.FIELD_LANGUAGE );
        }
        // A missing or unreadable value falls back to the field's default language.
        if( value == null )
        {
            value = HDUsersAndGroups.FIELD_LANGUAGE.getDefaultValue();
        }
        Map<?, String> languages = HDUsersAndGroups.FIELD_LANGUAGE.getSearchTag().getMapData();
        // The label comes from the search tag map. A code that is not in the map gets a null
        // label.
        return new SelectOption( value, languages.get( value ) );
    }

    /** {@inheritDoc} */
    @Override
    public SelectOptionResult getOptions( UserAccount userAccount, String searchTerm, int currentSize, int chunkSize )
    {
        Map<String, String> languages = HDUsersAndGroups.FIELD_LANGUAGE.getSearchTag().getMapData();
        // Options are filtered by searchTerm and paged by currentSize and chunkSize over the same
        // map used for labels.
        return FieldUtils.getOptions( searchTerm, currentSize, chunkSize, languages );
    }

    /** {@inheritDoc} */
    @Override
    public String convertFromString( String value )
    {
        if( !StringFunctions.isEmpty( value ) )
        {
            // The input is a JSON SelectOption, and only its value string is kept.
            SelectOption option = new Json().fromJson( value, SelectOption.class );
            try
            {
                return option.getValue();
            }
            catch( NumberFormatException e )
            {
                return "xx";
            }
        }
        // Empty input, and a NumberFormatException while reading the option, both map to "xx".
        return "xx";
    }
}
