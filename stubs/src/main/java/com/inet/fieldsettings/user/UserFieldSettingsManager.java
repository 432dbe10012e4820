// Stand-in for the platform's manager of user field settings, written from the program's calls; not the maker's code.
package com.inet.fieldsettings.user;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.inet.classloader.I18nMessages;
import com.inet.field.FieldManager;
import com.inet.fieldsettings.api.AbstractFieldSettingsManager;
import com.inet.fieldsettings.api.FieldSettingsStructureInfo;
import com.inet.fieldsettings.api.model.GenericFieldSetting;
import com.inet.fieldsettings.api.model.nature.RegisteredNature;
import com.inet.fieldsettings.user.model.UserFieldCustom;
import com.inet.fieldsettings.user.model.UserFieldDefinitionNature;
import com.inet.id.GUID;
import com.inet.logging.LogManager;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.ui.fields.FieldDefinition;
import com.inet.usersandgroups.api.ui.fields.user.UF_Editability;
import com.inet.usersandgroups.api.ui.fields.user.UF_Visibility;
import com.inet.usersandgroups.api.ui.fields.user.UserFieldDefinition;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * The settings of the user fields. The instance is made by a registered {@link UserFieldSettingsManagerFactory},
 * else it is this class. Custom user fields are registered as {@link UserField} (dynamic extension) and as
 * {@link FieldDefinition} (plugin manager), so the user management shows them.
 */
@SuppressWarnings( "rawtypes" )
public class UserFieldSettingsManager extends AbstractFieldSettingsManager<UserFieldDefinition, UserField<?>> {

    /** The texts of the user field settings. */
    public static final I18nMessages USER_TRANSLATIONS = new I18nMessages( "com.inet.fieldsettings.user.i18n.LanguageResources", UserFieldSettingsManager.class );

    private static volatile UserFieldSettingsManager instance;

    /** Creates the manager. */
    public UserFieldSettingsManager() {
        super( "UserFields", LogManager.getLogger( "UsersAndGroups" ) );
    }

    /** @return the manager, made and initialized on first use */
    public static UserFieldSettingsManager getInstance() {
        UserFieldSettingsManager manager = instance;
        if( manager == null ) {
            synchronized( UserFieldSettingsManager.class ) {
                if( instance == null ) {
                    UserFieldSettingsManagerFactory factory = ServerPluginManager.getInstance().getOptionalInstance( UserFieldSettingsManagerFactory.class );
                    UserFieldSettingsManager created = factory != null ? factory.create() : new UserFieldSettingsManager();
                    instance = created;
                    created.init();
                }
                manager = instance;
            }
        }
        return manager;
    }

    @Override
    protected String getFieldKey( UserFieldDefinition def ) {
        return def.getFieldKey();
    }

    @Override
    protected List<UserFieldDefinition> getAllRegisteredDefinitions() {
        List<UserFieldDefinition> result = new ArrayList<>();
        List<FieldDefinition> all = new ArrayList<>( List.of( UsersAndGroups.FIELD_DEF_FIRSTNAME, UsersAndGroups.FIELD_DEF_LASTNAME, UsersAndGroups.FIELD_DEF_EMAIL,
                                                              UsersAndGroups.FIELD_DEF_TELEPHONE, UsersAndGroups.FIELD_DEF_NOTE ) );
        all.addAll( DynamicExtensionManager.getInstance().get( FieldDefinition.class ) );
        for( FieldDefinition def : all ) {
            if( def instanceof UserFieldDefinition && !(((UserFieldDefinition)def).getUserField() instanceof UserFieldCustom) && !result.contains( def ) ) {
                try {
                    UserFieldDefinitionNature.getTypeForDefinition( (UserFieldDefinition<?>)def );
                    result.add( (UserFieldDefinition)def );
                } catch( IllegalArgumentException e ) {
                    // a field that the settings don't configure
                }
            }
        }
        return result;
    }

