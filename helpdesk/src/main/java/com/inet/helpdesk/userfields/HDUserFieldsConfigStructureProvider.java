/*
 * Places a user fields category inside the "ticketsettings" group of the configuration structure,
 * and vetoes the "category.fields.user" entry under "categorygroup.components". Most of the other
 * structure hooks are empty or return null. validate reads the changed user fields table as JSON
 * rows and rejects it unless at least one of email, first name or last name has
 * "showFieldForNewUser" set to true. HDUserFieldSettingPropertyExtension uses this provider for
 * its translations.
 */
package com.inet.helpdesk.userfields;

import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.provider.AbstractStructureProvider;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.lib.json.Json;
import com.inet.lib.list.PairList;
import com.inet.usersandgroups.UsersAndGroups;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Adds a Config tab to Fields>tickets for user fields
 */
public class HDUserFieldsConfigStructureProvider extends AbstractStructureProvider
{

    @Override
    public PairList<String, String> getCategoryVetoes( boolean advanced, ConfigStructureSettings settings )
    {
        PairList<String, String> result = new PairList<>();
        // Each entry pairs a category group key with the category key that must not appear in it.
        result.add( "categorygroup.components", "category.fields.user" );
        return result;
    }

    @Override
    public void addGroupsTo( Set<ConfigGroup> groups, boolean advanced, ConfigStructureSettings settings )
    {

    }

    @Override
    public void addCategoriesTo( Set<ConfigCategory> categories, String groupKey, boolean advanced, ConfigStructureSettings settings )
    {
        // Only the "ticketsettings" group receives the category; every other group key adds
        // nothing.
        switch( groupKey )
        {
            case "ticketsettings" :
                categories.add( new ConfigCategory( 1310, "category.fields.user", translate( settings, "category.fields.user" ), "field.settings.user" ) );
                break;
        }
    }

    @Override
    public URL getCategoryIcon( String categoryKey )
    {
        return null;
    }

    @Override
    public void addPropertyGroupsTo( Set<ConfigPropertyGroup> configPropertyGroups, String categoryKey, boolean advanced, ConfigStructureSettings settings )
    {

    }

    @Override
    public void addPropertiesTo( Set<ConfigProperty> configProperties, String propertyGroupKey, boolean advanced, ConfigStructureSettings settings )
    {
    }

    @Override
    public void validate( String categoryKey, ArrayList<ConfigValidationMsg> messages, ArrayList<ConfigConditionAction> conditions, ConfigStructureSettings settings )
    {
        // Validation runs only when the user fields table was changed in these settings.
        if( settings.getChangedValue( "property.fields.user" ) != null )
        {
            // The stored value is a JSON array of row objects, each mapping column names such as
            // "fieldsettingsKey" and "showFieldForNewUser" to strings.
            List<Map<String, String>> data = new Json().fromJson( settings.getValue( "property.fields.user" ), List.class );
            boolean found = false;
            for( Map<String, String> map : data )
            {
                // The check is case-insensitive, so "TRUE" counts, while a missing value counts as
                // false.
                if( keyIsOneOf( map.get( "fieldsettingsKey" ), UsersAndGroups.FIELD_EMAIL.getKey(), UsersAndGroups.FIELD_FIRSTNAME.getKey(), UsersAndGroups.FIELD_LASTNAME.getKey() ) && "true".equalsIgnoreCase( map.get( "showFieldForNewUser" ) ) )
                {
                    found = true;
                    break;
                }
            }
            // For example, a table where only a phone field is shown in the new user dialog adds
            // an Invalid message bound to "property.fields.user".
            if( !found )
            {
                // The error text takes the translated checkbox label as its argument, so the
                // message names the same column the user sees.
                messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid,
                        translate( settings, "fields.user.hd.error.musthaveFirstnameOrlastnameOrEmailInNewUserDialog", translate( settings, "fields.user.hd.showInNewUserDialog" ) ),
                                                       "property.fields.user" ) );
            }
        }
    }

    /**
     * Returns false for a null key, because each candidate's equals is called with the key; the
     * candidates themselves must not be null.
     */
    private boolean keyIsOneOf( String key, String... possibleValues )
    {
        for( String string : possibleValues )
        {
            if( string.equals( key ) )
            {
                return true;
            }
        }
        return false;
    }
}
