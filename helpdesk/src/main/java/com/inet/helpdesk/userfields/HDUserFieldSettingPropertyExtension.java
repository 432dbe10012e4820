/*
 * Adds helpdesk-specific columns and rules to the user field settings table: the properties of the
 * SQL query select value provider, a "showFieldForNewUser" checkbox that defaults to false, and
 * conditions that enable or hide that checkbox. Rows of fields that UserFieldOpen recognizes get
 * their delete button disabled, and getOrder returns 100.
 */
package com.inet.helpdesk.userfields;

import com.inet.config.structure.model.BooleanConfigProperty;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.provider.ConditionGenerator;
import com.inet.fieldsettings.api.model.FieldSettingsType;
import com.inet.fieldsettings.api.model.GenericFieldSetting;
import com.inet.fieldsettings.user.extension.UserFieldSettingsPropertyExtension;
import com.inet.helpdesk.core.ticketfieldsettings.SqlQuerySelectValueProvider;
import com.inet.helpdesk.usersandgroups.user.fields.UserFieldOpen;
import com.inet.http.servlet.ClientLocale;
import com.inet.usersandgroups.api.ui.fields.user.UF_Visibility;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Helpdesk User Fields Programtype extension
 */
public class HDUserFieldSettingPropertyExtension implements UserFieldSettingsPropertyExtension
{

    /**
     * The provider is used only to translate the checkbox label.
     */
    private HDUserFieldsConfigStructureProvider structureProvider;

    /**
     * Creates the extension.
     *
     * @param structureProvider provider used for translations
     */
    public HDUserFieldSettingPropertyExtension( HDUserFieldsConfigStructureProvider structureProvider )
    {
        this.structureProvider = structureProvider;
    }

    @Override
    public void addProperties( List<ConfigProperty> propertyList )
    {
        // A throwaway condition list is passed so that this call contributes properties only;
        // addConditions mirrors this with a throwaway property list.
        SqlQuerySelectValueProvider.structure_addPropertiesAndConditionsInRowAction( new ArrayList<>(), propertyList );
        // The label is translated for the locale of the current request thread.
        propertyList.add( new BooleanConfigProperty(0, "showFieldForNewUser", "Boolean",
                                                    structureProvider.translate(ClientLocale.getThreadLocale(), "fields.user.hd.showInNewUserDialog"), null, null, "false" ));
    }

    @Override
    public void addConditions( ArrayList<ConfigConditionAction> conditions )
    {
        SqlQuerySelectValueProvider.structure_addPropertiesAndConditionsInRowAction( conditions, new ArrayList<>() );
        ConditionGenerator generator = new ConditionGenerator();
        // The checkbox is enabled unless the field's visibility is COMPLETELY_HIDDEN.
        conditions.add( generator.enableActionFor( generator.createCondition().not( generator.createCondition().property( "users_visibility" ).equals().value( UF_Visibility.COMPLETELY_HIDDEN ) ), "showFieldForNewUser" ) );
        // The checkbox is hidden for fields of link type.
        conditions.add( generator.visibleActionFor( generator.createCondition().not( generator.createCondition().property( "type" ).equals().value( FieldSettingsType.TYPE_LINK.toString() )), "showFieldForNewUser" ) );
    }

    @Override
    public void patchRowProperties( Map<String, String> rowProps, GenericFieldSetting setting )
    {
        String key = setting.getKey();
        if(UserFieldOpen.isOpenField( key ))
        {
            // The flag is sent as the string "true" because row properties are a string map.
            rowProps.put( "disableDeleteButton", "true" );
        }
    }

    @Override
    public int getOrder()
    {
        return 100;
    }
}
