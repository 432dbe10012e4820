// Stand-in for the platform's configuration of user field settings, written from the program's calls; not the maker's code.
package com.inet.fieldsettings.user.structure;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigRowAction;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.config.structure.model.SelectConfigProperty;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.fieldsettings.api.AbstractFieldSettingsManager;
import com.inet.fieldsettings.api.FieldSettingsStructureInfo;
import com.inet.fieldsettings.api.model.GenericFieldSetting;
import com.inet.fieldsettings.structure.GenericFieldConfigStructureProvider;
import com.inet.fieldsettings.structure.GenericFieldSettingsProperty;
import com.inet.fieldsettings.user.UserFieldSettingsManager;
import com.inet.fieldsettings.user.extension.UserFieldSettingsPropertyExtension;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.ui.fields.user.UF_Editability;
import com.inet.usersandgroups.api.ui.fields.user.UF_Visibility;

/**
 * The table of the user field settings in the category {@code category.fields.user} (which the program adds to its
 * groups): one row for each setting of the {@link UserFieldSettingsManager}, with the visibility and editability of the
 * field and the columns of the registered {@link UserFieldSettingsPropertyExtension}s; a save stores the rows in the
 * manager.
 */
public class UserFieldSettingsStructureProvider extends GenericFieldConfigStructureProvider {

    /** The category of the user fields. */
    public static final String CATEGORY       = "category.fields.user";

    /** The property group of the table. */
    public static final String PROPERTY_GROUP = "propGroup.field.users";

    /** The key of the table. */
    public static final String PROPERTY_KEY   = "property.fields.user";

    /** Uses the user field settings manager. */
    public UserFieldSettingsStructureProvider() {
        super( UserFieldSettingsManager::getInstance, PROPERTY_KEY );
    }

    @Override
    public void addPropertyGroupsTo( Set<ConfigPropertyGroup> propertyGroups, String categoryKey, boolean advanced, ConfigStructureSettings settings ) {
        if( CATEGORY.equals( categoryKey ) ) {
            propertyGroups.add( new ConfigPropertyGroup( 123, PROPERTY_GROUP ) );
        }
    }

    @Override
    public void addPropertiesTo( Set<ConfigProperty> properties, String propertyGroupKey, boolean advanced, ConfigStructureSettings settings ) {
        if( PROPERTY_GROUP.equals( propertyGroupKey ) ) {
            properties.add( new UserFieldSettingsProperty( settings, getManager() ) );
        }
    }

    /** @return the registered extensions of the table, in their order */
    private static List<UserFieldSettingsPropertyExtension> extensions() {
        List<UserFieldSettingsPropertyExtension> list = new ArrayList<>( ServerPluginManager.getInstance().get( UserFieldSettingsPropertyExtension.class ) );
        list.sort( Comparator.comparingInt( UserFieldSettingsPropertyExtension::getOrder ) );
        return list;
    }

    /**
     * The table: the rows patched by the extensions, the row editor with the visibility, the editability and the
     * extensions' properties and conditions.
     */
    private static class UserFieldSettingsProperty extends GenericFieldSettingsProperty {

        UserFieldSettingsProperty( ConfigStructureSettings settings, AbstractFieldSettingsManager<?, ?> manager ) {
            super( PROPERTY_KEY, settings, manager );
        }

        @Override
        protected Map<String, String> createRowPropertiesFor( GenericFieldSetting setting, AbstractFieldSettingsManager<?, ?> manager ) {
            Map<String, String> row = super.createRowPropertiesFor( setting, manager );
            extensions().forEach( extension -> extension.patchRowProperties( row, setting ) );
            return row;
        }

        @Override
        protected ConfigRowAction[] createRowActions( ConfigStructureSettings settings, AbstractFieldSettingsManager<?, ?> manager ) {
            ConfigRowAction[] result = super.createRowActions( settings, manager );
            List<ConfigProperty> properties = result[0].getProperties().get( GROUP_NEW );
            ArrayList<ConfigConditionAction> conditions = result[0].getConditions();
            FieldSettingsStructureInfo info = manager.getFieldSettingsStructureInfo();
            List<LocalizedKey> visibilities = new ArrayList<>();
            for( UF_Visibility visibility : new UF_Visibility[] { UF_Visibility.VISIBLE_FOR_ALL, UF_Visibility.VISIBLE_ONLY_FOR_USER_MANAGER, UF_Visibility.COMPLETELY_HIDDEN } ) {
                visibilities.add( new LocalizedKey( visibility.name(), visibility.getLabel() ) );
            }
            List<LocalizedKey> editabilities = new ArrayList<>();
            for( UF_Editability editability : UF_Editability.values() ) {
                editabilities.add( new LocalizedKey( editability.name(), editability.name() ) );
            }
            properties.add( new SelectConfigProperty( 100, "users_visibility", "SimpleText", info.translate( "fields.row.visibility" ), null, null, visibilities ) );
            properties.add( new SelectConfigProperty( 110, "users_editability", "SimpleText", info.translate( "fields.row.editability" ), null, null, editabilities ) );
            for( UserFieldSettingsPropertyExtension extension : extensions() ) {
                extension.addProperties( properties );
                extension.addConditions( conditions );
            }
            return result;
        }
    }
}
