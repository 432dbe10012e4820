/*
 * Builds a user select field whose choices come from custom-field edit data for the current
 * session user. getOptions filters those choices by label, ignoring case, and returns them page by
 * page using currentSize and chunkSize. Stored values are plain strings: getValue wraps the
 * account value, or the field default, as a SelectOption. convertFromString turns a SelectOption
 * posted as JSON back into its value. Whether custom or multiple values are allowed depends on the
 * field's FreifeldType.
 */
package com.inet.helpdesk.usersandgroups.ui.fields.user;

import com.inet.field.SelectOption;
import com.inet.field.SelectOptionResult;
import com.inet.helpdesk.plugins.setupwizard.migrators.fieldsettings.sqlselect.FreifeldSetting;
import com.inet.helpdesk.plugins.setupwizard.migrators.fieldsettings.sqlselect.FreifeldType;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.CustomFieldDefinitionEditInformations;
import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.ui.fields.user.SelectUserFieldDefinition;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Definiert ein Freifeld das dynamisch Optionen generieren kann
 */
public class OpenTextQueryUserFieldDefinition extends SelectUserFieldDefinition<String> implements HDUserFieldDefinition
{

    /**
     * Kept for the value lookup on an account and for the custom-field data queries.
     */
    private final UserField<String> userField;

    /**
     * Erzeuge das FieldDefinition neu.
     *
     * @param groupKey Key der Gruppe
     * @param userField Key des Feldes
     * @param prio Prio des Feldes
     */
    public OpenTextQueryUserFieldDefinition( String groupKey, UserField<String> userField, int prio )
    {
        super( groupKey, userField, prio );
        this.userField = userField;
    }

    @SuppressWarnings( "null" )
    @Override
    public SelectOption getValue( UserAccount userAccount )
    {
        // A null account and a missing value both fall back to the field default. The same string
        // is used as both the option's value and its label.
        String value = null;
        if( userAccount != null )
        {
            value = userAccount.getValue( userField );
        }
        if( value == null )
        {
            value = userField.getDefaultValue();
        }
        return new SelectOption( value, value );
    }

    @Override
    public SelectOptionResult getOptions( UserAccount userAccount, String searchTerm, int currentSize, int chunkSize )
    {
        // The options are loaded for the session's current user, not for the userAccount argument.
        List<SelectOption> list = new ArrayList<>();
        UserAccount currentUserAccount = UserManager.getInstance().getCurrentUserAccount();
        SelectOptionResult data = CustomFieldDefinitionEditInformations.getData( currentUserAccount, userField, true );

        if( data != null )
        {
            List<SelectOption> options = data.getOptions();
            for( SelectOption option : options )
            {
                String label = option.getLabel();
                if( label == null )
                {
                    label = ""; //$NON-NLS-1$
                }
                // A null label counts as empty, and a null search term keeps every option.
                // Example: the term "ber" keeps a label "Berlin".
                if( searchTerm != null && !label.toLowerCase().contains( searchTerm.toLowerCase() ) )
                {
                    continue;
                }
                list.add( option );
            }
        }

        // User made a scroll down so we return an empty result
        if( list.size() < currentSize )
        {
            // A total of 0 is reported when the offset is beyond the filtered list.
            return new SelectOptionResult( 0, new ArrayList<SelectOption>() );
        }

        // Example: with 25 matches, currentSize 20 and chunkSize 10, this returns items 20 to 24
        // and a total of 25. If currentSize equals the list size, the page is empty but the total
        // is still reported.
        List<SelectOption> subList = list.subList( currentSize, Math.min( list.size(), currentSize + chunkSize ) );
        return new SelectOptionResult( list.size(), subList );
    }

    @Override
    public String convertFromString( String value )
    {
        // String Value wird von den Formulardaten übergeben und ist
        // eine als JSON serialisierte SelectOption.
        if( !StringFunctions.isEmpty( value ) )
        {
            // Only the option's value is kept; its label is dropped. A null or empty input gives
            // "".
            Json json = new Json();
            SelectOption option = json.fromJson( value, SelectOption.class );
            return option.getValue();
        }
        return "";
    }

    @Override
    public boolean allowsCustomValue()
    {
        UserAccount currentUserAccount = UserManager.getInstance().getCurrentUserAccount();
        FreifeldSetting data = CustomFieldDefinitionEditInformations.getEditInformation( currentUserAccount,
                                                                                         userField );
        // Custom values are allowed only when the field is set up as Editable. With no setting for
        // the user, this returns false.
        return data != null && data.getFreifeldType() == FreifeldType.Editable;
    }

    @Override
    public boolean allowsMultipleValues()
    {
        UserAccount currentUserAccount = UserManager.getInstance().getCurrentUserAccount();
        FreifeldSetting data = CustomFieldDefinitionEditInformations.getEditInformation( currentUserAccount,
                                                                                         userField );
        // Multiple values are allowed only when the field is set up as Multi.
        return data != null && data.getFreifeldType() == FreifeldType.Multi;
    }

    @Override
    public boolean isBatchEditable()
    {
        // Batch editing is always allowed, whatever the field settings.
        return true;
    }

}