    @Override
    protected RegisteredNature<?> getRegisteredNatureFor( UserFieldDefinition definition ) {
        return new UserFieldDefinitionNature( definition );
    }

    @Override
    protected String setSpecificDefaultValues( UserFieldDefinition def, Map<String, String> properties ) {
        if( def == null ) {
            properties.putIfAbsent( "users_visibility", UF_Visibility.VISIBLE_ONLY_FOR_USER_MANAGER.toString() );
            properties.putIfAbsent( "users_editability", UF_Editability.ONLY_USER_MANAGER_CAN_CHANGE.toString() );
            return null;
        }
        properties.putIfAbsent( "users_visibility", String.valueOf( def.getVisibility() ) );
        properties.putIfAbsent( "users_editability", String.valueOf( def.getEditability() ) );
        return def.getDefaultValue();
    }

    @Override
    protected void updateConfigurableValuesOfField( UserFieldDefinition definition, GenericFieldSetting setting ) {
        super.updateConfigurableValuesOfField( definition, setting );
        String visibility = setting.getSpecificProperty( "users_visibility" );
        if( visibility != null ) {
            definition.setVisibility( UF_Visibility.valueOf( visibility ) );
        }
        String editability = setting.getSpecificProperty( "users_editability" );
        if( editability != null ) {
            definition.setEditability( UF_Editability.valueOf( editability ) );
        }
    }

    /**
     * Makes the field of a custom setting.
     * @param setting the setting
     * @param <T> the type of the values
     * @return the field
     */
    protected <T> UserFieldCustom<T> createUserField( GenericFieldSetting setting ) {
        return new UserFieldCustom<>( setting );
    }

    @Override
    @SuppressWarnings( "unchecked" )
    protected <T> Map.Entry<UserFieldDefinition, UserField<?>> createAndRegisterForCustom( GenericFieldSetting setting ) {
        UserFieldCustom<T> field = createUserField( setting );
        UserFieldDefinition<T> definition = new UserFieldDefinition<T>( "user.customfields", "fieldtype_" + setting.getType(), setting.getSortPriority(), field ) {

            @Override
            public T convertFromString( String value ) {
                return field.getFieldType().valueOf( value );
            }
        };
        DynamicExtensionManager.getInstance().register( UserField.class, field );
        ServerPluginManager.getInstance().register( FieldDefinition.class, definition );
        return new AbstractMap.SimpleEntry<>( definition, field );
    }

    @Override
    @SuppressWarnings( "unchecked" )
    protected UserField<?> unregisterForCustom( GenericFieldSetting setting ) {
        UserField<?> result = null;
        for( UserField field : DynamicExtensionManager.getInstance().get( UserField.class ) ) {
            if( field.getKey().equals( setting.getKey() ) && field instanceof UserFieldCustom ) {
                DynamicExtensionManager.getInstance().unregister( UserField.class, field );
                result = field;
            }
        }
        UserFieldDefinition definition = getDefinitionForSetting( setting.getKey() );
        if( definition != null ) {
            ServerPluginManager.getInstance().unregister( FieldDefinition.class, definition );
        }
        return result;
    }

    @Override
    public FieldSettingsStructureInfo getFieldSettingsStructureInfo() {
        return new FieldSettingsStructureInfo( USER_TRANSLATIONS ) {

            @Override
            public String getIconKeyRegisteredField() {
                return "user-default";
            }

            @Override
            public String getIconKeyCustomField() {
                return "user-custom";
            }

            @Override
            public String getHelpKey() {
                return "field.settings.user.edit";
            }

            @Override
            public String getFieldKindLabel() {
                return USER_TRANSLATIONS.getMsg( "userfield.single.name" );
            }
        };
    }

    @Override
    public FieldManager<?> getManager() {
        FieldManager<GUID> manager = () -> UserManager.getInstance().getSearchEngine();
        return manager;
    }
}
