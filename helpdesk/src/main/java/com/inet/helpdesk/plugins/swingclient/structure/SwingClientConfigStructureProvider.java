/*
 * Adds the desktop client's settings to the configuration structure: a category, two property
 * groups inside it, and their properties. The structure is built top down, and each add method
 * acts only when given the key the level above created. The components category group yields
 * CATEGORY, CATEGORY yields the general and addons groups, and each group yields its own
 * properties. Saving the addon list is intercepted so it is stored as JSON; every other key goes
 * to the base class.
 */
package com.inet.helpdesk.plugins.swingclient.structure;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

import com.inet.config.structure.ConfigStructure;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.config.structure.provider.AbstractStructureProvider;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.plugins.setupwizard.migrators.addons.AddonConfigList;
import com.inet.helpdesk.plugins.swingclient.SwingClientServerPlugin;
import com.inet.helpdesk.plugins.swingclient.structure.addons.AddonListConfigProperty;
import com.inet.lib.json.Json;

/**
 * The settings of the desktop client in the configuration: who may use it and the addons it shows.
 */
public class SwingClientConfigStructureProvider extends AbstractStructureProvider {

    /**
     * The category key, which is also its translation key and the key matched in
     * addPropertyGroupsTo.
     */
    private static final String CATEGORY       = "category.swingclient";

    private static final String GROUP_GENERAL  = "group.swingclient.general";

    private static final String GROUP_ADDONS   = "group.swingclient.addons";

    @Override
    public void addCategoriesTo( @Nonnull Set<ConfigCategory> categories, @Nonnull String groupKey, boolean advanced,
                                 @Nonnull ConfigStructureSettings settings ) {
        if( "categorygroup.components".equals( groupKey ) ) {
            categories.add( new ConfigCategory( 125, CATEGORY, translate( settings, CATEGORY ), "components.swingclient" ) );
        }
    }

    @Override
    public URL getCategoryIcon( @Nonnull String categoryKey ) {
        return null;
    }

    @Override
    public void addPropertyGroupsTo( @Nonnull Set<ConfigPropertyGroup> propertyGroups, @Nonnull String categoryKey, boolean advanced,
                                     @Nonnull ConfigStructureSettings settings ) {
        if( CATEGORY.equals( categoryKey ) ) {
            propertyGroups.add( new ConfigPropertyGroup( 100, GROUP_GENERAL, translate( settings, GROUP_GENERAL ) ) );
            propertyGroups.add( new ConfigPropertyGroup( 200, GROUP_ADDONS, translate( settings, GROUP_ADDONS ) ) );
        }
    }

    @Override
    public void addPropertiesTo( @Nonnull Set<ConfigProperty> properties, @Nonnull String propertyGroupKey, boolean advanced,
                                 @Nonnull ConfigStructureSettings settings ) {
        if( GROUP_GENERAL.equals( propertyGroupKey ) ) {
            List<LocalizedKey> options = new ArrayList<>();
            for( SwingClientServerPlugin.SwingClientShowOption option : SwingClientServerPlugin.SwingClientShowOption.values() ) {
                // There is one option per SwingClientShowOption constant, in declaration order.
                // The option's key is the constant name, and its label is the translation of
                // "swingclient.showto." plus that name, so a constant named X gets the label key
                // swingclient.showto.X.
                options.add( new LocalizedKey( option.name(), translate( settings, "swingclient.showto." + option.name() ) ) );
            }
            // The select is stored under the show-to config key, so the saved value is one of the
            // constant names.
            addSelectTo( properties, SwingClientServerPlugin.CONFIG_KEY_SHOW_SWING_CLIENT_TO, settings, options );
        } else if( GROUP_ADDONS.equals( propertyGroupKey ) ) {
            // The translator handed to the addon property translates only the first key it
            // receives.
            properties.add( new AddonListConfigProperty( settings, keys -> translate( settings, keys[0] ) ) );
        }
    }

    @Override
    public ConfigStructure.SaveState save( String key, String value, ConfigStructureSettings settings ) {
        if( HDConfigKeys.ADDON_CONFIGS.getKey().equals( key ) ) {
            // the table value is converted into an addon list and saved as JSON
            AddonConfigList addons = AddonListConfigProperty.convertToList( value );
            settings.save( HDConfigKeys.ADDON_CONFIGS, new Json().toJson( addons ) );
            // SAVE is returned here, so the base class never handles the addon key.
            return ConfigStructure.SaveState.SAVE;
        }
        // Every other key, including the show-to select, is saved by the base class.
        return super.save( key, value, settings );
    }
}
